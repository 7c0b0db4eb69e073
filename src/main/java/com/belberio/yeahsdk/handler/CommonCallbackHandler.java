package com.belberio.yeahsdk.handler;

/**
 * 公用回调
 */
public abstract class CommonCallbackHandler {
	// 成功
	public abstract void succeed();
}
