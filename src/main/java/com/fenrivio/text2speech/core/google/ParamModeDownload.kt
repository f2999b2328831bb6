/*
 * Its language code is sent as EXTRA_LANGUAGE when GoogleRecognition asks for a model download.
 */
package com.fenrivio.text2speech.core.google

import androidx.annotation.Keep

@Keep
data class ParamModeDownload(
    val languageCode: String
)
