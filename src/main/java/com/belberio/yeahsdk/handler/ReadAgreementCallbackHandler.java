package com.belberio.yeahsdk.handler;

// 请求协议回调
public abstract class ReadAgreementCallbackHandler {
	// 成功
	public abstract void succeed(String agreement);
}
