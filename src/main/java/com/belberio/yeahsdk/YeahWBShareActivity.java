/*
 * Receives Weibo share results: each incoming intent is handed to the shared Weibo share API,
 * which calls back onResponse, and the activity finishes at once without showing anything.
 * onResponse reports every outcome through ShareAgency's callback handler under the Weibo zone
 * share type.
 */
package com.belberio.yeahsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;

//微博分享接受响应的Activity
public class YeahWBShareActivity extends Activity implements IWeiboHandler.Response
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handleIntent(getIntent());

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        handleIntent(intent);
        // Keeps getIntent pointing at the newest intent.
        setIntent(intent);
        finish();
    }
    
    @Override
    protected void onDestroy()
    {
        //NO operatons
    	super.onDestroy();
    }
    
    private void handleIntent(Intent intent)
    {
    	IWeiboShareAPI mWeiboShareAPI = YeahSDK.getWeiboShareAPI();
    	
        // If setWeiboInfo was never called, the API is null, a toast is shown and no result
        // reaches the share callback.
        if (mWeiboShareAPI != null) {
        	mWeiboShareAPI.handleWeiboResponse(intent, this);
        }
    }
    
	@Override
	public void onResponse(BaseResponse baseResp) {
		if (baseResp != null) {
			switch (baseResp.errCode) {
			case 0: // 成功
				ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeWeiboZone.getTypeName(), true, "OK");
				break;
			case 1: // 取消
				// On failure the message joins the code and the text; for example, errCode 1 with
				// errMsg "cancel" gives "1:cancel".
				ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeWeiboZone.getTypeName(), false, baseResp.errCode+":"+baseResp.errMsg);
				break;
			case 2: // 失败
				ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeWeiboZone.getTypeName(), false, baseResp.errCode+":"+baseResp.errMsg);
				break;
			default:
				ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeWeiboZone.getTypeName(), false, "Unkown");
				break;
			}
		}
	}

}
