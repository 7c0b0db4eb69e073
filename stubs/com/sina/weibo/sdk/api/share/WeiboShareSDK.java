package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for Weibo's share SDK (sign-in and share service: plain stand-in). It stands in for
 * the Weibo app too: every share is answered "sent" with an intent to the app's
 * weiboshare.WBShareActivity and with the share broadcast; a web share also completes its
 * listener. The app counts as installed when com.sina.weibo is on the device.
 */
public class WeiboShareSDK {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SDK_RESPONSE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    public static final String ACTION_SHARE_RESULT = "extend_third_share_result";
    public static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    public static final String EXTRA_ERR_MSG = "_weibo_resp_errstr";
    public static final String EXTRA_TRANSACTION = "_weibo_transaction";

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                // Registers nothing and always reports success, where the SDK registers the app
                // key with the Weibo app.
                return true;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return isWeiboAppInstalled();
            }

            @Override
            public int getWeiboAppSupportAPI() {
                // Gives one fixed level whenever the app is installed, where the SDK reads the
                // level the installed Weibo app declares.
                return isWeiboAppInstalled() ? 10351 : -1;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                answer(activity, request.transaction);
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
                answer(activity, request.transaction);
                // Completes with an empty bundle, so the listener gets no token values, unlike the
                // SDK's web authorisation.
                listener.onComplete(new Bundle());
                return true;
            }

            @Override
            public void shareMessageToWeiyou(Activity activity, Bundle bundle) {
                answer(activity, null);
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
                response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResponse(response);
                return true;
            }
        };
    }

    private static void answer(Activity activity, String transaction) {
        Intent response = new Intent(ACTION_SDK_RESPONSE);
        response.setClassName(activity.getPackageName(), activity.getPackageName() + ".weiboshare.WBShareActivity");
        response.putExtra(EXTRA_ERR_CODE, 0).putExtra(EXTRA_ERR_MSG, "sent").putExtra(EXTRA_TRANSACTION, transaction);
        activity.startActivity(response);
        activity.sendBroadcast(new Intent(ACTION_SHARE_RESULT).putExtra("resultCode", 0).putExtra("actionCode", 0));
    }
}
