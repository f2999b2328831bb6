/*
 * Builds an OkHttp client whose connect, read, write and whole-call timeouts are all 24000
 * milliseconds, so one call is given up after 24 seconds.
 */
package com.fenrivio.text2speech.cloud

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

private const val CONNECT_TIMEOUT = 24000L
private const val READ_TIMEOUT = 24000L
private const val CALL_TIMEOUT = 24000L
private const val WRITE_TIMEOUT = 24000L

fun buildOkHttpClient(): OkHttpClient {
    val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
        .callTimeout(CALL_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
    return builder.build()
}
