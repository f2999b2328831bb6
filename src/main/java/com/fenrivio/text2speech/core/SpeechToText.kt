/*
 * Holds service address constants and the log function that both request classes use to print
 * response bodies.
 */
package com.fenrivio.text2speech.core

private const val BASE_URL = "https://api.speech-service.example/"
private const val PATHS = "v1/speech2text"
const val TAG = "SpeechToText"

fun log(message: String) {
    // Prints to standard output.
    println(message)
}
