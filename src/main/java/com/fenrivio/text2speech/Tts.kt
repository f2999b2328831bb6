/*
 * Exposes top-level functions that forward synthesis start, cancel, pause, resume and release to
 * the shared Text2SpeechControl.instance. SUCCESS and FAILED are exported result codes. @Keep on
 * each declaration keeps these names stable for callers that look them up by name.
 */
package com.fenrivio.text2speech

import androidx.annotation.Keep
import com.fenrivio.text2speech.info.IMediaCallback
import com.fenrivio.text2speech.info.SpeechAttributes
import com.fenrivio.text2speech.info.TtsResultInfo
import java.io.File

@Keep
const val SUCCESS = 0

@Keep
const val FAILED = -1

/**
 * Passes every argument through by name and returns whatever TtsResultInfo the shared instance
 * produces; the nullable arguments go through unchanged.
 */
@Keep
fun text2SpeechSdkStart(
    appKey: String,
    text: String,
    languageCode: String,
    gender: String?,
    audioEncoding: String?,
    saveDir: File,
    playerAttributes: SpeechAttributes?,
    mediaCallback: IMediaCallback?,
): TtsResultInfo = Text2SpeechControl.instance.start(
    appKey = appKey,
    text = text,
    languageCode = languageCode,
    gender = gender,
    audioEncoding = audioEncoding,
    saveDir = saveDir,
    playerAttributes = playerAttributes,
    mediaCallback = mediaCallback
)

@Keep
fun text2SpeechSdkCancel() = Text2SpeechControl.instance.cancel()

@Keep
fun text2SpeechSdkPause() = Text2SpeechControl.instance.pause()

@Keep
fun text2SpeechSdkResume() = Text2SpeechControl.instance.resume()

@Keep
fun text2SpeechSdkRelease() = Text2SpeechControl.instance.release()
