/*
 * Runs one text-to-speech session at a time through a shared singleton. Start releases the
 * previous session, records a new version as started, and gets a result from TtsImpl. If the
 * result code is 2xx and the output file exists, it plays the file with a new MediaPlayerControl.
 * Pause, resume and cancel record their status under the current version and forward the call to
 * TtsImpl and any player. Start reads that status after TtsImpl returns, so a call recorded before
 * then decides whether playback starts, starts paused, or is skipped.
 */
package com.fenrivio.text2speech

import com.fenrivio.text2speech.cloud.TtsImpl
import com.fenrivio.text2speech.info.IMediaCallback
import com.fenrivio.text2speech.info.SpeechAttributes
import com.fenrivio.text2speech.info.TtsResultInfo
import com.fenrivio.text2speech.media.audio.MediaPlayerControl
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class Text2SpeechControl private constructor() : IText2SpeechControl {

    @Volatile
    private var version: Int = -1
    /**
     * Holds the last control status recorded for each session version.
     */
    private var statusMap: ConcurrentHashMap<Int, Int> = ConcurrentHashMap()

    private var mTtsImpl: TtsImpl? = null
    private var mMediaPlayerControl: MediaPlayerControl? = null

    companion object {
        private const val STATUS_START = 0
        private const val STATUS_PAUSE = 1
        private const val STATUS_RESUME = 2
        private const val STATUS_CANCEL = 3

        val instance: Text2SpeechControl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Text2SpeechControl()
        }
    }

    /**
     * The first player is created only after TtsImpl.start returns.
     */
    override fun start(appKey: String, text: String, languageCode: String, gender: String?, audioEncoding: String?, saveDir: File, playerAttributes: SpeechAttributes?, mediaCallback: IMediaCallback?): TtsResultInfo {
        // Marks the old version as cancelled before a new version exists, so the previous session
        // cannot begin playback.
        release()
        val impl = TtsImpl()
        val currentVersion = ++this.version
        statusMap[currentVersion] = STATUS_START
        val result = impl.start(appKey, text, languageCode, gender, audioEncoding, saveDir = saveDir)
        mTtsImpl = impl
        val code = result.code
        if (isSuccess(code)) {
            val outFile = result.outFile
            // If the path is null or the file is missing, the result is returned with no player
            // created.
            if (outFile != null && File(outFile).exists()) {
                // A pause issued while synthesizing starts playback in the paused state
                when (statusMap[this.version]) {
                    // A cancel recorded during synthesis means no player is created.
                    STATUS_CANCEL -> {
                    }
                    STATUS_START -> {
                        mMediaPlayerControl = MediaPlayerControl().apply {
                            startPlay(outFile, false, playerAttributes, mediaCallback)
                        }
                    }
                    STATUS_PAUSE -> {
                        mMediaPlayerControl = MediaPlayerControl().apply {
                            startPlay(outFile, true, playerAttributes, mediaCallback)
                        }
                    }
                    // A resume is treated like a plain start, so playback begins unpaused.
                    STATUS_RESUME -> {
                        mMediaPlayerControl = MediaPlayerControl().apply {
                            startPlay(outFile, false, playerAttributes, mediaCallback)
                        }
                    }
                }
            }
        }
        return result
    }

    override fun release(): Int {
        mTtsImpl?.release()
        mMediaPlayerControl?.release()
        val status = statusMap[this.version]
        if (status == null || status != STATUS_CANCEL)
            statusMap[this.version] = STATUS_CANCEL
        // Returns SUCCESS whatever the release calls did.
        return SUCCESS
    }

    private fun isSuccess(code: Int): Boolean {
        // For example, 200 and 204 count as success, while 199 and 300 do not.
        return code in 200..299
    }

    override fun cancel(): Int {
        // The status is set first, so a start still waiting on TtsImpl skips playback.
        statusMap[this.version] = STATUS_CANCEL
        mTtsImpl?.cancel()
        // With no player yet, the result is SUCCESS, and only a FAILED from the player is passed
        // on.
        val result = mMediaPlayerControl?.cancelPlay() ?: SUCCESS
        if (result == FAILED)
            return FAILED
        return SUCCESS
    }

    override fun pause(): Int {
        // A pause recorded before start checks the status makes playback begin paused.
        statusMap[this.version] = STATUS_PAUSE
        mTtsImpl?.pause()
        val result = mMediaPlayerControl?.pausePlay() ?: SUCCESS
        if (result == FAILED)
            return FAILED
        return SUCCESS
    }

    override fun resume(): Int {
        // This overrides an earlier pause recorded for the same version.
        statusMap[this.version] = STATUS_RESUME
        mTtsImpl?.resume()
        val result = mMediaPlayerControl?.resumePlay() ?: SUCCESS
        if (result == FAILED)
            return FAILED
        return SUCCESS
    }
}
