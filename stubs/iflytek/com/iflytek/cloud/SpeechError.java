// Stand-in for iFlytek MSC (com.iflytek.cloud.SpeechError): a failed synthesis.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(int errorCode) {
        super("speech error " + errorCode);
    }
}
