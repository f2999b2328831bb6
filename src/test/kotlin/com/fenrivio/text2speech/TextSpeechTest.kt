/*
 * Tests TextSpeech, which keeps one system TextToSpeech engine in static fields shared by all
 * instances and holds calls until that engine's init has answered. setUp clears those statics by
 * reflection and gives the shadow engine British English. tearDown clears the other statics the
 * tests set, which are the mute keys and the progress listener. withEngine runs a call on the test
 * thread until it suspends, answers the newest engine's init with a chosen status, idles the
 * looper and waits for the result. The progress listener logs start together with the
 * Set_BGS_UL_Mute audio parameter at that moment, plus done and error.
 */
package com.fenrivio.text2speech

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** Robolectric's text-to-speech engine plays the device's part; the test answers its init. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TextSpeechTest {

    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Each test makes its own TextSpeech, yet the engine it uses lives in the statics.
     */
    private val textSpeech = TextSpeech(app)
    private val progress = mutableListOf<String>()

    @Before
    fun setUp() {
        // The engine lives in TextSpeech's statics, which outlive a test: each test starts without one.
        TextSpeech::class.java.getDeclaredField("textToSpeech").apply { isAccessible = true }.set(null, null)
        // No engine and initStatus ERROR put the class back in the state that a first call starts
        // from.
        TextSpeech::class.java.getDeclaredField("initStatus").apply { isAccessible = true }.set(null, TextToSpeech.ERROR)
        // The engine has British English: English of another country answers LANG_AVAILABLE.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        TextSpeech.utteranceProgressListener = object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                progress.add("start mute=${shadowOf(audioManager).getParameter("Set_BGS_UL_Mute")}")
            }
            override fun onDone(utteranceId: String?) { progress.add("done") }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { progress.add("error") }
        }
    }

    @After
    fun tearDown() {
        // These statics outlive the test, so resetting them keeps later tests unmuted and without
        // this listener.
        TextSpeech.KEY_MUTE_ON = null
        TextSpeech.KEY_MUTE_OFF = null
        TextSpeech.utteranceProgressListener = null
    }

    /** Runs a call that may wait for the engine, answering the engine's init with [status]. */
    private fun <T> withEngine(status: Int = TextToSpeech.SUCCESS, call: suspend () -> T): T {
        // Unconfined with UNDISPATCHED runs call here until it suspends on the engine's init, so
        // the engine exists when the next line looks for it.
        val result = GlobalScope.async(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { call() }
        // Skipped when the call made no engine, as isSpeaking does on a freshly reset class.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(status) }
        shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { result.await() }
    }

    private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun speakSpeaksAndReportsProgress() {
        assertTrue(withEngine { textSpeech.speak("hello", Locale.US) })

        assertEquals("hello", engine().lastSpokenText)
        // mute=null: without mute keys, nothing sets the parameter.
        assertEquals(listOf("start mute=null", "done"), progress)
        // speak asks for transient audio focus and afterwards abandons it with the same listener.
        val focus = shadowOf(audioManager).lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint)
        assertEquals(focus.listener, shadowOf(audioManager).lastAbandonedAudioFocusListener)
    }

    @Test
    fun speakIsFalseForAMissingLanguageOrAFailedEngine() {
        // German is not on the engine, so speak is false and nothing is spoken.
        assertFalse(withEngine { textSpeech.speak("hallo", Locale.GERMAN) })
        assertNull(engine().lastSpokenText)

        // Running setUp again clears the engine, so the next speak builds a new one whose init
        // then fails.
        setUp()
        assertFalse(withEngine(TextToSpeech.ERROR) { textSpeech.speak("hello", Locale.US) })
    }

    @Test
    fun callsWaitForThePendingInitAndAFailedEngineIsRebuilt() {
        assertFalse(withEngine(TextToSpeech.ERROR) { textSpeech.speak("hello", Locale.US) })
        val failed = ShadowTextToSpeech.getLastTextToSpeechInstance()

        // This speak finds the failed engine, shuts it down, builds a new one and suspends on that
        // engine's init.
        val first = GlobalScope.async(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { textSpeech.speak("one", Locale.US) }
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(shadowOf(failed).isShutdown)
        // The second call comes before the new engine's init and speaks only after it.
        assertTrue(withEngine { textSpeech.speak("two", Locale.US) })
        // Once the new engine's init succeeds, both waiting calls go on in the order they came:
        // one, then two.
        assertTrue(runBlocking { first.await() })
        assertEquals(listOf("one", "two"), engine().spokenTextList)
    }

    @Test
    fun muteIsSetWhileSpeakingWhenAsked() {
        // The keys are key=value strings handed to the audio manager; the parameter reads 1 during
        // the utterance and 0 after it.
        TextSpeech.KEY_MUTE_ON = "Set_BGS_UL_Mute=1;"
        TextSpeech.KEY_MUTE_OFF = "Set_BGS_UL_Mute=0;"

        assertTrue(withEngine { textSpeech.speak("hello", Locale.US, true) })
        assertEquals(listOf("start mute=1", "done"), progress)
        assertEquals("0", shadowOf(audioManager).getParameter("Set_BGS_UL_Mute"))

        // A later start and stop, driven directly on the engine's listener, still leave the
        // parameter at 0.
        engine().utteranceProgressListener.onStart("again")
        engine().utteranceProgressListener.onStop("again", true)
        assertEquals("0", shadowOf(audioManager).getParameter("Set_BGS_UL_Mute"))
    }

    @Test
    fun stateQueriesAnswerFromTheEngineAndStartNone() {
        // With no engine, isSpeaking and stopSpeak answer false and build none.
        assertFalse(withEngine { textSpeech.isSpeaking() })
        assertFalse(textSpeech.stopSpeak())
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        // isLanguageAvailable builds the engine and waits for it; after that, isSpeaking asks the
        // engine, and stopSpeak stops it and returns true.
        assertTrue(withEngine { textSpeech.isLanguageAvailable(Locale.US) })
        assertFalse(withEngine { textSpeech.isLanguageAvailable(Locale.GERMAN) })
        assertFalse(withEngine { textSpeech.isSpeaking() })
        assertTrue(textSpeech.stopSpeak())
        assertTrue(engine().isStopped)
    }
}
