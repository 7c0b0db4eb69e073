package com.belberio.yeahsdk.handler;

// 检查用户名回调
public abstract class CheckUserNameCallbackHandler {
	// 成功
	public abstract void succeed(int status);
}
