package com.belberio.yeahsdk.handler;

// 获取Y币回调
public abstract class GetYCoinCallbackHandler {
	// 成功
	public abstract void succeed(int yCoin);
}
