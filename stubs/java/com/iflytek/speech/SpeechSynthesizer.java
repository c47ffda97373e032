// Stand-in for the iFlytek speech synthesizer: makes no sound, walks through the text at the set speed and calls the listener back as the engine would.
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer implements ISpeechModule {

    private static final String TAG = "SpeechSynthesizer";

    static final String ENGINE_LOCAL = "local";

    private static final int DEFAULT_SPEED = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Map<String, String> params = new HashMap<String, String>();

    private SynthesizerListener listener = null;

    // the text being spoken, null when idle
    private String text = null;

    // characters spoken so far; -1 before the speech has begun
    private int spoken = -1;

    private boolean paused = false;

    // counts started and stopped speeches, so a step can tell the speech it belongs to has ended
    private int generation = 0;

    private boolean destroyed = false;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            speakNext();
        }
    };

    /**
     * The module reports ready (code 0) once, after the constructor returns, as the engine does when
     * it is bound.
     */
    public SpeechSynthesizer(Context context, final InitListener initListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && initListener != null) {
                    initListener.onInit(SpeechSynthesizer.this, 0);
                }
            }
        });
    }

    public void setParameter(String key, String value) {
        params.put(key, value);
    }

    /**
     * Drops any speech in progress and speaks the text from its start.
     */
    public void startSpeaking(String text, SynthesizerListener listener) {
        if (destroyed) {
            return;
        }
        handler.removeCallbacks(step);
        this.listener = listener;
        this.generation++;
        this.text = text == null ? "" : text;
        this.spoken = -1;
        this.paused = false;
        Log.d(TAG, "speak " + this.text.length() + " chars, engine=" + params.get("engine_type")
                + " voice=" + params.get("voice_name"));
        handler.post(step);
    }

    public void pauseSpeaking(SynthesizerListener listener) {
        if (text == null || paused) {
            return;
        }
        handler.removeCallbacks(step);
        paused = true;
        if (listener != null) {
            this.listener = listener;
        }
        try {
            this.listener.onSpeakPaused();
        } catch (RemoteException e) {
            stopSpeaking(null);
        }
    }

    public void resumeSpeaking(SynthesizerListener listener) {
        if (text == null || !paused) {
            return;
        }
        paused = false;
        if (listener != null) {
            this.listener = listener;
        }
        try {
            this.listener.onSpeakResumed();
            handler.postDelayed(step, charMillis());
        } catch (RemoteException e) {
            stopSpeaking(null);
        }
    }

    /**
     * Ends the speech without a completion callback.
     */
    public void stopSpeaking(SynthesizerListener listener) {
        handler.removeCallbacks(step);
        generation++;
        text = null;
        spoken = -1;
        paused = false;
    }

    public void destory() {
        stopSpeaking(null);
        destroyed = true;
    }

    private void speakNext() {
        final int current = generation;
        if (text == null || paused) {
            return;
        }
        try {
            if (spoken < 0) {
                spoken = 0;
                listener.onSpeakBegin();
                // synthesis is local, so the whole text is buffered at once
                listener.onBufferProgress(100);
            } else {
                int before = percent();
                spoken++;
                int now = percent();
                if (now != before) {
                    listener.onSpeakProgress(now);
                }
            }
            if (generation != current || paused) {
                // stopped, paused or restarted from a callback
                return;
            }
            if (spoken >= text.length()) {
                text = null;
                spoken = -1;
                listener.onCompleted(0);
            } else {
                handler.postDelayed(step, charMillis());
            }
        } catch (RemoteException e) {
            stopSpeaking(null);
        }
    }

    private int percent() {
        return text.length() == 0 ? 100 : spoken * 100 / text.length();
    }

    /**
     * Time for one character: "speed" 50 (the default) speaks 5 characters a second.
     */
    private long charMillis() {
        int speed = DEFAULT_SPEED;
        try {
            speed = Integer.parseInt(params.get("speed"));
        } catch (Exception ignored) {
        }
        return 10000L / Math.max(1, Math.min(100, speed));
    }
}
