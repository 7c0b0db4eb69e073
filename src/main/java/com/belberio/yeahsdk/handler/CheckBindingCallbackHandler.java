package com.belberio.yeahsdk.handler;

// 检查绑定回调
public abstract class CheckBindingCallbackHandler {
	// 成功
	public abstract void succeed(String userName, String phone, String email);
}
