/*
 * Wraps the Android TextToSpeech engine in suspend functions that share one engine held in the
 * companion object, so every TextSpeech instance uses the same engine and state. Each call goes
 * through initTextSpeech, which either builds the engine or queues the caller until the engine's
 * init callback resumes it with the engine or an exception. speak sets the language, requests
 * transient audio focus and flushes the engine's queue. The engine's progress callbacks go to a
 * private listener that releases focus, may write mute parameters to AudioManager, and forwards
 * events to the public utteranceProgressListener. A permanent loss of audio focus stops playback.
 */
package com.fenrivio.text2speech

import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.annotation.Keep
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 使用 系统自带Text_To_Speech
 */

@Keep
class TextSpeech(private val context: Context) {
    /**
     * Same as the three-argument overload with isCloseMuteWhenCall false, so an engine built by
     * this call never writes mute parameters.
     */
    suspend fun speak(text: CharSequence, locale: java.util.Locale) = speak(text, locale, false)

    /**
     * 文字合成为语音并且播放
     * @param text 文字内容
     * @param locale 语种
     * @return Boolean 是否成功
     */
    suspend fun speak(text: CharSequence, locale: java.util.Locale, isCloseMuteWhenCall: Boolean) = Companion.speak(context, text, locale, isCloseMuteWhenCall = isCloseMuteWhenCall)
    /**
     * Delegates to the companion object, so stopping from any instance stops the one shared
     * engine.
     */
    fun stopSpeak() = Companion.stopSpeak()
    /**
     * Returns false while no engine has finished init successfully, without building one.
     */
    suspend fun isSpeaking() = Companion.isSpeaking(context)
    suspend fun isLanguageAvailable(locale: java.util.Locale) = Companion.isLanguageAvailable(context, locale)

    companion object{

        // When KEY_MUTE_ON or KEY_MUTE_OFF is null, this key and KEY_ON or KEY_OFF form the
        // parameter string, for example "Set_BGS_UL_Mute=1" when muting.
        private const val KEY_MUTE = "Set_BGS_UL_Mute"

        private const val KEY_ON = "1"

        private const val KEY_OFF = "0"

        /**
         * 开启静音（用户可修改这个值，修改之后，使用[instance.speak(text, isCloseMuteWhenCall = true)],在播放开始的时候会使用这个值）
         */
        @Keep
        var KEY_MUTE_ON: String? = null

        /**
         * 关闭静音（用户可修改这个值，修改之后，使用[instance.speak(text, isCloseMuteWhenCall = true)],在播放完成的时候会使用这个值）
         */
        var KEY_MUTE_OFF: String? = null

        // One engine for the whole process; it is replaced only when its init did not report
        // SUCCESS.
        private var textToSpeech: TextToSpeech? = null
        // Starts as ERROR, so stopSpeak and isSpeaking return false until an init callback reports
        // SUCCESS.
        private var initStatus = TextToSpeech.ERROR
        // True from building the engine until its init callback; calls in between wait in initWaiters.
        private var initPending = false
        // Filled while initPending is true; drained and cleared in the init callback.
        private val initWaiters = mutableListOf<CancellableContinuation<TextToSpeech>>()

        // Receives onStart, onDone and onError forwarded from the private listener; onStop is not
        // forwarded.
        var utteranceProgressListener: UtteranceProgressListener? = null

        // Only a permanent loss stops speech; transient losses and ducking leave it playing.
        private val onAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener {
            if (it == AudioManager.AUDIOFOCUS_LOSS) {
                stopSpeak()
            }
        }

        /**
         * 初始化引擎
         */
        private suspend fun initTextSpeech(context: Context, isCloseMuteWhenCall: Boolean = false) = suspendCancellableCoroutine<TextToSpeech> { continuation ->
            try {
                // The engine is built once, and again only after its init failed. The mute flag and
                // progress listener from the call that built it stay bound; later calls with a
                // different isCloseMuteWhenCall reuse them.
                if (textToSpeech == null || (!initPending && initStatus != TextToSpeech.SUCCESS)) {
                    // Releases a failed engine before a new one takes its place.
                    textToSpeech?.shutdown()
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // Built with this call's mute flag, which then stays fixed for the engine's
                    // lifetime.
                    val onUtteranceProgressListener = OnUtteranceProgressListener(onAudioFocusChangeListener, audioManager, isCloseMuteWhenCall)
                    // The engine reports init status through this callback after construction
                    // returns, and every call that waited for it resumes only from here.
                    initPending = true
                    // The building call queues itself like any other waiter, so it is resumed from
                    // the same callback.
                    initWaiters.add(continuation)
                    textToSpeech = TextToSpeech(context) { status ->
                        initStatus = status
                        initPending = false
                        // Waiters that were cancelled or already completed are skipped, so a
                        // cancelled caller is never resumed twice.
                        initWaiters.forEach { waiter ->
                            if (status == TextToSpeech.SUCCESS) {
                                if (!waiter.isCancelled && waiter.isActive && !waiter.isCompleted) {
                                    textToSpeech?.let {
                                        waiter.resume(it)
                                    }
                                }
                            } else if (!waiter.isCancelled && waiter.isActive && !waiter.isCompleted) {
                                waiter.resumeWithException(Exception("text to speech init error"))
                            }
                        }
                        // After a failure the list is empty and initPending is false, so the next
                        // call rebuilds the engine.
                        initWaiters.clear()
                    }

                    // Set only after construction returns, because the constructor's result is
                    // what textToSpeech holds.
                    textToSpeech?.setOnUtteranceProgressListener(onUtteranceProgressListener)
                } else if (initPending) {
                    // Init still running: this caller waits for the callback instead of building a
                    // second engine.
                    initWaiters.add(continuation)
                } else {
                    // Engine ready: the caller resumes at once with the shared instance.
                    if (!continuation.isCancelled && continuation.isActive && !continuation.isCompleted) {
                        try {
                            continuation.resume(textToSpeech!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures while building, such as from getSystemService or the constructor, reach
                // the caller as an exception; speak and isLanguageAvailable turn that into false.
                e.printStackTrace()
                if (!continuation.isCancelled && continuation.isActive && !continuation.isCompleted) {
                    continuation.resumeWithException(e)
                }
            }

        }

        /**
         * 机器判定与输入文本相匹配的最佳发音策略在引擎支持语言的子集中
         */
        private fun matchCode(code: Int) = code == TextToSpeech.LANG_AVAILABLE || code == TextToSpeech.LANG_COUNTRY_AVAILABLE || code == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE

        // Returns false without creating an engine if none is ready. Otherwise true when stop()
        // returns SUCCESS.
        fun stopSpeak() = if (textToSpeech == null || initStatus != TextToSpeech.SUCCESS) false else textToSpeech?.stop() == TextToSpeech.SUCCESS

        suspend fun isSpeaking(context: Context) = if (textToSpeech == null || initStatus != TextToSpeech.SUCCESS) false else initTextSpeech(context).isSpeaking

        suspend fun speak(context: Context, text: CharSequence, locale: java.util.Locale) = speak(context, text, locale, false)

        // Returns true only when init succeeds, the locale matches and the engine's speak returns
        // SUCCESS. For example, setLanguage returning LANG_MISSING_DATA fails matchCode, so the
        // result is false and no audio focus is requested.
        suspend fun speak(context: Context, text: CharSequence, locale: java.util.Locale, isCloseMuteWhenCall: Boolean) = try {
            initTextSpeech(context, isCloseMuteWhenCall = isCloseMuteWhenCall).run {
                try {
                    // QUEUE_FLUSH drops any text still queued. The utterance id is the current
                    // time in milliseconds, so two calls in the same millisecond share an id.
                    if (matchCode(setLanguage(locale))) {
                        // Focus is taken before speech starts; onDone abandons it with the same
                        // listener object.
                        requestAudioFocus(context)
                        speak(text, TextToSpeech.QUEUE_FLUSH, null, System.currentTimeMillis().toString()) == TextToSpeech.SUCCESS
                    } else false
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

        // May build the engine, and an engine built here never toggles mute for later speak calls.
        suspend fun isLanguageAvailable(context: Context, locale: java.util.Locale) = try {
            initTextSpeech(context, isCloseMuteWhenCall = false).run {
                matchCode(isLanguageAvailable(locale))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

        // Requests transient focus on STREAM_MUSIC using the shared listener, so the abandon call
        // in onDone releases this same request.
        private fun requestAudioFocus(context: Context) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }

    }

    /**
     * Bridges engine callbacks to audio focus, mute parameters and the public listener.
     */
    private class OnUtteranceProgressListener(
        private val onAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
        private val audioManager: AudioManager,
        private val isCloseMuteWhenCall: Boolean = false
    ) : UtteranceProgressListener() {
        /**
         * Only this callback abandons audio focus; onError and onStop keep it.
         */
        override fun onDone(utteranceId: String?) {
            audioManager.abandonAudioFocus(onAudioFocusChangeListener)
            if (isCloseMuteWhenCall) {
                muteOff()
                Log.i("Sky-Mute","onDone speak, setParameters:${audioManager.getParameters(KEY_MUTE)}")
            }
            println("UtteranceProgressListener#onDone#utteranceId=${utteranceId}  utteranceProgressListener=$utteranceProgressListener")
            utteranceProgressListener?.onDone(utteranceId)
        }

        override fun onError(utteranceId: String?) {
            if (isCloseMuteWhenCall) {
                muteOff()
                Log.e("Sky-Mute","onError speak, setParameters:${audioManager.getParameters(KEY_MUTE)}")
            }
            utteranceProgressListener?.onError(utteranceId)
        }

        /**
         * Mute is switched on when speech starts and switched off again in onDone, onError or
         * onStop.
         */
        override fun onStart(utteranceId: String?) {
            if (isCloseMuteWhenCall) {
                muteOn()
                Log.v("Sky-Mute","onStart speak, setParameters:${audioManager.getParameters(KEY_MUTE)}")
            }
            utteranceProgressListener?.onStart(utteranceId)
        }

        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            // Does not forward to utteranceProgressListener, unlike the other callbacks.
            super.onStop(utteranceId, interrupted)
            println("Stop+++")
            if (isCloseMuteWhenCall) {
                muteOff()
                Log.d("Sky-Mute","onStop speak, setParameters:${audioManager.getParameters(KEY_MUTE)}")
            }
        }

        private fun muteOff(){
            // A caller-set KEY_MUTE_OFF replaces the default string entirely, for example
            // "Set_BGS_UL_Mute=0".
            audioManager.setParameters(KEY_MUTE_OFF ?: "$KEY_MUTE=$KEY_OFF")
        }

        private fun muteOn(){
            audioManager.setParameters(KEY_MUTE_ON ?: "$KEY_MUTE=$KEY_ON")
        }
    }
}
