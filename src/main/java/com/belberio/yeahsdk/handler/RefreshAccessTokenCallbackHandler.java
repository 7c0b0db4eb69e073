package com.belberio.yeahsdk.handler;

// 刷新AccessToken回调
public abstract class RefreshAccessTokenCallbackHandler {
	// 成功
	public abstract void succeed(String token, int validTime);
}
