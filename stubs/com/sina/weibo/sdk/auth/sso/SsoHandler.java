package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for Weibo's single sign-on (sign-in service: plain stand-in): authorize starts the
 * Weibo app for result with request code 32973; authorizeCallBack turns its result into the
 * listener's call: RESULT_OK completes with the data's extras, an "error" in them is an exception,
 * RESULT_CANCELED cancels.
 */
public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        Intent intent = new Intent();
        intent.setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity");
        intent.putExtra("appKey", mAuthInfo.getAppKey());
        mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            String error = data.getStringExtra("error");
            if (error != null) {
                mListener.onWeiboException(new WeiboException(error));
            } else {
                mListener.onComplete(data.getExtras());
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            mListener.onCancel();
        }
    }
}
