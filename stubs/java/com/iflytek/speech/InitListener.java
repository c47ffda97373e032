// Stand-in for the iFlytek speech engine's init callback: code 0 when the module is ready.
package com.iflytek.speech;

public interface InitListener {

    void onInit(ISpeechModule module, int code);
}
