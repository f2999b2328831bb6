/*
 * Fetches the speech-to-text language list from a remote endpoint with a blocking OkHttp call and
 * returns the raw response body as text.
 */
package com.fenrivio.text2speech

import com.fenrivio.text2speech.cloud.buildOkHttpClient
import com.fenrivio.text2speech.core.log
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

class SupportLanguage {
    fun requestSpeechToTextLanguage(language: String = "en"): String {
        val url = "https://api.speech-service.example/v1/speech-lang-list?language=${language}"
        val urlRequest = url.toHttpUrl()
        val okHttpClient = buildOkHttpClient()
        val request: Request = Request.Builder()
            .url(urlRequest)
            .get()
            .build()
        val call = okHttpClient.newCall(request)
        // execute() blocks the calling thread, so on Android this must run off the main thread.
        val response = call.execute()
        val responseBody = response.body?.string()
        log("body==${responseBody}")
        if (response.isSuccessful) {
            if (responseBody != null) {
                return responseBody
            }
        }
        val errorMessage = response.message
        // A successful response with a null body also ends up here, carrying the HTTP status
        // message.
        throw Exception(errorMessage)

    }
}
