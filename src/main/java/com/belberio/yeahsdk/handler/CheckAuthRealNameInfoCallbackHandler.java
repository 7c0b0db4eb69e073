package com.belberio.yeahsdk.handler;

// 检查实名回调
public abstract class CheckAuthRealNameInfoCallbackHandler {
    // 成功
    public abstract void succeed(String account, String realName, String idCard);

    // 失败
    public abstract void failed(String account);
}
