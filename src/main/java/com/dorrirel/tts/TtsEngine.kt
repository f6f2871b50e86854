/*
 * Wraps the iFlytek speech synthesizer as one process-wide instance set up for offline,
 * local-engine synthesis with a single bundled voice. Callers get it through get(), call setup
 * once with a Context, then use play and stop. Until setup has created the synthesizer, play only
 * logs a failure and stop does nothing. The same object serves as the init listener and the
 * synthesis listener for every utterance.
 */
package com.dorrirel.tts

import android.content.Context
import android.os.Bundle
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.SynthesizerListener
import com.iflytek.cloud.util.ResourceUtil
import com.dorrirel.dynkotlins.extensions.loges

class TtsEngine : InitListener, SynthesizerListener {
    companion object {
        fun get(): TtsEngine {
            return Inner.instance
        }
    }
    /**
     * Inner is only initialized when get() first reads it, so the JVM's class initialization
     * creates the single instance lazily and only once.
     */
    private object Inner {
        val instance = TtsEngine()
    }

    private var synthesizer: SpeechSynthesizer? = null
    private val voicerLocal = "xiaoyan"

    fun setup(context: Context): TtsEngine {
        // Once a synthesizer exists, later calls return at once, so a different Context or changed
        // settings passed later are ignored.
        if (synthesizer == null) {
            try {
                SpeechUtility.createUtility(context, SpeechConstant.APPID + "=YOUR_APP_ID")
                synthesizer = SpeechSynthesizer.createSynthesizer(context, this)
                synthesizer?.apply {
                    setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL)
                    setParameter("engine_mode", "msc")
                    // The resource path combines the common asset and the voice asset, separated
                    // by ";", as built by getResourcePath.
                    setParameter("tts_res_path", getResourcePath(context))
                    setParameter(SpeechConstant.VOICE_NAME, voicerLocal)
                    setParameter(SpeechConstant.SPEED, "50")
                    setParameter(SpeechConstant.PITCH, "50")
                    setParameter(SpeechConstant.VOLUME, "100")
                    setParameter(SpeechConstant.REQUEST_AUDIO_FOCUS, "true")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return this
    }

    override fun onInit(code: Int) {
        loges("Init tts engine success.")
    }

    fun play(text: String?) {
        try {
            text ?: return
            if (text.isBlank()) return
            // A result of 0 means success. When setup never ran, the safe call yields null, which
            // is also not 0, so the failure is logged.
            if (synthesizer?.startSpeaking(text, this) != 0) {
                loges("Tts play text $text failed")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun stop() {
        try {
            synthesizer?.stopSpeaking()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * These callbacks do nothing, so callers are not told about progress, completion or errors.
     */
    override fun onSpeakPaused() {

    }
    override fun onSpeakResumed() {

    }
    override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?) {

    }
    override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {

    }
    override fun onCompleted(error: SpeechError?) {

    }
    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {

    }
    override fun onSpeakBegin() {

    }

    /**
     * The voice asset name comes from voicerLocal, so changing the voice needs a matching
     * tts/<name>.jet file in assets.
     */
    private fun getResourcePath(context: Context): String {
        val tempBuffer = StringBuffer()
        //合成通用资源
        tempBuffer.append(ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, "tts/common.jet"))
        tempBuffer.append(";")
        //发音人资源
        tempBuffer.append(ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, "tts/" + voicerLocal + ".jet"))
        return tempBuffer.toString()
    }
}
