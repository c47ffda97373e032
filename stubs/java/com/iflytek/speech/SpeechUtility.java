// Stand-in for the iFlytek speech utility: the engine app counts as installed, offering its local voice.
package com.iflytek.speech;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility = null;

    private String appId = null;

    public static synchronized SpeechUtility getUtility(Context context) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }

    public void setAppid(String appId) {
        this.appId = appId;
    }

    public String[] queryAvailableEngines() {
        return new String[]{SpeechSynthesizer.ENGINE_LOCAL};
    }

    /**
     * Where the engine app would be downloaded; the stand-in is the engine, so there is nothing to
     * download.
     */
    public String getComponentUrl() {
        return "";
    }
}
