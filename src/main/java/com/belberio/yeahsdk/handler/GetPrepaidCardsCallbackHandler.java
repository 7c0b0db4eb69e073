package com.belberio.yeahsdk.handler;

import org.json.JSONObject;

// 获取充值卡回调
public abstract class GetPrepaidCardsCallbackHandler {
	// 成功
	public abstract void succeed(JSONObject prepaidInfo);
}
