package com.belberio.yeahsdk.handler;

// 平台分享回调
public abstract class ShareAgencyCallbackHandler {
    // 分享成功回调
    public abstract void userShareSucceed(String platform, Boolean success, String message);
}
