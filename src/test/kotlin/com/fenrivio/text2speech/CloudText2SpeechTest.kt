/*
 * Tests the cloud path of text2SpeechSdkStart: it asks the server for speech, saves the reply as a
 * RIFF file in the given folder and plays it through Robolectric's shadowed MediaPlayer. setUp
 * gives every shadow player a 1000 ms track and records each created player in order, so a test
 * finds its own players with single() or by index. The callback collects each file that is played
 * to its end. Tests move the main looper's clock with idle to let playback finish, and check
 * pause, resume, cancel and release through the global SDK functions.
 */
package com.fenrivio.text2speech

import android.os.Looper
import com.fenrivio.text2speech.info.IMediaCallback
import com.fenrivio.text2speech.info.SpeechAttributes
import com.fenrivio.text2speech.media.audio.MediaPlayerControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.io.File
import java.time.Duration

/** Cloud text-to-speech against the stand-in server (stubs/start); Robolectric's MediaPlayer plays. */
@RunWith(RobolectricTestRunner::class)
class CloudText2SpeechTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Filled by the create listener in the order players are built; tests index it to find the
     * player a given call made.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val completed = mutableListOf<String?>()
    private val callback = object : IMediaCallback {
        override fun onCompletion(file: String?) {
            completed.add(file)
        }
    }

    @Before
    fun setUp() {
        // Every shadow player gets a 1000 ms duration with no preparation delay, so idling 1500 ms
        // passes the end and a shorter idle does not.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * Writes to the test's temporary folder, so each test starts with an empty directory.
     */
    private fun speak(text: String, attributes: SpeechAttributes? = null) =
        text2SpeechSdkStart("key", text, "en-US", "female", null, folder.root, attributes, callback)

    /**
     * The shadow player schedules its completion on the main looper, so only advancing this clock
     * lets a track end.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startSavesTheAudioAndPlaysItToTheEnd() {
        val result = speak("hello world", SpeechAttributes(leftVolume = 0.5F, rightVolume = 0.25F))

        assertEquals(200, result.code)
        val file = File(result.outFile!!)
        assertEquals(folder.root, file.parentFile)
        // The first four bytes of the saved file must be the RIFF tag, which shows the server
        // reply was stored as audio.
        assertEquals("RIFF", file.readBytes().copyOf(4).decodeToString())
        val player = players.single()
        assertEquals(State.STARTED, player.state)
        assertEquals(0.5F, player.leftVolume)
        assertEquals(0.25F, player.rightVolume)
        // 1500 ms passes the 1000 ms duration, so completion fires once, carrying the saved path.
        idle(1500)
        assertEquals(listOf(result.outFile), completed)
    }

    @Test
    fun loopingPlaybackDoesNotComplete() {
        speak("hello", SpeechAttributes(isLooping = true))
        // 2500 ms is more than two runs of the 1000 ms track, yet with looping the player stays
        // STARTED and never reports completion.
        idle(2500)
        assertEquals(State.STARTED, players.single().state)
        assertTrue(completed.isEmpty())
    }

    @Test
    fun rejectedRequestGivesItsCodeAndPlaysNothing() {
        // The server refuses an empty text with 400 before any player is created.
        val result = speak("")

        assertEquals(400, result.code)
        assertEquals("2.text is empty", result.errorMessage)
        assertNull(result.outFile)
        assertTrue(players.isEmpty())
    }

    @Test
    fun pauseResumeAndCancelActOnThePlayback() {
        speak("hello world")
        val player = players.single()

        assertEquals(SUCCESS, text2SpeechSdkPause())
        assertEquals(State.PAUSED, player.state)
        // While the player is paused, the clock runs past the track's end without completing it.
        idle(1500)
        assertTrue(completed.isEmpty())
        assertEquals(SUCCESS, text2SpeechSdkResume())
        assertEquals(State.STARTED, player.state)
        assertEquals(SUCCESS, text2SpeechSdkCancel())
        // Cancel moves the player to END, its released state, and idling afterwards gives no
        // completion.
        assertEquals(State.END, player.state)
        idle(1500)
        assertTrue(completed.isEmpty())
    }

    @Test
    fun anotherStartPlayReleasesTheHeldPlayer() {
        // players[0] comes from speak; the two startPlay calls create players[1] and players[2].
        val file = speak("hello").outFile!!
        val control = MediaPlayerControl()
        control.startPlay(file)
        control.startPlay(file)

        // The second startPlay releases the player that the first one held before it starts its
        // own.
        assertEquals(State.END, players[1].state)
        assertEquals(State.STARTED, players[2].state)
    }

    @Test
    fun releaseStopsThePlayback() {
        speak("hello")
        assertEquals(SUCCESS, text2SpeechSdkRelease())
        assertEquals(State.END, players.single().state)
    }
}
