/*
 * Sends text to a remote speech endpoint as a JSON POST and writes the returned audio bytes to a
 * file. start hands off to text2Speech, which builds the body through createRequestContent and
 * escapeJson, runs the call on the calling thread and, on success, streams the body to disk
 * through saveAudioFile, getOutFilePath and copyFile. The running call is held in mCall so that
 * cancel or release can abort it from another thread. Outcomes are reported through the returned
 * TtsResultInfo, and exceptions are caught there rather than passed to the caller.
 */
package com.fenrivio.text2speech.cloud

import android.util.Log

import com.fenrivio.text2speech.IText2SpeechControl
import com.fenrivio.text2speech.FAILED
import com.fenrivio.text2speech.SUCCESS
import com.fenrivio.text2speech.info.IMediaCallback
import com.fenrivio.text2speech.info.SpeechAttributes
import com.fenrivio.text2speech.info.TtsResultInfo

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

class TtsImpl : IText2SpeechControl {

    companion object {
        private const val TAG = "TtsImpl"

        private const val HOST_DEBUG = "https://tapi.speech-backend.example"
        private const val HOST_RELEASE = "https://api.speech-backend.example"
        private val HTTP_URL = HOST_RELEASE + "/v1/text2speech"

        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Copies the receiver stream into toFile and returns true only if the loop reached end of
         * stream. Both streams are closed in every case.
         */
        fun InputStream.copyFile(toFile: File, rewrite: Boolean): Boolean {
            if (!toFile.exists()) {
                toFile.parentFile?.mkdirs() // create the folder
            }
            if (toFile.exists() && rewrite) { // does toFile already exist and rewrite=true
                toFile.delete() // delete this file
            }
            var outputStream: FileOutputStream? = null
            var result = false
            try {
                outputStream = FileOutputStream(toFile)
                val buffer = ByteArray(1024)
                var count: Int
                // read returns -1 at end of stream, which ends the loop.
                while (this.read(buffer).also { count = it } > 0) { // read the input stream into buffer
                    outputStream.write(buffer, 0, count) // write the count bytes just read
                }
                result = true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    // Closing the receiver here also closes the response body stream, so callers
                    // do not close it themselves.
                    this.close()
                    outputStream?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return result
        }
    }

    /**
     * Set by text2Speech just before execute, so cancel can reach a request that is still
     * blocking.
     */
    private var mCall: Call? = null

    /**
     * http request
     */
    fun text2Speech(
        appKey: String,
        text: String,
        languageCode: String,
        gender: String? = null,
        audioEncoding: String? = null,
        saveDir: File
    ): TtsResultInfo {
        // code keeps its default of 500 when no response arrives. The digit prefix on errorMessage
        // records the last stage reached: 0 or 5 before a response, 3 or 2 after one, and 1 after
        // an exception.
        val resultInfo = TtsResultInfo()

        try {
            Log.i(
                TAG,
                "text2Speech, text:${text}, languageCode:$languageCode, gender:$gender, audioEncoding:$audioEncoding"
            )
            resultInfo.errorMessage = "0.init"
            val client = buildOkHttpClient()
            val body: RequestBody = createRequestContent(
                appKey = appKey,
                text = text,
                languageCode = languageCode,
                gender = gender,
                audioEncoding = audioEncoding
            ).toRequestBody(JSON)
            val requestBuilder = Request.Builder().url(HTTP_URL).post(body)
            val request = requestBuilder.build()
            // execute request
            mCall = client.newCall(request)
            resultInfo.errorMessage = "5.execute"
            // Blocks until the response arrives, the timeouts expire or cancel is called.
            val response = mCall?.execute()

            Log.i(
                TAG,
                "text2Speech, text:${text}, languageCode:$languageCode, gender:$gender, audioEncoding:$audioEncoding"
            )
            if (response == null) {
                resultInfo.errorMessage = "4.no response is null"
                Log.e(TAG, "text2Speech, response is null. text:${text}")
            } else {
                resultInfo.code = response.code
                // A successful response keeps this "3." message. For example, a 200 reply with
                // message OK gives code 200 and "3.OK".
                resultInfo.errorMessage = "3.${response.message}"
                if (response.isSuccessful) {
                    val responseBody = response.body
                    val outFile = saveAudioFile(responseBody, saveDir)
                    resultInfo.outFile = outFile
                } else {
                    resultInfo.errorMessage = "2.${response.message}"
                    // Only the failure path closes the response here. On success, copyFile closes
                    // the body stream.
                    response.close()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A cancelled call also lands here, because execute throws once cancel has run.
            resultInfo.errorMessage = "1.${e.message}"
        }

        return resultInfo
    }

    /**
     * Returns null when there is no body or the copy fails.
     */
    private fun saveAudioFile(responseBody: ResponseBody?, saveDir: File): String? {
        if (responseBody != null) {
            val inputStream = responseBody.byteStream()
            val outFile = getOutFilePath(saveDir)
            val result = inputStream.copyFile(File(outFile), true)
            if (result) {
                return outFile
            }
        }
        return null
    }

    private fun getOutFilePath(saveDir: File): String {
        // A directory gets a new file named audio_ plus the current epoch milliseconds. Any other
        // path, including one that does not exist yet, is used as the file itself.
        return if (saveDir.isDirectory) {
            File(saveDir, "audio_${System.currentTimeMillis()}").absolutePath
        } else {
            saveDir.absolutePath
        }
    }

    // Escapes characters that would break a JSON string literal
    private fun escapeJson(value: String): String {
        val sb = StringBuilder()
        for (ch in value) {
            when {
                ch == '"' -> sb.append("\\\"")
                ch == '\\' -> sb.append("\\\\")
                ch == '\n' -> sb.append("\\n")
                ch == '\r' -> sb.append("\\r")
                ch == '\t' -> sb.append("\\t")
                ch < ' ' -> sb.append("\\u%04x".format(ch.code))
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    private fun createRequestContent(
        appKey: String,
        text: String,
        languageCode: String,
        gender: String?,
        audioEncoding: String?
    ): String {
        // A null or blank gender or encoding is still sent, as an empty string rather than an
        // omitted key.
        return """
            {
            	"app_key": "${escapeJson(appKey)}",
            	"text": "${escapeJson(text)}",
            	"language_code": "${escapeJson(languageCode)}",
            	"gender": "${if(gender.isNullOrBlank()) "" else escapeJson(gender)}",
            	"audio_encoding": "${if(audioEncoding.isNullOrBlank()) "" else escapeJson(audioEncoding)}"
            }""".trimIndent()
    }

    /**
     * playerAttributes and mediaCallback are not used, and the result comes back only after the
     * request ends.
     */
    override fun start(
        appKey: String,
        text: String,
        languageCode: String,
        gender: String?,
        audioEncoding: String?,
        saveDir: File,
        playerAttributes: SpeechAttributes?,
        mediaCallback: IMediaCallback?
    ): TtsResultInfo {
        return text2Speech(
            appKey = appKey,
            text = text,
            languageCode = languageCode,
            gender = gender,
            audioEncoding = audioEncoding,
            saveDir = saveDir
        )
    }

    /**
     * Returns SUCCESS when there is no call or it is already cancelled. Returns FAILED only if
     * cancel itself throws.
     */
    override fun cancel(): Int {
        if (mCall != null) {
            if (mCall?.isCanceled() == false) {
                try {
                    mCall?.cancel()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return FAILED
                }
            }
        }
        return SUCCESS
    }

    /**
     * Does nothing, as there is no playback to pause.
     */
    override fun pause(): Int {
        return SUCCESS
    }

    override fun resume(): Int {
        return SUCCESS
    }

    /**
     * Releasing only aborts any request that is still running.
     */
    override fun release(): Int {
        return cancel()
    }
}
