/*
 * Checks GoogleRecognitionHelper against Robolectric's SpeechRecognizer shadow. Each test goes
 * through start, which turns debug on, registers both an IResultCallback and a raw
 * RecognitionListener, and starts German recognition. It then idles the main looper so the posted
 * startListening runs, and returns the newest shadow recognizer. Tests fire events on that shadow
 * and compare two logs: received holds what the helper turned each event into, and rawEvents holds
 * what it passed on to the listener. Whether the helper listened again is read from the main
 * looper with restarted, because a restart leaves work queued there.
 */
package com.fenrivio.text2speech

import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.fenrivio.text2speech.core.google.IResultCallback
import com.fenrivio.text2speech.core.google.ParamStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Robolectric's recognition service plays the device's part. */
@RunWith(RobolectricTestRunner::class)
class GoogleRecognitionHelperTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The helper is one shared instance, so each test re-inits it through start instead of
     * building a new one.
     */
    private val helper = GoogleRecognitionHelper.instance
    private val received = mutableListOf<String?>()
    private val rawEvents = mutableListOf<String>()
    private val callback = object : IResultCallback {
        override fun onResult(text: String?) { received.add("result:$text") }
        override fun onPartResult(text: String?) { received.add("part:$text") }
        override fun onError(code: Int) { received.add("error:$code") }
    }
    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onError(error: Int) { rawEvents.add("error") }
        override fun onResults(results: Bundle?) { rawEvents.add("results") }
        override fun onPartialResults(partialResults: Bundle?) { rawEvents.add("partial") }
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun start(autoRetry: Boolean = true): ShadowSpeechRecognizer {
        helper.debug(true)
        helper.init(app, callback, listener)
        // The fourth argument is the autoRetry flag that the tests switch.
        helper.start(app, ParamStart("de-DE", true, null, autoRetry))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    /**
     * Builds the bundle a recognizer delivers, with the given texts as the candidates under
     * RESULTS_RECOGNITION.
     */
    private fun candidates(vararg text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*text)) }

    /** startListening posts to the main looper, so a restart leaves it busy. */
    private fun restarted(): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        // Read before idling: a queued startListening makes the looper busy, and idle then runs it
        // so the next check starts from an empty queue.
        val busy = !looper.isIdle
        looper.idle()
        return busy
    }

    @Test
    fun supportLanguageGivesTheSixCodes() {
        // The six codes must come back in exactly this order.
        assertEquals(
            listOf("en-US", "de-DE", "es-ES", "fr-FR", "hi-IN", "ja-JP"),
            helper.supportLanguage()
        )
    }

    @Test
    fun recognitionDeliversResultsAndListensAgain() {
        val recognizer = start()
        val intent = recognizer.lastRecognizerIntent
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        // Prefer-offline is on here; the test that makes on-device recognition unavailable sees it
        // off.
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))

        // A partial result with the single candidate hal reaches onPartResult as part:hal.
        recognizer.triggerOnPartialResults(candidates("hal"))
        // The two candidates reach onResult joined by a newline, hallo then hello, and the result
        // makes the helper listen again.
        recognizer.triggerOnResults(candidates("hallo", "hello"))
        assertTrue(restarted())
        // A bundle without the candidate list gives onResult null and still restarts.
        recognizer.triggerOnResults(Bundle())
        assertTrue(restarted())

        assertEquals(listOf("part:hal", "result:hallo\nhello", "result:null"), received)
        assertEquals(listOf("partial", "results", "results"), rawEvents)
    }

    @Test
    fun onlyNoMatchRetriesAndEveryErrorReachesTheCallback() {
        val recognizer = start()
        // Only ERROR_NO_MATCH restarts listening; ERROR_NETWORK does not, yet both reach onError
        // and the raw listener.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertTrue(restarted())
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertFalse(restarted())
        assertEquals(listOf("error:${SpeechRecognizer.ERROR_NO_MATCH}", "error:${SpeechRecognizer.ERROR_NETWORK}"), received)
        assertEquals(listOf("error", "error"), rawEvents)
    }

    @Test
    fun noRestartWithAutoRetryOffOrAfterStop() {
        // With autoRetry false, a final result leaves the looper idle, so no restart is queued.
        start(autoRetry = false).triggerOnResults(candidates("hallo"))
        assertFalse(restarted())

        val recognizer = start()
        // stop destroys the recognizer; an error that arrives afterwards, even NO_MATCH, queues no
        // restart.
        helper.stop()
        assertTrue(recognizer.isDestroyed)
        shadowOf(Looper.getMainLooper()).idle()
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertFalse(restarted())
    }

    @Test
    fun offlineIsPreferredOnlyWithAnOnDeviceRecognizer() {
        // Reading the extra with a default of true means the assertion fails unless the extra is
        // present and set to false.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        val intent = start().lastRecognizerIntent
        assertFalse(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true))
    }

    @Test
    fun downloadModeAsksForTheFreeFormModel() {
        val recognizer = start()
        // The download intent carries the language asked for here, not the one start used, plus
        // the free-form model.
        helper.downloadMode("fr-FR")
        val intent = recognizer.latestModelDownloadIntent!!
        assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
    }
}
