/*
 * Holds, in static fields, the game's app settings and the credentials of the WeChat, Weibo and QQ
 * platforms, and hands them to the rest of the package through protected getters. setAppInfo must
 * run first, because setWeiboInfo, setQqInfo, the lazy API getters and toast logging all use the
 * Activity it stores. Platform API objects are built on first request by synchronized getters and
 * then cached for the life of the process. The host Activity forwards its results to
 * onActivityResult, which routes Weibo and QQ callbacks, and calls onDestroy to unregister the
 * share receiver and release the QQ instance.
 */
package com.belberio.yeahsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.HashSet;

public class YeahSDK {
	public static final String YEAH_TAG = "YeahSDK";

	private static Activity _activity; // 当前页面
    private static String _appId;
	private static String _appSecret;
	private static String _platform;
	private static String _channel;
	/**
	 * Ends with "/" once set, and stays null until setAppInfo receives a non-blank gateway.
	 */
	private static String _gateway;
	
	/**
	 * Returned as it stands by getSDKVersion.
	 */
	private static String SDK_VERSION = "9";

	/**
	 * 游戏更新网关管理
	 */
    public static String GATEWAY_CN_CENTER = "http://gateway.example/"; // 国内中心

	/**
	 * 渠道标签
	 */
	public static String THIRD_PARTY_WECHAT = "wechat";
    public static String THIRD_PARTY_WEIBO = "weibo";

    public static String THIRD_PARTY_ALIPAY = "alipay";
    public static String THIRD_PARTY_UNIONPAY = "unionpay";

    public static String THIRD_PARTY_TENPAY= "tenpay";

    public static String THIRD_PARTY_YEEPAY = "yeepay";
    public static String THIRD_PARTY_YEEPAY_CARD = "yeepay_card";

    public static String THIRD_PARTY_YCOIN = "yb";

	/**
	 * 支付包标识
	 */
	public static String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
	public static String WECHAT_PACKAGE = "com.tencent.mm";

	// ----------------------------------------- 第三方 start -----------------------------------------

	/**
	 * 微信
	 */
    private static String _wechatAppId;
	private static String _wechatAppSecret;
	private static IWXAPI _wechatAPI;

	/**
	 * 微博
	 */
	private static String _weiboAppId; 
	private static String _weiboAppSecret;
	private static SsoHandler _weiboAPI;
	private static IWeiboShareAPI _weiboShareAPI;
	
	/**
	 * QQ
	 */
	private static String _qqAppId;
	private static String _qqAppSecret;
	/**
	 * Public so other classes can use it directly; it is created by setQqInfo and released in
	 * onDestroy.
	 */
	public static Tencent mTencent = null;
	
	private static boolean _loginWechatVisible = false;
	private static boolean _loginWeiboVisible = false;
	
    public static String WEIBO_REDIRECT_URI = "https://api.weibo.com2/oauth2/default.html";
	protected static int WEIBO_REQUEST_CODE = 32973;
	public static String WEIBO_SCOPE = 
		  "email,direct_messages_read,direct_messages_write,"
	        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
	        + "follow_app_official_microblog," + "invitation_write";
	
	/**
	 * Created and registered by setWeiboInfo, and unregistered in onDestroy.
	 */
	private static WBShareMessageReceiver _shareMessageReceiver = null;
	
	// QQ信息
	private static String _qqInstallChannel = "examplestudio";
	
	public static Boolean ywDisplay = false;
	
    public static String serviceDes = "";
	// ----------------------------------------- 第三方 end -----------------------------------------

	/**
	 * SDK初始化
	 * 
	 * @param activity
	 * @param appId 我方的游戏ID
	 * @param appSecret
	 * @param platform
	 * @param channel
	 * @param gateway
	 */
    public static void setAppInfo(Activity activity, String appId, String appSecret, String platform, String channel, String gateway) {
		_activity = activity; // 记录Activity
		_appId = appId;
		_appSecret = appSecret;
		_platform = platform;
		_channel = channel;
		
		// Because of trim(), a null gateway throws NullPointerException here, after the other
		// fields have already been stored.
		String tmpGateway = gateway.trim();
		// A blank gateway leaves _gateway unchanged, so it keeps any earlier value or stays null.
		// For example, " abc " trims to "abc" and is stored as "abc/", while "abc/" is stored as
		// it is.
		if (!tmpGateway.isEmpty()) { // 确保网关以"/"结尾
			if (tmpGateway.endsWith("/")) {
				_gateway = tmpGateway;
			} else {
				_gateway = tmpGateway + "/";
			}
		}
	}
	public static void setAppInfo(Activity activity, String appId, String appSecret, String platform, String channel) {
        // The gateway defaults to GATEWAY_CN_CENTER.
        setAppInfo(activity, appId, appSecret, platform, channel, GATEWAY_CN_CENTER);
	}

    public static void setWechatInfo(String appId, String appSecret, boolean loginVisible) {
		_wechatAppId = appId;
		_wechatAppSecret = appSecret;
		
		// Read back through isLoginWechatVisible.
		_loginWechatVisible = loginVisible;
	}
	
	public static void setWeiboInfo(String appId, String appSecret, boolean loginVisible) {
		_weiboAppId = appId;
		_weiboAppSecret = appSecret;
		
		_loginWeiboVisible = loginVisible;
		
		_shareMessageReceiver = new WBShareMessageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("extend_third_share_result");
    	// Registers on the stored Activity, so setAppInfo must run first. onDestroy unregisters
    	// the receiver held in _shareMessageReceiver.
    	getActivity().registerReceiver(_shareMessageReceiver, intentFilter);
	}
	
	/**
	 * 设置QQ信息
	 * 
	 * @param appId
	 * @param appSecret
	 */
	public static void setQqInfo(String appId, String appSecret) {
		_qqAppId = appId;
		_qqAppSecret = appSecret;
		
		// Uses the stored Activity, so setAppInfo must already have run.
		mTencent = Tencent.createInstance(appId, getActivity());
	}
	
	public static String getQqAppId() {
		return _qqAppId;
	}
	
	private static String _deviceId;

	public static void setDeviceId(String input) {
        _deviceId = input;
	}
	
	// 针对不同渠道生成的包，携带支持支付方式
	public static void setSupportPay(final HashSet payList) {
		// The raw set is passed straight to the WebServices singleton; this class keeps no
		// reference to it.
		WebServices.getInstance().setSupportPay(payList);
	}
	public static void setSupportShare(final HashSet shareList) {
        WebServices.getInstance().setSupportShare(shareList);
    }
	
    public static String getSDKVersion() {
        return SDK_VERSION;
    }

	protected static Activity getActivity() {
		return _activity;
	}
    protected static String getAppId() {
		return _appId;
	}
	protected static String getAppSecret() {
		return _appSecret;
	}
	protected static String getPlatform() {
		return _platform;
	}
	protected static String getChannel() {
		return _channel;
	}
	protected static String getGateway() {
		return _gateway;
	}
	protected static String getDeviceId() {
        // Computed from the stored Activity on first use and then cached. A value given to
        // setDeviceId earlier skips the computation, and one given later replaces the cached
        // value.
        if (_deviceId == null) {
        	_deviceId = Utils.getDeviceId(_activity);
        }
        return _deviceId;
	}
	
	protected static String getWechatAppId() {
		return _wechatAppId;
	}
	protected static String getWechatAppSecret() {
		return _wechatAppSecret;
	}
	
	protected static String getWeiboAppId() {
		return _weiboAppId;
	}
	protected static String getWeiboAppSecret() {
		return _weiboAppSecret;
	}
    protected synchronized static IWXAPI getWechatAPI() {
		// Without setWechatInfo the caller gets null and the user sees a toast, so every caller
		// has to handle null.
		if (null == _wechatAppId) {
            Toast.makeText(_activity, "请初始化微信SDK", Toast.LENGTH_SHORT).show();
			return null;
		}
		// Created and registered once. Later calls return the same instance even if setWechatInfo
		// changes the app id afterwards.
		if (null == _wechatAPI) {
			_wechatAPI = WXAPIFactory.createWXAPI(_activity, _wechatAppId);
			_wechatAPI.registerApp(_wechatAppId);
        }
		return _wechatAPI;
	}
    protected synchronized static SsoHandler getWeiboAPI() {
		if (null == _weiboAppId) {
			Toast.makeText(_activity, "请初始化微博SDK", Toast.LENGTH_SHORT).show();
			return null;
		}
		// Built once with WEIBO_REDIRECT_URI; onActivityResult can forward Weibo results only
		// after this has run.
		if (null == _weiboAPI) {
			AuthInfo authInfo = new AuthInfo(_activity, _weiboAppId, WEIBO_REDIRECT_URI, "");
			_weiboAPI = new SsoHandler(_activity, authInfo);
		}
		return _weiboAPI;
    }
    protected synchronized static IWeiboShareAPI getWeiboShareAPI() {
		if (null == _weiboAppId) {
			Toast.makeText(_activity, "请初始化微博SDK", Toast.LENGTH_SHORT).show();
			return null;
		}
		// Built and registered on the first call, then reused. YeahWBShareActivity depends on it
		// to handle Weibo share responses.
		if (null == _weiboShareAPI) {
			_weiboShareAPI = WeiboShareSDK.createWeiboAPI(_activity, _weiboAppId); 
			_weiboShareAPI.registerApp(); 
        }
        return _weiboShareAPI;
    }

	public static boolean handleIntent(Intent intent) {
        // Always reports the intent as not handled.
        return false;
	}
	
	// ---------------------------------------------------------------------------------------
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Weibo branch is taken only when the SSO handler already exists. A matching request
        // code with a null handler falls through to the QQ checks, which compare against other
        // codes, so the result is dropped.
        if (_weiboAPI != null && requestCode == WEIBO_REQUEST_CODE) {
            _weiboAPI.authorizeCallBack(requestCode, resultCode, data);
        }
        else if(requestCode == 10103) // QQ分享
        {
            // QQ results go to whichever listener the WebServices singleton currently holds for
            // the matching share target.
            Tencent.onActivityResultData(requestCode, resultCode, data, WebServices.getInstance().getQqShareListener());
        }else if (requestCode == 10104){ // QQ空间分享
        	Tencent.onActivityResultData(requestCode, resultCode, data, WebServices.getInstance().getQqZoneShareListener());
        	
        }
	}
	
	// ---------------------------------------------------------------------------------------
	public static void onDestroy() {
        if (_shareMessageReceiver != null) {
			// A failure to unregister, such as when the receiver was never registered on this
			// Activity, is logged rather than thrown, so the QQ release below still runs.
			try {
	        	getActivity().unregisterReceiver(_shareMessageReceiver);
			} catch (Exception e) {
				YeahSDK.Log("onDestroy_shareMessageReceiver:"
						+ e.getMessage(), false);
			}
        }
    	
    	if (mTencent != null) {
    		mTencent.releaseResource();
		}
	}

	protected static boolean isLoginWechatVisible() {
		return _loginWechatVisible;
	}
	protected static boolean isLoginWeiboVisible() {
		return _loginWeiboVisible;
	}

	// ---------------------------------------------------------------------------------------
	public static SharePlatformType getSharePlatformType(String shareType) {
		for (SharePlatformType sharePlatform : SharePlatformType.values()) {
			// Scans the enum in declaration order and returns the first type whose name equals
			// shareType. A null shareType throws NullPointerException, and no match gives
			// PlatformTypeNull rather than null.
			if (shareType.equals(sharePlatform.getTypeName())) {
				return sharePlatform;
			}
		}
		return SharePlatformType.PlatformTypeNull;
	}
	
	public static ShareImgType getShareImgType(String imgType) {
		for (ShareImgType shareType : ShareImgType.values()) {
			// Same lookup as getSharePlatformType, falling back to ShareImgType_Null.
			if (imgType.equals(shareType.getTypeName())) {
				return shareType;
			}
		}
		return ShareImgType.ShareImgType_Null;
	}
	
	public static void Log(String str, boolean alert) {
        // When alert is true a short toast is shown on the stored Activity; when it is false an
        // info line is written to logcat under YEAH_TAG.
        if (alert) {
        	Toast.makeText(YeahSDK.getActivity(), str, Toast.LENGTH_SHORT).show();
        }
        else {
            Log.i(YEAH_TAG, str);
        }
	}
	
	public static void setYWDisplayValue(Boolean input)
	{
		ywDisplay = input; 
	}

	public static Boolean getYWDisplayValue()
	{
		return ywDisplay;
	}

	public static void setServiceDes(String input)
	{
		serviceDes = input;
	}
}
