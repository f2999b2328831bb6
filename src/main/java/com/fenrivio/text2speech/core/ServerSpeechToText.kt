/*
 * Sends base64-encoded audio to a remote speech-to-text endpoint and returns the server's raw
 * reply. recognizeBytes builds the JSON body through createRequestContent, posts it with a client
 * from buildOkHttpClient and blocks until the response arrives. A status that is not successful,
 * or a success with no body, raises an Exception carrying the HTTP status message.
 */
package com.fenrivio.text2speech.core

import com.fenrivio.text2speech.cloud.buildOkHttpClient
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ServerSpeechToText {

    fun recognizeBytes(
        appKey: String,
        base64Content: String,
        languageCode: String,
        encoding: String = "LINEAR16",
        sampleRateHertz: Int = 16000,
        enableWordTimeOffsets: Boolean = true
    ): String {
        // Arguments are passed by position, and createRequestContent lists encoding and
        // sampleRateHertz before languageCode, so reordering either signature would silently swap
        // the string values.
        val content = createRequestContent(
            appKey,
            base64Content,
            encoding,
            sampleRateHertz,
            languageCode,
            enableWordTimeOffsets
        )
        val url = "https://api.speech-service.example/v1/speech2text"
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body: RequestBody = content.toRequestBody(mediaType)
        val urlRequest = url.toHttpUrl()
        val okHttpClient = buildOkHttpClient()
        val request: Request = Request.Builder()
            .url(urlRequest)
            .post(body)
            .build()

        val call = okHttpClient.newCall(request)
        // Blocks until the server answers, and a network failure surfaces as an IOException thrown
        // from execute().
        val response = call.execute()
        val responseBody = response.body?.string()
        log("body==${responseBody}")
        if (response.isSuccessful) {
            if (responseBody != null) {
                return responseBody
            }
        }
        val errorMessage = response.message
        throw Exception(errorMessage)
    }

    private fun createRequestContent(
        appKey: String,
        base64Content: String,
        encoding: String = "LINEAR16",
        sampleRateHertz: Int = 16000,
        languageCode: String,
        enableWordTimeOffsets: Boolean
    ): String {
        // Seconds since the epoch by integer division of milliseconds, so 1700000000999 ms becomes
        // 1700000000.
        val timestamp = System.currentTimeMillis() / 1000
        // nonce and sig go into the JSON unescaped, so they must never contain a quote or a
        // backslash.
        val nonce = "abcd"
        val signature = "abcdef"

        // String values are quoted and escaped so they cannot break the JSON structure
        val requestContent = """
        {
            "app_key": ${JSONObject.quote(appKey)},
            "config": {
                "encoding": ${JSONObject.quote(encoding)},
                "sampleRateHertz": $sampleRateHertz,
                "languageCode": ${JSONObject.quote(languageCode)},
                "enableWordTimeOffsets":$enableWordTimeOffsets
            },
            "data": ${JSONObject.quote(base64Content)},
            "timestamp": $timestamp,
            "nonce": "$nonce",
            "sig": "$signature"
        }
    """.trimIndent()
        // The sample rate, timestamp and Boolean flag are interpolated bare, so they appear as
        // JSON literals such as 16000 and true rather than as strings.
        return requestContent
    }
}
