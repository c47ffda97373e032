// Stand-in for the iFlytek speech engine's module type: what an InitListener is told has started.
package com.iflytek.speech;

public interface ISpeechModule {
}
