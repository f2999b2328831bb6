/*
 * Declares a completion callback that receives a file path, which may be null.
 */
package com.fenrivio.text2speech.info

import androidx.annotation.Keep

@Keep
interface IMediaCallback {
    fun onCompletion(file: String?)
}
