package com.sina.weibo.sdk.auth;

import android.content.Context;

/** Stand-in for Weibo's app authorisation info. */
public class AuthInfo {
    private final String mAppKey;

    /**
     * Keeps only the app key; the redirect URL and scope, which the SDK's AuthInfo holds, are
     * dropped.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }
}
