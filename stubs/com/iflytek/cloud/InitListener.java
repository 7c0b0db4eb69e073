package com.iflytek.cloud;

/** Stand-in for iFlytek's listener interface, as the project calls it. */
public interface InitListener {
    void onInit(int code);
}
