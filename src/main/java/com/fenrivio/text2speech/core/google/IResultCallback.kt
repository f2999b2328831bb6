/*
 * Receives GoogleRecognition output: final text with alternatives split by newlines or null,
 * partial text, and raw error codes.
 */
package com.fenrivio.text2speech.core.google

import androidx.annotation.Keep

@Keep
interface IResultCallback {
    fun onResult(text: String?)
    fun onPartResult(text: String?)
    fun onError(code: Int)
}
