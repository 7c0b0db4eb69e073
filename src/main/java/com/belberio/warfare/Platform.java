/*
 * Static helpers that give the game device and app facts and small UI actions. getDeviceId asks
 * for READ_PHONE_STATE through Cocos2dxHelper and then tries the telephony device id, then the
 * Wi-Fi MAC without colons, then "unknown". showAlertView retains a Lua handler and shows a dialog
 * on the UI thread that only its buttons can close. Pressing OK calls and releases the handler on
 * the GL thread.
 */
package com.belberio.warfare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Platform{
	
	public Platform(){
		
	}
	
	/**
	 * This equals AppActivity's REQUEST_PERMISSION_GET_DEVICE_ID, which is where the permission
	 * result arrives.
	 */
	private static final int REQUEST_PERMISSION_GET_DEVICE_ID = 2000;

	/**
	 * AppActivity passes these fixed strings to YeahSDK.setAppInfo.
	 */
	public static String getChannel(){
		return "yeahandroid";
	}
	public static String getSubChannel(){
        return "104743";
	}
	public static String getDeviceId(){
		Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		String message = "You need to grant access to 'Read phone state'!";
		boolean result = Cocos2dxHelper.checkPermission(context, Manifest.permission.READ_PHONE_STATE, REQUEST_PERMISSION_GET_DEVICE_ID, message);
		if (result) {
			return _getDeviceId();
		} else {
			// Without the permission, the caller gets "unknown" straight away, and no fallback is
			// tried.
			return "unknown";
		}
	}
	private static String _getDeviceId(){
		TelephonyManager telephonyManager = (TelephonyManager)AppActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager!=null){
			// The telephony id may be null, in which case the method falls through to the Wi-Fi
			// MAC.
			String imei = telephonyManager.getDeviceId();
			if(imei!=null){
				return imei;
			}
		}
		
		WifiManager wifiManager = (WifiManager)AppActivity.getContext().getSystemService(Context.WIFI_SERVICE);
		
		if(wifiManager!=null){
			String macAddress = wifiManager.getConnectionInfo().getMacAddress();
			if(macAddress!=null){
				// Colons are stripped, so six colon-separated pairs become twelve characters.
				return macAddress.replaceAll(":","").trim();
			}			
		}
		
		return "unknown";
	}
	public static String getMAC(){
		WifiManager wifiManager = (WifiManager)AppActivity.getContext().getSystemService(Context.WIFI_SERVICE);
		
		if(wifiManager!=null){
			String macAddress = wifiManager.getConnectionInfo().getMacAddress();
			if(macAddress!=null){
				// Unlike _getDeviceId, this keeps the colons.
				return macAddress.trim();
			}			
		}
		
		return "unknown";
	}
	public static String getOSVersion(){
		int versionCode = Build.VERSION.SDK_INT;
		// For example, SDK level 23 gives "Android 23".
		return "Android " + versionCode;
	}
	public static int getAppVersion(){
		int versionCode = 0;
		try {			
			PackageInfo packInfo = AppActivity.getContext().getPackageManager().getPackageInfo(AppActivity.getContext().getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {				
			e.printStackTrace();
		}
		// The result is 0 when the package lookup fails.
		return versionCode;
	}
	public static void openUrl(final String url){
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The view intent runs on the calling thread and uses whichever app the system picks for
		// the URI.
		AppActivity.getContext().startActivity(intent);
	}
	public static void copyToClipboard(final String text){
		((AppActivity)AppActivity.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The clipboard is set on the UI thread, and the clip label is "plaintext".
				ClipboardManager cm = (ClipboardManager)AppActivity.getContext().getSystemService(AppActivity.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("plaintext", text));
			}
		});
	}

	public static void showAlertView(final String title, final String contents, final String okButton, final String cancelButton,final int callbackHandler) {

        ((AppActivity)AppActivity.getContext()).runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
                // The handler is retained before the dialog appears, so it stays valid until a
                // button releases it.
                Cocos2dxLuaJavaBridge.retainLuaFunction(callbackHandler);
	        	AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getContext());
                builder.setTitle(title);
                builder.setMessage(contents);
                builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface arg0, int arg1) {
                   ((AppActivity)AppActivity.getContext()).runOnGLThread(new Runnable() {
                       @Override
                       public void run() {
                           Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackHandler, "");
                           Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackHandler);
                       }
                   });
                 }
	         });
				// A null or empty label means no cancel button. Cancelling dismisses the dialog
				// and releases the handler without calling it.
				if (cancelButton != null && cancelButton.length() > 0) {
					builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							((AppActivity)AppActivity.getContext()).runOnGLThread(new Runnable() {
								@Override
								public void run() {
									Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackHandler);
								}
							});
						}
					});
				}

	        	AlertDialog dialog = builder.create();
				// With both flags off, the back key and outside touches do nothing, and only the
				// buttons close the dialog.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
	        	dialog.show();
	    }
        });
	}

}
