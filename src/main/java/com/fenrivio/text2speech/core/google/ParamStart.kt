/*
 * Settings for one start: the language, whether partial results are requested, and whether
 * listening restarts after results or no-match.
 */
package com.fenrivio.text2speech.core.google

import androidx.annotation.Keep

@Keep
data class ParamStart(
    val languageCode: String,
    val interimResults: Boolean,
    val audioSource: Int?,
    val autoRetry: Boolean = true,
)
