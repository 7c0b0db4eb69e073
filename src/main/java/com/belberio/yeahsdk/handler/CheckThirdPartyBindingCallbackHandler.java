package com.belberio.yeahsdk.handler;

// 检查是否有第三方绑定回调
public abstract class CheckThirdPartyBindingCallbackHandler {
	// 成功
	public abstract void succeed(boolean bound);
}
