// Stand-in for the iFlytek speech engine's synthesis callback (a remote interface in the engine app).
package com.iflytek.speech;

import android.os.RemoteException;

public interface SynthesizerListener {

    void onSpeakBegin() throws RemoteException;

    void onBufferProgress(int progress) throws RemoteException;

    /**
     * progress: percent of the text spoken.
     */
    void onSpeakProgress(int progress) throws RemoteException;

    void onSpeakPaused() throws RemoteException;

    void onSpeakResumed() throws RemoteException;

    /**
     * code 0 when the whole text was spoken.
     */
    void onCompleted(int code) throws RemoteException;

    abstract class Stub implements SynthesizerListener {
    }
}
