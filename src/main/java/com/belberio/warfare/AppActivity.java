/*
 * Hosts the Cocos2d-x game in a fullscreen, portrait-locked activity and connects the YeahSDK
 * account and payment services to Lua. onCreate configures the SDK, stores this instance in the
 * static context field and registers the login and user-switch callbacks. The static showLoginMenu
 * and showUserMenu methods open SDK dialogs on the UI thread and remember Lua handler ids. The
 * callbacks later call those handlers on the GL thread and then release them. Every static method
 * dereferences context, so none may run before onCreate. Permission and activity results are
 * forwarded to PhotoHelper and the SDK.
 */
package com.belberio.warfare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belberio.yeahsdk.PayAgency;
import com.belberio.yeahsdk.UserAgency;
import com.belberio.yeahsdk.YeahSDK;
import com.belberio.yeahsdk.handler.PayAgencyCallbackHandler;
import com.belberio.yeahsdk.handler.ShouldUsePayCenterCallbackHandler;
import com.belberio.yeahsdk.handler.UserAgencyCallbackHandler;

import java.util.HashSet;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.PhotoHelper;

public class AppActivity extends Cocos2dxActivity{

	private final static int REQUEST_PERMISSION_GET_DEVICE_ID = 2000;

	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = super.onCreateView();
		// SYSTEM_UI_FLAG_LOW_PROFILE exists only from API 14, so older devices skip dimming the
		// system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		return glSurfaceView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is added, so this and the fullscreen
		// flags come before super.onCreate, which builds the view.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		// The helper is not kept here; onDestroy reaches it later through SpeechHelper.Instance.
		new SpeechHelper(this);
		// The channel and sub-channel come from Platform's fixed strings.
		YeahSDK.setAppInfo(this, "YOUR_APP_ID","YOUR_APP_SIGN_KEY",Platform.getChannel(),Platform.getSubChannel(),YeahSDK.GATEWAY_CN_CENTER);
		YeahSDK.setWechatInfo("YOUR_WECHAT_APP_ID","YOUR_WECHAT_APP_SECRET",false);
		// The set holds the names of the payment agencies the SDK may offer; the share set below
		// works the same way.
		HashSet<String> supportPayAgency = new HashSet<String>();
		supportPayAgency.add("alipay");
		supportPayAgency.add("wechat");
		supportPayAgency.add("tenpay");
		supportPayAgency.add("unionpay");
        supportPayAgency.add("phone");
		supportPayAgency.add("game");
		
		YeahSDK.setSupportPay(supportPayAgency);
		
		HashSet<String> supportShareAgency = new HashSet<String>();
		supportShareAgency.add("wechatFriend");
		supportShareAgency.add("wechatZone");
		supportShareAgency.add("qqFriend");
		supportShareAgency.add("qqZone");
		supportShareAgency.add("weiboZone");
		
		YeahSDK.setSupportShare(supportShareAgency);
		YeahSDK.setYWDisplayValue(true);

		// This must be set before the handlers below are registered, because they reach the
		// activity through this static field.
		context = this;
		UserAgency.getInstance().setCallbackHandler(new UserAgencyCallbackHandler() {
            @Override
            public void userLoginSucceed(final int userId, final String userName, final String sessionId, int loginType) {
                Log.i("YeahSDK", "userLoginSucceed userId:" + String.valueOf(userId)
                        + " userName:" + userName
                        + " sessionId:" + sessionId
                        +" loginType:"+String.valueOf(loginType));
                AppActivity.context.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fields are joined with "###". For example, user 42 named abc with
                        // session s1 gives "42###abc###s1".
                        String arg = String.valueOf(userId) + "###" + userName + "###" + sessionId;
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loginCallback, arg);
                        // The handler is released after one call, so each login needs a fresh
                        // showLoginMenu call to register a new handler.
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(loginCallback);
                    }
                });
            }

            @Override
            public boolean shouldSwitchUser() {
				AppActivity.context.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(userCallback, "true");
						Cocos2dxLuaJavaBridge.releaseLuaFunction(userCallback);
					}
				});
				// Returning true accepts every switch request after the Lua handler is queued.
				return true;
            }

        });
		PayAgency.getInstance().setCallbackHandler(new PayAgencyCallbackHandler() {
            @Override
            public void transcationFinished(boolean result) {
                // The payment result is only printed and is not passed on to Lua.
                System.out.println("transcationFinished result = " + result);
            }

        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		YeahSDK.onDestroy();
		SpeechHelper.Instance.destroy();
	}

	@Override
	protected void onResume() {
		// Portrait is reasserted before super.onResume in case the orientation was changed while
		// the activity was paused.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 2000 is the same value Platform.getDeviceId uses when it asks for phone-state
		// access.
		switch (requestCode) {
		case REQUEST_PERMISSION_GET_DEVICE_ID:
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i] == Manifest.permission.READ_PHONE_STATE) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					}
				}
			}
			break;
		// Camera permission results go to PhotoHelper, which made that request.
		case PhotoHelper.REQUEST_TAKE_PHOTO_PERMISSION:
			PhotoHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK receives every activity result, including those of its own login, share and
		// payment screens.
		super.onActivityResult(requestCode, resultCode, data);

		/**
		 * SDK 回调数据
		 */
		YeahSDK.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * These are Lua function ids from Cocos2dxLuaJavaBridge, and 0 means none has been registered
	 * yet.
	 */
	private static int loginCallback = 0;
	private static int userCallback = 0;

	/**
	 * This field stays null until onCreate runs.
	 */
	private static AppActivity context = null;
	public static void showLoginMenu(final int loginHandler) {
		AppActivity.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				UserAgency.getInstance().showUserCenterDialog();
				
				// The id is stored on the UI thread, while userLoginSucceed reads it on the GL
				// thread.
				loginCallback = loginHandler;
			}
		});
	}
	public static void showUserMenu(final int userHandler){
		AppActivity.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				UserAgency.getInstance().showUserDetailDialog();
				
				userCallback = userHandler;
			}
		});
	}
	/**
	 * All order details pass straight through to the SDK's pay center, and price is an int.
	 */
	public static void UsePayCenter(final String userName, final String serverId, final String roleName, final String roleId,
									final String productName, final String productId, final String attach, final int price) {

		AppActivity.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {


				// The pay center dialog opens whatever useOrNot reports.
				PayAgency.getInstance().shouldUsePayCenter(new ShouldUsePayCenterCallbackHandler() {
					@Override
					public void callback(boolean useOrNot) {
						PayAgency.getInstance().showPayCenterDialog(userName, serverId, roleName, roleId,
							 productName, productId, attach, price);
					}
				});


			}
		});


	}
	public static void setServiceDes(final String qq) {
		AppActivity.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The SDK call runs on the UI thread, like the other SDK calls in this class.
				YeahSDK.setServiceDes(qq);
			}
		});
	}
}
