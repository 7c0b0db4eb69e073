package com.belberio.yeahsdk.handler;

// 是否使用支付中心回调
public abstract class ShouldUsePayCenterCallbackHandler {
	// 是否进入支付中心
	public abstract void callback(boolean isContinue);
}
