package com.belberio.yeahsdk.handler;

// 提交订单回调
public abstract class MakeOrderCallbackHandler {
    // 成功
    public abstract void succeed(String orderNumber, String redirectUrl);
}
