package com.belberio.yeahsdk.handler;

// 用户相关回调
public abstract class UserAgencyCallbackHandler {
    // 用户登录成功回调
    public abstract void userLoginSucceed(int userId, String userName, String sessionId, int loginType);

    // 用户是否切换登录
    public abstract boolean shouldSwitchUser();
}
