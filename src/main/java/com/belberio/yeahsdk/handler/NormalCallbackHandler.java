package com.belberio.yeahsdk.handler;

// 通用回调
public abstract class NormalCallbackHandler {
    // 失败回调
    public abstract void failed(String message);

    // 成功回调
    public abstract void succeed(String message);
}
