package com.belberio.yeahsdk.handler;

// 实名回调
public abstract class SubmitAuthRealNameInfoCallbackHandler {
    // 成功
    public abstract void succeed();

    // 失败
    public abstract void failed();
}
