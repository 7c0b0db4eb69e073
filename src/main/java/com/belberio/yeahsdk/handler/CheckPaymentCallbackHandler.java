package com.belberio.yeahsdk.handler;

// 检查是否可以支付回调
public abstract class CheckPaymentCallbackHandler {
	// 成功
	public abstract void succeed();
	// 失败
	public abstract void failed();
}
