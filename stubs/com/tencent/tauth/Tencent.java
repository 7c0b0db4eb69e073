package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for QQ's SDK (sign-in and share service: plain stand-in). A share starts the QQ app
 * for result (10103 for a friend, 10104 for the zone) with the share in the intent; the result
 * comes back through onActivityResultData: RESULT_OK completes with what was shared, RESULT_CANCELED
 * cancels, and an error_code in the data is an error.
 */
public class Tencent {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        activity.startActivityForResult(shareIntent(params), REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        activity.startActivityForResult(shareIntent(params), REQUEST_QZONE_SHARE);
    }

    private Intent shareIntent(Bundle params) {
        return new Intent(ACTION_SHARE).putExtras(params).putExtra("appid", mAppId);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (data != null && data.hasExtra("error_code")) {
            listener.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra("error_msg"), data.getStringExtra("error_detail")));
        } else if (resultCode == Activity.RESULT_OK) {
            JSONObject shared = new JSONObject();
            Bundle extras = data == null ? null : data.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    try {
                        shared.put(key, JSONObject.wrap(extras.get(key)));
                    } catch (JSONException e) {
                        listener.onError(new UiError(-1, e.getMessage(), key));
                        return true;
                    }
                }
            }
            listener.onComplete(shared);
        } else {
            listener.onCancel();
        }
        return true;
    }

    public void releaseResource() {
    }
}
