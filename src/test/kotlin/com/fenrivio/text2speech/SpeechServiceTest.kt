/*
 * Exercises the two speech-server calls: ServerSpeechToText.recognizeBytes, fed with audio the
 * cloud text-to-speech has just produced, and SupportLanguage.requestSpeechToTextLanguage. On
 * success both return the JSON reply as a string. On a refused request each throws an exception
 * whose message is the server's message.
 */
package com.fenrivio.text2speech

import com.fenrivio.text2speech.core.ServerSpeechToText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

/** The speech-service calls against the stand-in server (stubs/start). */
@RunWith(RobolectricTestRunner::class)
class SpeechServiceTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun recognizeBytesTranscribesSpokenAudio() {
        // Speaks yes into the temporary folder with no attributes and no callback; the release
        // that follows stops the playback, and only the saved file is used.
        val audio = text2SpeechSdkStart("key", "yes", "en-US", "female", null, folder.root, null, null)
        text2SpeechSdkRelease()
        // The server takes the audio as one Base64 string of the whole file.
        val base64 = Base64.getEncoder().encodeToString(File(audio.outFile!!).readBytes())

        val reply = JSONObject(ServerSpeechToText().recognizeBytes("key", base64, "en-US"))

        assertTrue(reply.getString("transcript").isNotBlank())
        assertTrue(reply.getJSONArray("words").length() > 0)
        // The same audio under de-DE is refused, and the server's text becomes the exception
        // message.
        val error = assertThrows(Exception::class.java) { ServerSpeechToText().recognizeBytes("key", base64, "de-DE") }
        assertEquals("languageCode not supported", error.message)
    }

    @Test
    fun languageListIsNamedInTheRequestedLanguage() {
        // de asks for the names in German, so en-US comes back as Englisch (Vereinigte Staaten).
        val languages = JSONObject(SupportLanguage().requestSpeechToTextLanguage("de")).getJSONArray("languages")

        assertEquals("en-US", languages.getJSONObject(0).getString("code"))
        assertEquals("Englisch (Vereinigte Staaten)", languages.getJSONObject(0).getString("name"))
        // An unknown language code is refused with the server's message.
        val error = assertThrows(Exception::class.java) { SupportLanguage().requestSpeechToTextLanguage("zz") }
        assertEquals("language not known", error.message)
    }
}
