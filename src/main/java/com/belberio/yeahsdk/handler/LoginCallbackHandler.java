package com.belberio.yeahsdk.handler;

// 登录(游客登录)回调
public abstract class LoginCallbackHandler {
	// 成功
	public abstract void succeed(int userId, String userName, String sessionId, int loginType);

	// 失败，默认不处理
	public void failed(boolean sessionExpired){

	}
}
