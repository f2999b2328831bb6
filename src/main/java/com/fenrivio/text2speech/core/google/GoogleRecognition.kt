/*
 * Wraps Android's SpeechRecognizer and acts as its RecognitionListener. init creates a recognizer,
 * on-device when the platform reports that is available, and registers this object. start builds a
 * recognition intent from ParamStart and begins listening. stop cancels, destroys and drops the
 * recognizer. Every recognizer event is forwarded to an optional RecognitionListener, and results,
 * partial results and error codes are also passed to IResultCallback as joined text or raw codes.
 * init must come before start, and a new init is needed after stop because the recognizer
 * reference becomes null.
 */
package com.fenrivio.text2speech.core.google

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi

/**
 * DBG turns on the service listing and the diagnostic logs; the log for unavailable recognition is
 * written regardless.
 */
class GoogleRecognition(private val DBG: Boolean = false) : RecognitionListener {

    companion object {
        private const val TAG = "GoogleRecognition"
    }

    /**
     * Set only by init and cleared by stopImpl; start, retry, stopListening and model download do
     * nothing while it is null.
     */
    private var recognizer: SpeechRecognizer? = null
    private var recognitionListener: RecognitionListener? = null
    private var callback: IResultCallback? = null

    /**
     * Set by initSpeechRecognizer and stays false below API 31; promptSpeechInput also sends it as
     * EXTRA_PREFER_OFFLINE.
     */
    private var isOnDevice = false

    /**
     * Non-null only when the last start asked for autoRetry; retry reuses this exact intent, and
     * stopImpl clears it so late events do not restart listening.
     */
    private var speechRetryIntent: Intent? = null


    @MainThread
    fun init(
        context: Context,
        resultCallback: IResultCallback?
    ) {
        // If initSpeechRecognizer yields null, init returns and leaves the earlier recognizer,
        // callback and listener as they were.
        val recognizer = initSpeechRecognizer(context) ?: return
        this.recognizer = recognizer
        this.callback = resultCallback
        // This overload clears a listener left by an earlier init, so events reach the caller only
        // through resultCallback.
        this.recognitionListener = null
        // Registers this wrapper, not the caller's listener, so joining results and retrying
        // happen before events are forwarded.
        this.recognizer?.setRecognitionListener(this)
    }

    /**
     * A two-argument call resolves to the overload above, because Kotlin prefers the candidate
     * that needs no default value; this one runs only when a listener argument is passed.
     */
    @MainThread
    fun init(
        context: Context,
        resultCallback: IResultCallback?,
        callback: RecognitionListener? = null
    ) {
        val recognizer = initSpeechRecognizer(context) ?: return
        this.recognizer = recognizer
        this.callback = resultCallback
        this.recognitionListener = callback
        this.recognizer?.setRecognitionListener(this)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun triggerModelDownload(paramModeDownload: ParamModeDownload) {
        // The intent carries only the language and the free-form model, and nothing happens before
        // init or after stop.
        recognizer?.triggerModelDownload(modeDownloadIntent(paramModeDownload))
    }

    /**
     * A null context or null params is ignored without any callback.
     */
    fun start(context: Context?, paramStart: ParamStart?) {
        context ?: return
        paramStart ?: return
        speechStream2TextStartImpl(context, paramStart)
    }

    fun stop() {
        stopImpl()
    }

    private fun speechStream2TextStartImpl(
        context: Context,
        paramStart: ParamStart,
    ) {
        recognizer?.let { recognizer ->
            val packageName = context.packageName
            val intent = promptSpeechInput(packageName, paramStart)
            // When autoRetry is false, this also clears a retry intent left by an earlier start,
            // so retry cannot restart an old session.
            this.speechRetryIntent = if (paramStart.autoRetry) intent else null
            recognizer.startListening(intent)
        }
    }

    private fun stopImpl() {
        // The finally block clears the references even if cancel or destroy throws.
        try {
            recognizer?.let { recognizer ->
                recognizer.cancel()
                recognizer.destroy()
            }
        } finally {
            speechRetryIntent = null
            recognizer = null
            if (DBG) {
                Log.v(TAG, "stop:google recognition")
            }
        }
    }

    private fun initSpeechRecognizer(
        context: Context
    ): SpeechRecognizer? {
        if (DBG) {
            // Lists each installed service that answers the RecognitionService interface and logs
            // its package and class name.
            context.packageManager.queryIntentServices(
                Intent(
                    RecognitionService.SERVICE_INTERFACE
                ), 0
            ).forEach { res ->
                res.serviceInfo?.let {
                    Log.i(TAG, "component pkg:$${it.packageName}, name:${it.name}")
                }
            }
        }
        val isAvailable = SpeechRecognizer.isRecognitionAvailable(context)
        // Unavailability is only logged; a recognizer is still created below.
        if (!isAvailable) {
            Log.e(TAG, "isRecognitionAvailable = false!!!")
        }
        // isOnDeviceRecognitionAvailable exists only from API 31, so isOnDevice stays false on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isOnDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        }
        if (DBG){
            Log.i(TAG, "isOnDevice:$isOnDevice, isRecognitionAvailable:$isAvailable")
        }
        return if (isOnDevice) {
            // isOnDevice is set only on API 31 and above, so the first branch is the one taken;
            // the repeated check keeps the on-device factory call behind its API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
                SpeechRecognizer.createSpeechRecognizer(context)
            }
        } else {
            SpeechRecognizer.createSpeechRecognizer(context)
        }
    }

    private fun promptSpeechInput(packageName: String, paramStart: ParamStart): Intent {
        val languageCode = paramStart.languageCode
        val interimResults = paramStart.interimResults
        if (DBG) {
            Log.i(TAG, "start intent, languageCode:$languageCode")
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // Partial results are requested only when interimResults is true.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, interimResults)
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The offline preference follows on-device availability and is added only on API 23
            // and above.
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, isOnDevice)
        }
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode)
        return intent
    }

    override fun onReadyForSpeech(params: Bundle?) {
        recognitionListener?.onReadyForSpeech(params)
    }

    override fun onBeginningOfSpeech() {
        recognitionListener?.onBeginningOfSpeech()
    }

    override fun onRmsChanged(rmsdB: Float) {
        recognitionListener?.onRmsChanged(rmsdB)
    }

    override fun onBufferReceived(buffer: ByteArray?) {
        recognitionListener?.onBufferReceived(buffer)
    }

    override fun onEndOfSpeech() {
        recognitionListener?.onEndOfSpeech()
        // Tells the recognizer to stop capturing and finish with the audio it has, so results or
        // an error follow.
        recognizer?.stopListening()
    }

    override fun onError(error: Int) {
        // The text is used only in the debug log, and the callbacks get the raw code; for example
        // ERROR_NO_MATCH logs "error_no_match", and an unlisted 99 logs "error_unknown (99)".
        val errorMsg = when (error) {
            SpeechRecognizer.ERROR_AUDIO -> "error_audio_error"
            SpeechRecognizer.ERROR_CLIENT -> "error_client"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "error_permission"
            SpeechRecognizer.ERROR_NETWORK -> "error_network"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "error_network_timeout"
            SpeechRecognizer.ERROR_NO_MATCH -> "error_no_match"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "error_busy"
            SpeechRecognizer.ERROR_SERVER -> "error_server"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "error_speech_timeout"
            SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "error_too_many_requests"
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "error_language_not_supported"
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "error_language_unavailable"
            SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "error_server_disconnected"
            else -> "error_unknown ($error)"
        }
        if (DBG) {
            Log.e(TAG, "onError: error:$error, msg:$errorMsg")
        }
        // The result callback is told before the forwarded listener.
        callback?.onError(error)
        recognitionListener?.onError(error)
        // Only no-match restarts listening; other errors end the session, but the recognizer stays
        // until stop.
        if (SpeechRecognizer.ERROR_NO_MATCH == error) {
            retry()
        }
    }

    private fun retry() {
        // Retry needs both a saved intent (autoRetry) and a live recognizer.
        val i = speechRetryIntent ?: return
        val r = recognizer ?: return
        r.startListening(i)
    }

    override fun onResults(results: Bundle?) {
        // The list holds alternative hypotheses, and the scores line up with it by index.
        val items = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        val scores = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
        if (items != null) {
            val build = StringBuilder()
            val size = items.size
            // For example, ["hello world", "hello word"] gives "hello world\nhello word"; scores
            // are only logged, and missing scores log as null.
            for (i in 0 until size) {
                val itemTxt = items[i]
                val score = scores?.get(i)
                if (DBG) {
                    Log.d(TAG, "onResults: txt:$itemTxt, scores:$score")
                }
                // A newline goes only between entries, so the text has no leading or trailing
                // newline.
                if (build.isNotEmpty()) {
                    build.appendLine()
                }
                build.append(itemTxt)
            }
            callback?.onResult(build.toString())
        } else {
            // A null bundle, or one without a recognition list, gives onResult(null).
            callback?.onResult(null)
        }
        recognitionListener?.onResults(results)
        // After each final result, listening starts again when autoRetry was set, so recognition
        // continues until stop.
        retry()
    }

    override fun onPartialResults(partialResults: Bundle?) {
        val items = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        val build = StringBuilder()
        items?.forEach { txt ->
            if (DBG) {
                Log.v(TAG, "onPartialResults: txt:$txt")
            }
            if (build.isNotEmpty()) {
                build.appendLine()
            }
            build.append(txt)
        }
        // Unlike onResults, missing items give an empty string here, not null.
        callback?.onPartResult(build.toString())
        recognitionListener?.onPartialResults(partialResults)
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
        recognitionListener?.onEvent(eventType, params)
    }

    private fun modeDownloadIntent(paramModeDownload: ParamModeDownload): Intent {
        val languageCode = paramModeDownload.languageCode
        if (DBG) {
            Log.i(TAG, "start download intent:$languageCode")
        }
        // Both this intent and the start intent use ACTION_RECOGNIZE_SPEECH, but this one carries
        // only the language and the free-form language model.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        return intent
    }
}
