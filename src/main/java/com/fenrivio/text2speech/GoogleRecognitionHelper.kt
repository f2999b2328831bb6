/*
 * Wraps one GoogleRecognition object behind a singleton that is created lazily and synchronized.
 * init builds a fresh recognizer using the stored debug flag and hands it the context and
 * callbacks. downloadMode, start and stop then forward to that recognizer, and each does nothing
 * while no recognizer exists. stop also drops the recognizer, so init must run again before
 * another start can have any effect.
 */
package com.fenrivio.text2speech

import android.content.Context
import android.os.Build
import android.speech.RecognitionListener
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import com.fenrivio.text2speech.core.google.GoogleRecognition
import com.fenrivio.text2speech.core.google.IResultCallback
import com.fenrivio.text2speech.core.google.ParamModeDownload
import com.fenrivio.text2speech.core.google.ParamStart

@Keep
class GoogleRecognitionHelper {

    /*语音识别*/
    private var googleRecognition: GoogleRecognition? = null
    /**
     * Stays null until debug() is called, and init then falls back to false.
     */
    private var debug: Boolean? = null

    companion object {
        /*美国英语*/
        const val KEY_LANG_EN_US: String = "en-US"

        /*德文*/
        const val KEY_LANG_DE_DE: String = "de-DE"

        /*西班牙文*/
        const val KEY_LANG_ES_ES: String = "es-ES"

        /*法文*/
        const val KEY_LANG_FR_FR: String = "fr-FR"

        /*印地文*/
        const val KEY_LANG_HI_IN: String = "hi-IN"

        /*日语*/
        const val KEY_LANG_JA_JP: String = "ja-JP"

        @JvmStatic
        val instance: GoogleRecognitionHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GoogleRecognitionHelper()
        }

    }

    fun debug(enable: Boolean) {
        this.debug = enable
    }

    fun init(
        context: Context,
        resultCallback: IResultCallback?,
        callback: RecognitionListener? = null
    ) {
        // The debug flag is read only here, so debug() must come before init to take effect.
        // An earlier recognizer is stopped first, as stop() would.
        googleRecognition?.stop()
        googleRecognition = GoogleRecognition(debug ?: false)
        googleRecognition?.init(context, resultCallback, callback)
    }

    /**
     * 在线下载
     * @param paramModeDownload 下载参数
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun downloadMode(paramModeDownload: ParamModeDownload) {
        googleRecognition?.triggerModelDownload(paramModeDownload)
    }

    /**
     * 在线下载
     * @param languageCode 语言代号
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun downloadMode(languageCode: String) {
        // Wraps the code in a ParamModeDownload and delegates to the overload above, so it carries
        // the same API 33 requirement.
        this.downloadMode(ParamModeDownload(languageCode))
    }

    /**
     * 开始识别
     */
    fun start(context: Context?, paramStart: ParamStart?) {
        this.googleRecognition?.start(context, paramStart)
    }

    fun stop() {
        this.googleRecognition?.stop()
        // Clearing the reference turns later start and downloadMode calls into no-ops until init
        // builds a new recognizer.
        this.googleRecognition = null
    }


    /**
     * A new list is built on every call, so changes a caller makes never reach later results.
     */
    fun supportLanguage(): List<String> {
        return arrayListOf(
            KEY_LANG_EN_US,
            KEY_LANG_DE_DE,
            KEY_LANG_ES_ES,
            KEY_LANG_FR_FR,
            KEY_LANG_HI_IN,
            KEY_LANG_JA_JP
        )
    }

}
