// Stand-in for iFlytek MSC (com.iflytek.cloud.InitListener): told when the synthesizer is ready.
package com.iflytek.cloud;

public interface InitListener {
    /** code 0 when the engine is ready, else the failure code. */
    void onInit(int code);
}
