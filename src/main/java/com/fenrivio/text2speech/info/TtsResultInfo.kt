/*
 * Holds a mutable request result: the HTTP code (500 by default), the stage message and the saved
 * file path.
 */
package com.fenrivio.text2speech.info

import androidx.annotation.Keep

@Keep
data class TtsResultInfo(
    var code: Int = 500,
    var errorMessage: String? = null,
    var outFile: String? = null,
)
