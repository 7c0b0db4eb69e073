package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Stand-in for WeChat's SDK (sign-in, billing and share service: plain stand-in). The API stands
 * in for the WeChat app too: sendReq answers by starting the app's wxapi.WXEntryActivity with the
 * answer in the intent. A share is sent (0), a payment is unpaid (-2), a login is refused (-4).
 */
public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_KIND = "_wxapi_kind";
    private static final String EXTRA_ERR_CODE = "_wxapi_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_transaction";
    private static final String EXTRA_STATE = "_wxapi_state";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String registeredAppId) {
                // Registers nothing and always reports success, where the SDK registers the app id
                // with WeChat.
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                // Counts any installed WeChat as supporting the API, where the SDK checks the
                // installed app's supported version.
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Intent answer = new Intent();
                // Payment answers go to wxapi.WXEntryActivity too, while WeChat sends payment
                // results to wxapi.WXPayEntryActivity.
                answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra(EXTRA_TRANSACTION, req.transaction);
                if (req instanceof SendMessageToWX.Req) {
                    answer.putExtra(EXTRA_KIND, "share").putExtra(EXTRA_ERR_CODE, 0);
                } else if (req instanceof PayReq) {
                    answer.putExtra(EXTRA_KIND, "pay").putExtra(EXTRA_ERR_CODE, -2);
                } else if (req instanceof SendAuth.Req) {
                    answer.putExtra(EXTRA_KIND, "auth").putExtra(EXTRA_ERR_CODE, -4).putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                } else {
                    return false;
                }
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String kind = intent == null ? null : intent.getStringExtra(EXTRA_KIND);
                BaseResp resp;
                if ("share".equals(kind)) {
                    resp = new SendMessageToWX.Resp();
                } else if ("pay".equals(kind)) {
                    resp = new PayResp();
                } else if ("auth".equals(kind)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.state = intent.getStringExtra(EXTRA_STATE);
                    resp = auth;
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
