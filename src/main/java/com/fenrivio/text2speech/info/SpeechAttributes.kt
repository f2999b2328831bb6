/*
 * Holds the looping flag and the left and right volumes, which default to 1.
 */
package com.fenrivio.text2speech.info

import androidx.annotation.Keep

@Keep
data class SpeechAttributes(
    val isLooping: Boolean = false,
    val leftVolume: Float = 1F,
    val rightVolume: Float = 1F
)
