/*
 * Declares the controller contract: start returns a TtsResultInfo for the given text and output
 * directory, while release, cancel, pause and resume each return an integer status code.
 */
package com.fenrivio.text2speech

import com.fenrivio.text2speech.info.IMediaCallback
import com.fenrivio.text2speech.info.SpeechAttributes
import com.fenrivio.text2speech.info.TtsResultInfo
import java.io.File

interface IText2SpeechControl {

    fun start(appKey: String, text: String, languageCode: String, gender: String? = null, audioEncoding: String? = null, saveDir: File, playerAttributes: SpeechAttributes? = null, mediaCallback: IMediaCallback? = null): TtsResultInfo

    fun release(): Int
    fun cancel(): Int
    fun pause(): Int
    fun resume(): Int
}
