package com.belberio.yeahsdk.handler;

import org.json.JSONObject;

// js通讯回调
public abstract class WebCallbackHandler {
	// 成功
	public abstract void callback(JSONObject info);
}
