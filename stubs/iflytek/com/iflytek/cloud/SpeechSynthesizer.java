// Stand-in for iFlytek MSC (com.iflytek.cloud.SpeechSynthesizer): speaks through Android's TextToSpeech.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Speed and pitch ("50" is normal) and volume ("100" is full) are applied to each utterance; the
 * listener's callbacks arrive on the main thread. Text given before the engine is ready waits for it.
 */
public class SpeechSynthesizer {
    /** startSpeaking's answer when the engine refused the text. */
    public static final int ERROR_SPEAK = 20001;
    /** onInit's code, and the error of waiting text, when Android has no speech engine. */
    public static final int ERROR_ENGINE = 20002;

    private final TextToSpeech tts;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, SynthesizerListener> listeners = new ConcurrentHashMap<>();
    private final List<Object[]> waiting = new ArrayList<>();
    private Boolean ready;
    private int nextId;

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context.getApplicationContext(), status -> main.post(() -> onReady(status, initListener)));
        // Only the begin and completion callbacks reach a SynthesizerListener in this stub;
        // iFlytek's synthesizer also reports buffer and speak progress, which this stub never
        // sends.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                SynthesizerListener l = listeners.get(id);
                if (l != null) main.post(l::onSpeakBegin);
            }

            @Override
            public void onDone(String id) {
                SynthesizerListener l = listeners.remove(id);
                if (l != null) main.post(() -> l.onCompleted(null));
            }

            @Override
            public void onError(String id) {
                onError(id, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String id, int code) {
                SynthesizerListener l = listeners.remove(id);
                if (l != null) main.post(() -> l.onCompleted(new SpeechError(code)));
            }

            @Override
            public void onStop(String id, boolean interrupted) {
                listeners.remove(id);
            }
        });
    }

    private synchronized void onReady(int status, InitListener initListener) {
        ready = status == TextToSpeech.SUCCESS;
        if (initListener != null) initListener.onInit(ready ? 0 : ERROR_ENGINE);
        for (Object[] text : waiting) {
            if (ready) startSpeaking((String) text[0], (SynthesizerListener) text[1]);
            else if (text[1] != null) ((SynthesizerListener) text[1]).onCompleted(new SpeechError(ERROR_ENGINE));
        }
        waiting.clear();
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context, listener);
    }

    /**
     * Only speed, pitch and volume are read back when speaking; a voice name or engine type is
     * kept but ignored, whereas iFlytek chooses its voice and engine from them.
     */
    public synchronized boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    /** 0 when the text is spoken or waits for the engine, else an error code. */
    public synchronized int startSpeaking(String text, SynthesizerListener listener) {
        if (ready == null) {
            waiting.add(new Object[]{text, listener});
            return 0;
        }
        if (!ready) return ERROR_ENGINE;
        tts.setSpeechRate(number(SpeechConstant.SPEED, 50) / 50f);
        tts.setPitch(number(SpeechConstant.PITCH, 50) / 50f);
        Bundle bundle = new Bundle();
        bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, number(SpeechConstant.VOLUME, 100) / 100f);
        String id = "utterance" + (nextId++);
        if (listener != null) listeners.put(id, listener);
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, bundle, id) != TextToSpeech.SUCCESS) {
            listeners.remove(id);
            return ERROR_SPEAK;
        }
        return 0;
    }

    public synchronized void stopSpeaking() {
        waiting.clear();
        if (Boolean.TRUE.equals(ready)) tts.stop();
    }

    private int number(String key, int otherwise) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
