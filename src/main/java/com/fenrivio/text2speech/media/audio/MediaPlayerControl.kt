/*
 * Plays one audio file at a time through a single Android MediaPlayer, returning SUCCESS or FAILED
 * codes instead of throwing. startPlay builds and prepares a new player, then swaps it in for the
 * held one. Pause and resume act on the held player and do nothing when none is held. cancelPlay
 * and release stop and free it, so a new startPlay is needed before anything plays again.
 */
package com.fenrivio.text2speech.media.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.fenrivio.text2speech.FAILED
import com.fenrivio.text2speech.SUCCESS
import com.fenrivio.text2speech.info.IMediaCallback
import com.fenrivio.text2speech.info.SpeechAttributes

class MediaPlayerControl {
    /**
     * The one player this class owns; null before the first successful startPlay and after a
     * successful cancelPlay.
     */
    private var mMediaPlayer: MediaPlayer? = null

    /**
     * start play
     */
    fun startPlay(
        filePath: String,
        pause: Boolean = false,
        playerAttributes: SpeechAttributes? = null,
        mediaCallback: IMediaCallback? = null
    ): Int {
        val player = MediaPlayer()
        player.apply {
            try {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                setDataSource(filePath)
                playerAttributes?.let {
                    isLooping = playerAttributes.isLooping
                    // set volume
                    setVolume(playerAttributes.leftVolume, playerAttributes.rightVolume)
                }
                mediaCallback?.let {
                    // Passes back the file path so the callback can tell which file finished;
                    // cancelPlay removes this listener before stopping.
                    setOnCompletionListener {
                        mediaCallback.onCompletion(filePath)
                    }
                }

                // With pause set to true the player is only prepared, and a later resumePlay
                // starts it from the beginning.
                prepare()
                if (!pause) {
                    start()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Frees only the new player so a failed setup does not keep its native resources.
                player.release()
                return FAILED
            }
        }
        // Stored only after prepare succeeds, so a failed call returns -1 and leaves the
        // previously held player in place; a successful one releases that player first.
        cancelPlay()
        mMediaPlayer = player
        return SUCCESS
    }

    fun resumePlay(): Int {
        mMediaPlayer?.let {
            // isPlaying
            if (!it.isPlaying) {
                try {
                    it.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return FAILED
                }
            }
        }

        return SUCCESS
    }

    fun pausePlay(): Int {
        mMediaPlayer?.let {
            // isPlaying
            if (it.isPlaying) {
                try {
                    it.pause()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return FAILED
                }
            }
        }

        return SUCCESS
    }

    /**
     * cancel play. release
     */
    fun cancelPlay(): Int {
        mMediaPlayer?.let {
            // clear listener
            it.setOnCompletionListener(null)
            try {
                // A failed stop is only logged so that release still runs; only a failed release
                // returns FAILED, before the reference is cleared.
                it.stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                it.release()
            } catch (e: Exception) {
                e.printStackTrace()
                return FAILED
            }
        }
        mMediaPlayer = null
        return SUCCESS
    }

    fun release(): Int {
        return cancelPlay()
    }
}
