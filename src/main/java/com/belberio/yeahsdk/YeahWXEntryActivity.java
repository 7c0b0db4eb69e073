package com.belberio.yeahsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.IWXAPI;

//微信回调接受响应的Activity
public class YeahWXEntryActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hands WeChat's answer to WebServices and closes at once; this Activity shows no UI.
        handleIntent(getIntent());

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);
        handleIntent(intent);
        finish();
    }

    private void handleIntent(Intent intent)
    {
        // Null when WeChat is not configured; then no answer is reported.
        IWXAPI api = YeahSDK.getWechatAPI();

        if (api != null) {
            api.handleIntent(intent, WebServices.getInstance());
        }
    }
}
