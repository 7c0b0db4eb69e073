/*
 * Shows the outcome of a share request, delivered as a broadcast, as a long toast on the SDK
 * activity; an intent without extras shows a fixed failure message instead.
 */
package com.belberio.yeahsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class WBShareMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle message = intent.getExtras();
		
		if (message != null) {
			// Missing keys read as -1, and any code without a case leaves its label empty, so the
			// toast can show one label or none.
			int resultCode = message.getInt("resultCode", -1);
			int actionCode = message.getInt("actionCode", -1);
			String result = "";
			
			String action = "";
			
			 // 处理返回结果
            switch (resultCode) {
            case 0:
            	result = "成功";
                break;
            case 1:
            	result = "失败";
                break;
            case 2:
            	result = "取消";
                break;
            }
            
            switch (actionCode) {
            case 0:
            	action = "返回app";
                break;
            case 1:
            	action = "留在微博";
                break;
            }
            
            result = result + action;
            Toast.makeText(YeahSDK.getActivity(), result, Toast.LENGTH_LONG).show();
            
		} else {
			Toast.makeText(YeahSDK.getActivity(), "分享失败", Toast.LENGTH_LONG).show();
		}
	}
}
