/*
 * Runs the library end to end as an app would, printing each step's outcome instead of asserting
 * it. It speaks the text through the cloud SDK into target/example and sends that saved audio back
 * to the speech service for a transcript. It then asks for the speech-to-text language list,
 * speaks the text with the system engine, and feeds the transcript to the recognition helper as a
 * recognizer result. Steps share only result.outFile and transcript, and the main looper is idled
 * by hand wherever Android posts work to it.
 */
package com.fenrivio.text2speech

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.fenrivio.text2speech.core.ServerSpeechToText
import com.fenrivio.text2speech.core.google.IResultCallback
import com.fenrivio.text2speech.core.google.ParamStart
import com.fenrivio.text2speech.info.IMediaCallback
import com.fenrivio.text2speech.info.SpeechAttributes
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.Locale

/**
 * An example of the library as an app calls it; it prints and asserts nothing. Robolectric plays the
 * Android host (media player, text-to-speech engine, recognition service); the speech servers are the
 * stand-in (bash stubs/start). Run: mvn test -Dtest=Example -Dtext="hello world" -Dlanguage=en-US
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val text = System.getProperty("text") ?: "hello world"
        val language = System.getProperty("language") ?: "en-US"
        val locale = Locale.forLanguageTag(language)
        val app = RuntimeEnvironment.getApplication()
        val mainLooper = shadowOf(Looper.getMainLooper())

        // Cloud text-to-speech and its playback.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Set by the create listener, so the state of the player that text2SpeechSdkStart built
        // can be printed.
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, created -> player = created }
        val played = object : IMediaCallback {
            override fun onCompletion(file: String?) = println("played to the end: $file")
        }
        // A fixed directory under target keeps the spoken file after the run; mkdirs creates it if
        // it is missing.
        val saveDir = File("target/example").apply { mkdirs() }
        val result = text2SpeechSdkStart("example-key", text, language, "female", null, saveDir, SpeechAttributes(), played)
        println("text2SpeechSdkStart: $result, player ${player?.state}")
        // Pause and resume run back to back before the clock moves, so playback is running again
        // when 2 s of idling carry it past its 1000 ms end.
        println("pause: ${text2SpeechSdkPause()}, resume: ${text2SpeechSdkResume()}")
        mainLooper.idleFor(Duration.ofSeconds(2))
        println("cancel: ${text2SpeechSdkCancel()}")

        // The speech service: the saved audio back to text, and its languages.
        var transcript = text
        // Skipped when the server gave no file, and transcript then keeps the input text.
        result.outFile?.let {
            val audio = Base64.getEncoder().encodeToString(File(it).readBytes())
            // runCatching keeps a server failure from ending the run; the failure's message is
            // printed instead.
            val reply = runCatching { ServerSpeechToText().recognizeBytes("example-key", audio, language) }
            println("recognizeBytes: ${reply.getOrElse { e -> "failed: ${e.message}" }}")
            // Only a successful reply replaces transcript, using the reply's transcript field.
            reply.onSuccess { body -> transcript = org.json.JSONObject(body).getString("transcript") }
        }
        // Asked with the bare language subtag, for example en from en-US.
        val languages = runCatching { SupportLanguage().requestSpeechToTextLanguage(locale.language) }
        println("requestSpeechToTextLanguage: ${languages.getOrElse { e -> "failed: ${e.message}" }}")

        // System text-to-speech: the engine has the language and finishes its init.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(locale.language))
        TextSpeech.utteranceProgressListener = object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = println("system speech started")
            override fun onDone(utteranceId: String?) = println("system speech done")
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = println("system speech error")
        }
        // Unconfined with UNDISPATCHED runs speak on this thread until it waits for the engine's
        // init, so the engine already exists when the next line answers that init.
        val spoken = GlobalScope.async(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { TextSpeech(app).speak(text, locale) }
        // Answering the init with SUCCESS lets the suspended speak go on; idling then runs
        // whatever it left on the main looper.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        mainLooper.idle()
        // runBlocking only waits for the speak that has already started to return its Boolean.
        println("TextSpeech.speak: ${runBlocking { spoken.await() }}")

        // Speech recognition: the recognition service hears the transcript.
        val helper = GoogleRecognitionHelper.instance
        helper.init(app, object : IResultCallback {
            override fun onResult(text: String?) = println("recognition result: $text")
            override fun onPartResult(text: String?) = println("recognition partial result: $text")
            override fun onError(code: Int) = println("recognition error: $code")
        })
        // false as the last argument turns off the automatic restart that the helper tests
        // exercise.
        helper.start(app, ParamStart(language, true, null, false))
        // The helper posts startListening to the main looper, so the recognizer intent exists only
        // after idling.
        mainLooper.idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        println("recognizer started with ${recognizer.lastRecognizerIntent.extras}")
        // The shadow keeps the model download request, so its extras can be printed.
        helper.downloadMode(language)
        println("model download asked with ${recognizer.latestModelDownloadIntent?.extras}")
        // Delivers the transcript as the only candidate, in the bundle form a device recognizer
        // uses.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(transcript)) })
        // stop destroys the recognizer, which the next line reads back from the shadow.
        helper.stop()
        println("recognizer destroyed: ${recognizer.isDestroyed}")
    }
}
