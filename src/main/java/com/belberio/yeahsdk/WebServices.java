/*
 * Connects the SDK to its account and payment backend and to WeChat, Weibo, QQ and Alipay through
 * one lazily created singleton that also holds the logged-in user's state. Backend calls pass
 * through checkAccessTokenAndRequestUrl, which gets or renews a gateway token and then hands the
 * request to requestUrl, an AsyncTask that delivers a JSONObject or null on the main thread.
 * Operations build parameters with makeParams, check replies with checkError, update the shared
 * login fields and persist accounts through Utils. WeChat login and payment finish in onResp, so
 * wechatLogin parks its guest info and handler in fields that onResp later consumes.
 */
package com.belberio.yeahsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.belberio.yeahsdk.handler.CheckAuthRealNameInfoCallbackHandler;
import com.belberio.yeahsdk.handler.CheckBindingCallbackHandler;
import com.belberio.yeahsdk.handler.CheckPaymentCallbackHandler;
import com.belberio.yeahsdk.handler.CheckThirdPartyBindingCallbackHandler;
import com.belberio.yeahsdk.handler.CheckUserNameCallbackHandler;
import com.belberio.yeahsdk.handler.CommonCallbackHandler;
import com.belberio.yeahsdk.handler.GetPrepaidCardsCallbackHandler;
import com.belberio.yeahsdk.handler.GetYCoinCallbackHandler;
import com.belberio.yeahsdk.handler.LoginCallbackHandler;
import com.belberio.yeahsdk.handler.MakeOrderCallbackHandler;
import com.belberio.yeahsdk.handler.NormalCallbackHandler;
import com.belberio.yeahsdk.handler.ReadAgreementCallbackHandler;
import com.belberio.yeahsdk.handler.RefreshAccessTokenCallbackHandler;
import com.belberio.yeahsdk.handler.ShouldUsePayCenterCallbackHandler;
import com.belberio.yeahsdk.handler.SubmitAuthRealNameInfoCallbackHandler;
import com.belberio.yeahsdk.handler.WebCallbackHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebServices implements IWXAPIEventHandler {
	/**
	 * Connect and read timeouts are in milliseconds, so each network phase may wait up to five
	 * seconds before the request fails and the handler receives null.
	 */
	private static int CONNECTION_TIMEOUT = 5000;
	private static int READ_TIMEOUT = 5000;
	/**
	 * Chunk size for copying the response body into memory; it limits only each read, not the
	 * total size of the response.
	 */
	private static int DATA_BUFFER_SIZE = 1024;

	/**
	 * Created lazily by getInstance; every caller shares this one object and therefore the same
	 * login state.
	 */
	private static WebServices _instance = null;

	/**
	 * Verification purposes; sendVerificationCode sends whatever type string it is given as the
	 * verify_type parameter.
	 */
	public static String CODE_TYPE_REGISTER = "register";
	public static String CODE_TYPE_LOGIN = "login";
	public static String CODE_TYPE_BIND_ACCOUNT = "bind_account";
	public static String CODE_TYPE_UNBIND_ACCOUNT = "unbind_account";
	public static String CODE_TYPE_RESET_PASSWORD = "forgotpassword";

	/**
	 * Codes that checkUserName hands to its handler: it passes the server's error_code straight
	 * through and falls back to USERNAME_INVALID when the request produced no JSON.
	 */
	public static int USERNAME_VALID = 200;
	public static int USERNAME_EXISTED = 170;
	public static int USERNAME_INVALID = 172;

	/**
	 * Gateway token appended to every checkAccessTokenAndRequestUrl call; its expiry is in epoch
	 * seconds, and the initial 0 means the first request always fetches a token.
	 */
	private String _accessToken;
	private long _accessTokenExpiresTime = 0;

	private boolean _isGuest;
	/**
	 * Set to the server's is_guest value on account, guest and registration logins, to 2 for
	 * WeChat, 3 for Weibo and 1 for other third parties in thirdPartyLogin, and reset to 0 by
	 * logout.
	 */
	private int _loginType;
	private int _loginUserId;
	private String _loginUserName;
	private String _loginAccount;

	/**
	 * Kept in memory so changePassword can require a known password and bindAccount can send a
	 * guest's current password; after guest and third-party logins it holds the username.
	 */
	private String _loginPassword;
	private String _loginSessionId;

	/**
	 * Pending state for a WeChat authorization that finishes in onResp after the user returns from
	 * the WeChat app; set in wechatLogin and cleared once that login succeeds or fails.
	 */
	private HashMap<String, String> _wechatBindingGuest;
	private LoginCallbackHandler _wechatCallbackHandler;
	/**
	 * WeChat token expiry is held in epoch seconds, already reduced by a five-minute margin, in an
	 * int.
	 */
	private String _wechatAccessToken;
	private int _wechatAccessTokenExpiresTime;
	private String _wechatRefreshToken;
	private String _wechatOpenId;

	/**
	 * Weibo token whose expiry is in milliseconds; restored from storage in the constructor and
	 * replaced by each new authorization.
	 */
	private Oauth2AccessToken _weiboOAuthData;

	// 存储充值卡信息
	private JSONObject _cardsInfo = null;
	// 存储所支持的支付方式
	private HashSet _payList = null;
	// 存储所支持的分享方式
	private HashSet _shareList = null;

	/**
	 * Restores persisted WeChat and Weibo authorizations so that a later wechatLogin or weiboLogin
	 * can skip the interactive authorization step.
	 */
	private WebServices() {
		HashMap<String, Object> wechatOAuth = Utils.readOAuthLoginData(YeahSDK.THIRD_PARTY_WECHAT);
		if (wechatOAuth != null) {
			_wechatOpenId = (String) wechatOAuth.get("openId");
			_wechatRefreshToken = (String) wechatOAuth.get("refreshToken");
			_wechatAccessToken = (String) wechatOAuth.get("accessToken");
			// The stored value is unboxed as an Integer, so it must have been saved as an int,
			// which wechatAccessToken and wechatRefreshToken do.
			_wechatAccessTokenExpiresTime = (Integer) wechatOAuth.get("expiredTime");
		}
		HashMap<String, Object> weiboOAuth = Utils.readOAuthLoginData(YeahSDK.THIRD_PARTY_WEIBO);
		if (weiboOAuth != null) {
			_weiboOAuthData = new Oauth2AccessToken();
			_weiboOAuthData.setUid((String) weiboOAuth.get("openId"));
			_weiboOAuthData.setToken((String) weiboOAuth.get("accessToken"));
			_weiboOAuthData.setRefreshToken((String) weiboOAuth.get("refreshToken"));
			// Storage keeps seconds while Oauth2AccessToken expects milliseconds; for example a
			// stored 5000 becomes 5000000.
			_weiboOAuthData.setExpiresTime(((Number) weiboOAuth.get("expiredTime")).longValue() * 1000);
		}
	}
	// qq空间分享的回调接口
	private IUiListener _qqZoneShareListener = new IUiListener() {
		// Cancel and error both report failure to the share agency callback and success is
		// reported only from onComplete; each outcome is also shown in a long toast.
		@Override
		public void onCancel() {
			ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeQqZone.getTypeName(), false, "onCancel");
			Toast.makeText(YeahSDK.getActivity(), "qqZone onCancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onComplete(Object response) {
			ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeQqZone.getTypeName(), true, "OK");
			Toast.makeText(YeahSDK.getActivity(), "qqZone onComplete: " + response.toString(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(UiError e) {
			ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeQqZone.getTypeName(), false, "errorMsg: " + e.errorMessage + "|errorDetail:" + e.errorDetail);
			Toast.makeText(YeahSDK.getActivity(), "qqZone errorMsg: " + e.errorMessage + "|errorDetail:" + e.errorDetail, Toast.LENGTH_LONG).show();
		}
	};

	// qq分享的回调接口
	private IUiListener _qqShareListener = new IUiListener() {
		// Same reporting as the QQ-zone listener, but tagged with the QQ friend platform name.
		@Override
		public void onCancel() {
			ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeQqFriend.getTypeName(), false, "onCancel");
			Toast.makeText(YeahSDK.getActivity(), "onCancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(UiError error) {
			ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeQqFriend.getTypeName(), false, "errorMsg: " + error.errorMessage + "|errorDetail:" + error.errorDetail);
			Toast.makeText(YeahSDK.getActivity(), "errorMsg: " + error.errorMessage + "|errorDetail:" + error.errorDetail, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onComplete(Object response) {
			ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeQqFriend.getTypeName(), true, "OK");
			Toast.makeText(YeahSDK.getActivity(), "onComplete: " + response.toString(), Toast.LENGTH_LONG).show();
		}

	};

	public IUiListener getQqZoneShareListener() {
		return _qqZoneShareListener;
	}

	public IUiListener getQqShareListener() {
		return _qqShareListener;
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances; the first call also
	 * does the storage reads in the constructor.
	 */
	public static synchronized WebServices getInstance() {
		if (_instance == null) {
			_instance = new WebServices();
		}
		return _instance;
	}

	/**
	 * Returns true when the reply is unusable and shows a toast in that case: null, or a reply
	 * missing any of response, error_code or error_msg, shows the network error, and an error_code
	 * other than "200" shows the server's own error_msg. Only all three keys present with
	 * error_code exactly "200" yields false with no toast.
	 */
	private boolean checkError(JSONObject result) {
		boolean hasError = true;

		if (result == null) {
			Toast.makeText(YeahSDK.getActivity(), Utils.getResString("network_error"), Toast.LENGTH_SHORT).show();
		} else {
			if (result.has("response") && result.has("error_code") && result.has("error_msg")) {
				if (!result.optString("error_code").equals("200")) {
					Toast.makeText(YeahSDK.getActivity(), result.optString("error_msg"), Toast.LENGTH_SHORT).show();
				} else {
					hasError = false;
				}
			} else {
				Toast.makeText(YeahSDK.getActivity(), Utils.getResString("network_error"), Toast.LENGTH_SHORT).show();
			}
		}

		return hasError;
	}

	/**
	 * Runs one HTTP request on an AsyncTask and hands the handler a JSONObject, or null on any
	 * failure; the handler runs on the main thread in onPostExecute. A non-cancelable progress
	 * dialog covers the screen for the whole request.
	 */
	private void requestUrl(final String url, final String params, final String method, final WebCallbackHandler handler) {
		(new AsyncTask<Void, Integer, String>() {
			private ProgressDialog progressDialog;
			private HttpURLConnection connection;

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					String fullUrl = url;

					// GET carries params in the query string, joined with & when the URL already
					// has a query, as the access_token URLs from checkAccessTokenAndRequestUrl do;
					// for example "a?access_token=t" with "x=1" becomes "a?access_token=t&x=1".
					if (method.equals("GET") && params != null) {
						fullUrl += (url.contains("?") ? "&" : "?") + params;
					}

					URL urlObj = new URL(fullUrl);
					connection = (HttpURLConnection) urlObj.openConnection();
					connection.setConnectTimeout(CONNECTION_TIMEOUT);
					connection.setReadTimeout(READ_TIMEOUT);
					connection.setRequestMethod(method);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					connection.connect();

					// POST sends the already-encoded params as the raw body, converted to bytes
					// with the platform default charset.
					if (method.equals("POST") && params != null) {
						connection.getOutputStream().write(params.getBytes());
						connection.getOutputStream().flush();
					}

					// For status codes of 400 and above getInputStream throws, which lands in the
					// catch block and returns null; any other non-200 status also ends in null.
					InputStream inputStream = connection.getInputStream();

					if (connection.getResponseCode() == 200) {
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						byte[] bytes = new byte[DATA_BUFFER_SIZE];

						while (true) {
							int len = inputStream.read(bytes);

							if (len == -1)
								break;

							outputStream.write(bytes, 0, len);
						}

						// The body is decoded with the platform default charset.
						String s = new String(outputStream.toByteArray());

						outputStream.close();
						inputStream.close();

						return s;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Disconnect runs whether the read succeeded or threw.
					if (connection != null) {
						connection.disconnect();
					}
				}

				return null;
			}

			@Override
			protected void onCancelled() {
				if (connection != null) {
					connection.disconnect();
				}
			}

			@Override
			protected void onPreExecute() {
				// Shown before the background work starts; the last argument makes it
				// non-cancelable, so the user waits until onPostExecute dismisses it.
				progressDialog = ProgressDialog.show(YeahSDK.getActivity(), "", YeahSDK.getActivity().getString(Utils.getResString("network_waiting")), true, false);
			}

			@Override
			protected void onPostExecute(String result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (result == null) {
					handler.callback(null);
				} else {
					try {
						// Only a top-level JSON object is accepted; an array, a bare string or
						// malformed text all reach the handler as null.
						JSONTokener jsonTokener = new JSONTokener(result);
						Object obj = jsonTokener.nextValue();
						if (obj instanceof JSONObject) {
							handler.callback((JSONObject) obj);
						} else {
							handler.callback(null);
						}
					} catch (JSONException e) {
						handler.callback(null);
					}
				}
			}
		}).execute();
	}

	/**
	 * Joins alternating key and value arguments into a form string, URL-encoding only the values
	 * in UTF-8; for example ("a","1 2","b","x") gives "a=1+2&b=x". A null value or an odd argument
	 * count throws inside the loop, which is caught, and the pairs built before that point are
	 * returned.
	 */
	private String makeParams(String... commands) {
		StringBuilder builder = new StringBuilder();

		try {
			for (int i = 0; i < commands.length; i += 2) {
				if (i != 0) {
					builder.append("&");
				}
				builder.append(commands[i]).append("=").append(URLEncoder.encode(commands[i + 1], "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	// 刷新access_token
	private void refreshAccessToken(final RefreshAccessTokenCallbackHandler handler) {
		// Fetches a new gateway token signed with the app secret. The handler is called only on
		// success; on failure checkError shows a toast and the request waiting on the token is
		// never sent.
		String sdkVersion = YeahSDK.getSDKVersion();
		String platform = YeahSDK.getPlatform();
		String channel = YeahSDK.getChannel();
		String appId = YeahSDK.getAppId();
		String appSecret = YeahSDK.getAppSecret();
		String deviceId = YeahSDK.getDeviceId();
		String appVersion = Utils.getAppVersion(YeahSDK.getActivity());
		String OSInfo = Utils.getOSInfo();
		// Epoch seconds as a string; the same value goes into both the signature and the params.
		String time = String.valueOf((System.currentTimeMillis() / 1000));
		// The signed string lists the parameters in alphabetical key order with the app secret
		// appended last, and its MD5 is sent as sign.
		String signStr = "app_id=" + appId + "&app_version=" + appVersion + "&chg=" + channel + "&os=" + OSInfo + "&phone_id=" + deviceId + "&platform=" + platform + "&sdk_version=" + sdkVersion + "&time=" + time + "&" + appSecret;

		String params = makeParams("app_id", appId, "platform", platform, "chg", channel, "phone_id", deviceId, "sdk_version", sdkVersion, "app_version", appVersion, "os", OSInfo, "time", time, "sign", Utils.calcMD5(signStr));

		requestUrl(YeahSDK.getGateway() + "api/sdk/token.html", params, "POST", new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					handler.succeed(response.optString("access_token"), response.optInt("expires_in"));
				}
			}
		});
	}

	// 默认以POST方式访问
	protected void checkAccessTokenAndRequestUrl(final String url, final String params, final WebCallbackHandler handler) {
		// Uses POST when the caller gives no method.
		checkAccessTokenAndRequestUrl(url, params, "POST", handler);
	}

	// 检测token是否可用，否则刷新，最后正式访问url
	protected void checkAccessTokenAndRequestUrl(final String url, final String params, final String HttpMethod, final WebCallbackHandler handler) {
		// Sends a gateway request with a valid token, using the cached one while unexpired and
		// fetching a new one first otherwise. The url must carry no query, since access_token is
		// appended after a "?". curTime is taken before any request, so a new expiry is measured
		// from call time.
		final long curTime = System.currentTimeMillis() / 1000;
		final String fullUrl = YeahSDK.getGateway() + url + "?access_token=";

		if (_accessToken != null && curTime <= _accessTokenExpiresTime) {
			requestUrl(fullUrl + _accessToken, params, HttpMethod, new WebCallbackHandler() {
				@Override
				public void callback(JSONObject result) {
					// A 408 error code on a cached token triggers one refresh and one retry; the
					// retry's reply goes straight to the caller, so a second 408 is not retried.
					if (result != null && result.optString("error_code").equals("408")) {
						refreshAccessToken(new RefreshAccessTokenCallbackHandler() {
							@Override
							public void succeed(final String accessToken, final int expiresIn) {
								_accessToken = accessToken;
								// Expiry is pulled in by five minutes; for example curTime 1000
								// with expires_in 7200 keeps the token in use until 7900.
								_accessTokenExpiresTime = curTime + expiresIn - 60 * 5;
								requestUrl(fullUrl + _accessToken, params, HttpMethod, handler);
							}
						});
					} else {
						handler.callback(result);
					}
				}
			});
		} else {
			refreshAccessToken(new RefreshAccessTokenCallbackHandler() {
				@Override
				public void succeed(final String accessToken, final int expiresIn) {
					_accessToken = accessToken;
					_accessTokenExpiresTime = curTime + expiresIn - 60 * 5;
					requestUrl(fullUrl + _accessToken, params, HttpMethod, handler);
				}
			});
		}
	}

	// 登出
	protected void logout() {
		// Clears only the account login fields; the gateway token, saved profiles and any stored
		// WeChat or Weibo authorization are kept.
		_isGuest = false;
		_loginType = 0;
		_loginUserId = 0;
		_loginUserName = null;
		_loginPassword = null;
		_loginAccount = null;
		_loginSessionId = null;
	}

	/**
	 * Forgets one third party's authorization in memory and in storage, then logs out; any other
	 * thirdParty value only logs out.
	 */
	protected void oauthLogout(String thirdParty) {
		if (thirdParty.equals(YeahSDK.THIRD_PARTY_WECHAT)) {
			_wechatAccessTokenExpiresTime = 0;
			_wechatAccessToken = null;
			_wechatRefreshToken = null;
			_wechatOpenId = null;
			_wechatBindingGuest = null;
			_wechatCallbackHandler = null;
			Utils.deleteOAuthLoginData(YeahSDK.THIRD_PARTY_WECHAT);
		} else if (thirdParty.equals(YeahSDK.THIRD_PARTY_WEIBO)) {
			_weiboOAuthData = null;
			Utils.deleteOAuthLoginData(YeahSDK.THIRD_PARTY_WEIBO);
		}

		logout();
	}

	// 用户名密码登录
	protected void loginByAccount(final String account, final String password, final LoginCallbackHandler handler) {

		// On success fills the login fields from the reply, keeping the typed account and
		// password, then starts a profile lookup.
		String params = makeParams("username", account, "password", password);

		checkAccessTokenAndRequestUrl("api/sdk/login", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (checkError(result)) {
					handler.failed(false);
				} else {
					JSONObject response = result.optJSONObject("response");
					_loginAccount = account;
					_loginPassword = password;
					_loginUserId = response.optInt("uid");
					_loginUserName = response.optString("username");
					_loginSessionId = response.optString("session_id");
					_loginType = response.optInt("is_guest");
					_isGuest = _loginType == 1 ? true : false;

					// 登录成功时，如果绑定的用户名等有邮箱等则保留
					checkUserInfo(new CheckBindingCallbackHandler() {
						@Override
						public void succeed(String userName, String phone, String email) {
							// Runs later than the handler call below; each non-empty username,
							// email or phone is saved with the password so any of them can be used
							// for a later login.
							if (userName != null && !userName.equals("")) {
								Utils.saveProfile(userName, _loginPassword, _loginUserId);
							}
							if (email != null && !email.equals("")) {
								Utils.saveProfile(email, _loginPassword, _loginUserId);
							}
							if (phone != null && !phone.equals("")) {
								Utils.saveProfile(phone, _loginPassword, _loginUserId);
							}
						}
					});

					// Called right away, without waiting for the profile lookup started above.
					handler.succeed(_loginUserId, _loginUserName, _loginSessionId, _loginType);
				}
			}
		});
	}

	// 游客登录
	protected void guestLogin(final LoginCallbackHandler handler) {
		// Asks the server to create a guest account; the reply's username is stored as both
		// account and password and persisted as the guest record.
		checkAccessTokenAndRequestUrl("api/sdk/fast_register", null, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (checkError(result)) {
					handler.failed(false);
				} else {
					JSONObject response = result.optJSONObject("response");
					_loginAccount = response.optString("username");
					_loginPassword = response.optString("username");
					_loginUserId = response.optInt("uid");
					_loginUserName = response.optString("username");
					_loginSessionId = response.optString("session_id");
					_loginType = response.optInt("is_guest");
					_isGuest = _loginType == 1 ? true : false;

					Utils.saveGuest(_loginAccount, _loginPassword, _loginUserId);

					handler.succeed(_loginUserId, _loginUserName, _loginSessionId, _loginType);
				}
			}
		});
	}

	// 获取验证码
	protected void sendVerificationCode(final String account, final String type, final CommonCallbackHandler handler) {
		// The handler runs only on success; failures only show the checkError toast.
		String params = makeParams("account", account, "verify_type", type);

		checkAccessTokenAndRequestUrl("api/sdk/verification_code", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					handler.succeed();
				}
			}
		});
	}

	// 检测用户名是否可用
	protected void checkUserName(final String userName, final CheckUserNameCallbackHandler handler) {
		// The user name goes into the URL path without encoding. The handler always runs, with the
		// server's error_code or with USERNAME_INVALID when the request produced no JSON.
		checkAccessTokenAndRequestUrl("api/sdk/check_username/" + userName, null, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				handler.succeed(result != null ? result.optInt("error_code") : WebServices.USERNAME_INVALID);
			}
		});
	}

	// 用户名注册
	protected void regByUserName(final String userName, final String password, final LoginCallbackHandler handler) {
		// Registers with a user name and password, logs the new account in and saves the returned
		// user name with the password as a profile.
		String params = makeParams("username", userName, "password", password);

		checkAccessTokenAndRequestUrl("api/sdk/register", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (checkError(result)) {
					handler.failed(false);
				} else {
					JSONObject response = result.optJSONObject("response");
					_loginAccount = response.optString("username");
					_loginPassword = password;
					_loginUserId = response.optInt("uid");
					_loginUserName = response.optString("username");
					_loginSessionId = response.optString("session_id");
					_loginType = response.optInt("is_guest");
					_isGuest = _loginType == 1 ? true : false;

					Utils.saveProfile(_loginAccount, _loginPassword, _loginUserId);

					handler.succeed(_loginUserId, _loginUserName, _loginSessionId, _loginType);

				}
			}
		});
	}

	// 手机或邮箱注册
	protected void regByPhoneOrMail(final String phoneOrMail, final String password, final String verificationCode, final LoginCallbackHandler handler) {
		// Works like regByUserName but with a phone or mail plus verification code; the account is
		// stored as the supplied phone or mail rather than the returned user name.
		String params = makeParams("account", phoneOrMail, "password", password, "verification_code", verificationCode);

		checkAccessTokenAndRequestUrl("api/sdk/verification_register", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (checkError(result)) {
					handler.failed(false);
				} else {
					JSONObject response = result.optJSONObject("response");
					_loginAccount = phoneOrMail;
					_loginPassword = password;
					_loginUserId = response.optInt("uid");
					_loginUserName = response.optString("username");
					_loginSessionId = response.optString("session_id");
					_loginType = response.optInt("is_guest");
					_isGuest = _loginType == 1 ? true : false;

					Utils.saveProfile(_loginAccount, _loginPassword, _loginUserId);

					handler.succeed(_loginUserId, _loginUserName, _loginSessionId, _loginType);

				}
			}
		});
	}

	// 修改密码
	protected void changePassword(final String oldPassword, final String newPassword, final CommonCallbackHandler handler) {
		// Does nothing and never calls the handler unless a user name and password are known; on
		// success both the in-memory and the stored password are replaced.
		if (_loginUserName != null && _loginPassword != null) {
			String params = makeParams("username", _loginUserName, "oldpassword", oldPassword, "newpassword", newPassword);

			checkAccessTokenAndRequestUrl("api/sdk/reset_password", params, new WebCallbackHandler() {
				@Override
				public void callback(JSONObject result) {
					if (!checkError(result)) {
						_loginPassword = newPassword;
						Utils.updatePassword(_loginUserId, newPassword);

						handler.succeed();
					}
				}
			});
		}
	}

	// 绑定账号
	protected void bindAccount(final String phoneOrMail, final String password, final String verificationCode, final LoginCallbackHandler handler) {
		// Binds a phone or mail to the current account. A guest sends the stored guest password as
		// password and the chosen one as newpassword, while a regular account sends the supplied
		// password as its own.
		String params;

		if (_isGuest) {
			params = makeParams("account", phoneOrMail, "username", _loginUserName, "password", _loginPassword, "newpassword", password, "verification_code", verificationCode);
		} else {
			params = makeParams("account", phoneOrMail, "username", _loginUserName, "password", password, "verification_code", verificationCode);
		}

		checkAccessTokenAndRequestUrl("api/sdk/bind_account", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (checkError(result)) {
					handler.failed(false);
				} else {
					JSONObject response = result.optJSONObject("response");
					_loginAccount = phoneOrMail;
					_loginUserId = response.optInt("uid");
					_loginUserName = response.optString("username");
					_loginSessionId = response.optString("session_id");
					// Reads the guest flag from before this reply, because a guest's stored
					// password is replaced by the new one only here.
					if (_isGuest) {
						_loginPassword = password;
						Utils.updatePassword(_loginUserId, password);
					}
					_isGuest = response.optInt("is_guest") == 1 ? true : false;
					// A guest that is no longer a guest after binding has its login type moved
					// from 1 to 0; types 2 and 3 set by third-party logins are left alone.
					if (!_isGuest && _loginType == 1) {
						_loginType = 0;
					}

					Utils.saveProfile(_loginAccount, _loginPassword, _loginUserId);

					handler.succeed(_loginUserId, _loginUserName, _loginSessionId, _loginType);
				}
			}
		});
	}

	// 解绑账号
	protected void unbindAccount(final String phoneOrMail, final String verificationCode, final NormalCallbackHandler handler) {
		// On success forgets the locally saved profile for that phone or mail and passes the
		// server message to the handler.
		String params = makeParams("account", phoneOrMail, "verification_code", verificationCode);

		checkAccessTokenAndRequestUrl("api/sdk/unbind_account", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (checkError(result))
					handler.failed("返回信息是空");
				else {
					String error_msg = result.optString("error_msg");
					Utils.deleteProfile(phoneOrMail);
					handler.succeed(error_msg);
				}
			}
		});
	}

	// 查询当前账号绑定信息
	protected void checkBinding(String userName, final CheckBindingCallbackHandler handler) {
		// Looks up binding details for any user name; the handler runs only on success.
		String params = makeParams("username", userName);

		checkAccessTokenAndRequestUrl("api/sdk/user_profile", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");

					// An empty mobile or email becomes null so the handler can test for null to
					// see an unbound field.
					String bindingPhone = response.optString("mobile");
					if (bindingPhone != null && bindingPhone.equals("")) {
						bindingPhone = null;
					}
					String bindingMail = response.optString("email");
					if (bindingMail != null && bindingMail.equals("")) {
						bindingMail = null;
					}
					handler.succeed(response.optString("username"), bindingPhone, bindingMail);
				}
			}
		});
	}

	// 找回密码
	protected void forgotPassword(final String phoneOrMail, final String newPassword, final String verificationCode, final CommonCallbackHandler handler) {
		// Resets a password by verification code; the handler runs only when the reply has a
		// positive uid, and the in-memory password changes only when that uid is the logged-in
		// user.
		String params = makeParams("account", phoneOrMail, "password", newPassword, "verification_code", verificationCode);

		checkAccessTokenAndRequestUrl("api/sdk/forgot_password", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					int userId = response.optInt("uid");
					if (userId > 0) {
						if (_loginUserId == userId) {
							_loginPassword = newPassword;
						}
						Utils.updatePassword(userId, newPassword);
						handler.succeed();
					}
				}
			}
		});
	}

	// 读取协议
	protected void readAgreement(final ReadAgreementCallbackHandler handler) {
		// When getYWDisplayValue is false the request asks for the "license2.0" version; otherwise
		// it sends no parameters.
		String params = null;

		if (!YeahSDK.getYWDisplayValue()) {
			params = makeParams("ver", "license2.0");
		}

		checkAccessTokenAndRequestUrl("api/sdk/license", params, "POST", new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					handler.succeed(response.optString("license"));
				}
			}
		});
	}

	// 查询当前登录账号的信息
	protected void checkUserInfo(final CheckBindingCallbackHandler handler) {
		// Looks up the logged-in user's profile; unlike checkBinding, empty fields are passed on
		// as empty strings, not null. With no user name set, makeParams returns an empty string.
		String params = makeParams("username", _loginUserName);
		checkAccessTokenAndRequestUrl("api/sdk/user_profile", params, new WebCallbackHandler() {

			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					String username = response.optString("username");
					String mobile = response.optString("mobile");
					String email = response.optString("email");
					handler.succeed(username, mobile, email);
				}
			}
		});
	}

	// 第三方账号是否已被绑定
	private void checkThirdPartyBinding(String thirdParty, String thirdPartyUserId, final CheckThirdPartyBindingCallbackHandler handler) {
		// Reports true (already bound) whenever a reply arrived whose error_code is not 200; a
		// null reply reports false, so a network failure is treated as an unbound account.
		String params = makeParams("user_type", thirdParty, "user_id", thirdPartyUserId);

		checkAccessTokenAndRequestUrl("api/sdk/check_connect", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				handler.succeed(!(result == null || result.optInt("error_code") == 200));
			}
		});
	}

	// 第三方登录
	private void thirdPartyLogin(final String thirdParty, String thirdPartyUserId, String thirdPartySessionId, final HashMap<String, String> bindingGuest, final LoginCallbackHandler handler) {
		// Logs in with a third-party id and token, optionally sending a guest account and password
		// so the server can attach the third party to that guest.
		String params;

		if (bindingGuest == null) {
			params = makeParams("user_type", thirdParty, "user_id", thirdPartyUserId, "session_id", thirdPartySessionId);
		} else {
			params = makeParams("user_type", thirdParty, "user_id", thirdPartyUserId, "session_id", thirdPartySessionId, "username", bindingGuest.get("account"), "password", bindingGuest.get("password"));
		}

		checkAccessTokenAndRequestUrl("api/sdk/login_connect", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				// A reply without response fails with sessionExpired false, whatever its error
				// code.
				if (result == null || !result.has("response")) {
					handler.failed(false);
				} else {
					int errorCode = result.optInt("error_code");
					if (errorCode == 200) {

						JSONObject response = result.optJSONObject("response");
						_loginAccount = response.optString("username");
						_loginPassword = response.optString("username");
						_loginUserId = response.optInt("uid");
						_loginUserName = response.optString("username");
						_loginSessionId = response.optString("session_id");
						_isGuest = response.optInt("is_guest") == 1 ? true : false;

						if (thirdParty.equals(YeahSDK.THIRD_PARTY_WECHAT)) {
							_loginType = 2;
						} else if (thirdParty.equals(YeahSDK.THIRD_PARTY_WEIBO)) {
							_loginType = 3;
						} else {
							_loginType = 1;
						}
						
						Utils.updateOAuthLastLogin(thirdParty);

						handler.succeed(_loginUserId, _loginUserName, _loginSessionId, _loginType);
					} else if (errorCode == 197) {
						handler.failed(true);
					} else {
						// 196：第三方授权失效，清除本地保存的授权信息
						if (errorCode == 196) {
							// Wipes the in-memory WeChat or Weibo data and its stored record, so
							// the next wechatLogin or weiboLogin starts a fresh authorization.
							if (thirdParty.equals(YeahSDK.THIRD_PARTY_WECHAT)) {
								_wechatAccessTokenExpiresTime = 0;
								_wechatAccessToken = null;
								_wechatRefreshToken = null;
								_wechatOpenId = null;
								_wechatBindingGuest = null;
								_wechatCallbackHandler = null;
							} else if (thirdParty.equals(YeahSDK.THIRD_PARTY_WEIBO)) {
								_weiboOAuthData = null;
							}
							Utils.deleteOAuthLoginData(thirdParty);
						}

						handler.failed(false);
					}
				}
			}
		});
	}

	// 获取微信accessToken和refreshToken
	private void wechatAccessToken(final String authCode, final CommonCallbackHandler handler) {
		// Exchanges the authorization code from the WeChat app for tokens at the public WeChat
		// OAuth endpoint, directly rather than through the gateway. An errcode reply drops the
		// pending binding state; the handler is called only on success.
		String params = makeParams("appid", YeahSDK.getWechatAppId(), "secret", YeahSDK.getWechatAppSecret(), "code", authCode, "grant_type", "authorization_code");

		requestUrl("https://api.weixin.qq.com/sns/oauth2/access_token", params, "GET", new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (result == null) {
					Toast.makeText(YeahSDK.getActivity(), Utils.getResString("network_error"), Toast.LENGTH_SHORT).show();
				} else if (result.has("errcode")) {
					_wechatBindingGuest = null;
					_wechatCallbackHandler = null;
					Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_auth_error"), Toast.LENGTH_SHORT).show();
				} else {
					final long curTime = System.currentTimeMillis() / 1000;

					_wechatAccessToken = result.optString("access_token");
					// For example curTime 1000 with expires_in 7200 stores 7900, five minutes
					// before the real expiry.
					_wechatAccessTokenExpiresTime = (int) curTime + result.optInt("expires_in") - 60 * 5;
					_wechatRefreshToken = result.optString("refresh_token");
					_wechatOpenId = result.optString("openid");

					Utils.saveOAuthLoginData(YeahSDK.THIRD_PARTY_WECHAT, _wechatOpenId, _wechatRefreshToken, _wechatAccessToken, _wechatAccessTokenExpiresTime);

					handler.succeed();
				}
			}
		});
	}

	// 刷新微信accessToken
	private void wechatRefreshToken(final CommonCallbackHandler handler) {
		// Renews the WeChat token with the stored refresh token; an errcode reply wipes all WeChat
		// state and its stored record, so the next wechatLogin starts a new authorization. The
		// handler is called only on success.
		String params = makeParams("appid", YeahSDK.getWechatAppId(), "refresh_token", _wechatRefreshToken, "grant_type", "refresh_token");

		requestUrl("https://api.weixin.qq.com/sns/oauth2/refresh_token", params, "GET", new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (result == null) {
					Toast.makeText(YeahSDK.getActivity(), Utils.getResString("network_error"), Toast.LENGTH_SHORT).show();
				} else if (result.has("errcode")) {
					_wechatAccessTokenExpiresTime = 0;
					_wechatAccessToken = null;
					_wechatRefreshToken = null;
					_wechatOpenId = null;
					_wechatBindingGuest = null;
					_wechatCallbackHandler = null;
					Utils.deleteOAuthLoginData(YeahSDK.THIRD_PARTY_WECHAT);
					Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_auth_error"), Toast.LENGTH_SHORT).show();
				} else {
					final long curTime = System.currentTimeMillis() / 1000;

					_wechatAccessToken = result.optString("access_token");
					_wechatAccessTokenExpiresTime = (int) curTime + result.optInt("expires_in") - 60 * 5;
					_wechatRefreshToken = result.optString("refresh_token");
					_wechatOpenId = result.optString("openid");

					Utils.saveOAuthLoginData(YeahSDK.THIRD_PARTY_WECHAT, _wechatOpenId, _wechatRefreshToken, _wechatAccessToken, _wechatAccessTokenExpiresTime);

					handler.succeed();
				}
			}
		});
	}

	/**
	 * Finishes a WeChat login begun in onResp, reporting to the handler parked in
	 * _wechatCallbackHandler and clearing the pending state afterwards on either outcome.
	 */
	private void wechatLoginInside(final HashMap<String, String> guestInfo) {
		thirdPartyLogin(YeahSDK.THIRD_PARTY_WECHAT, _wechatOpenId, _wechatAccessToken, guestInfo, new LoginCallbackHandler() {
			@Override
			public void succeed(int userId, String userName, String sessionId, int loginType) {
				// When the returned user name equals the guest account, the guest was turned into
				// this account, so its saved guest profile is removed.
				if (guestInfo != null && userName.equals(guestInfo.get("account"))) {
					Utils.deleteProfile(userName);
				}

				if (_wechatCallbackHandler != null) {
					_wechatCallbackHandler.succeed(userId, userName, sessionId, loginType);
				}

				_wechatBindingGuest = null;
				_wechatCallbackHandler = null;
			}

			@Override
			public void failed(boolean sessionExpired) {
				if (_wechatCallbackHandler != null) {
					_wechatCallbackHandler.failed(sessionExpired);
				}

				_wechatBindingGuest = null;
				_wechatCallbackHandler = null;

				Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_auth_error"), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Takes one of three routes: with no refresh token it opens the WeChat app and finishes in
	 * onResp; with an unexpired token it logs in directly and, on failure, refreshes once and
	 * retries; with an expired token it refreshes first. guestInfo is used only on the first
	 * route, and nothing happens when the WeChat API is unavailable.
	 */
	protected void wechatLogin(final HashMap<String, String> guestInfo, final LoginCallbackHandler handler) {
		IWXAPI api = YeahSDK.getWechatAPI();

		if (api != null) {
			if (_wechatRefreshToken == null) {
				if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
					// Parked here because the authorization result arrives later through onResp,
					// not as a return value.
					_wechatBindingGuest = guestInfo;
					_wechatCallbackHandler = handler;

					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "demosdk";
					api.sendReq(req);
				} else {
					handler.failed(false);
					Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_unavailable"), Toast.LENGTH_SHORT).show();
				}
			} else {
				final long curTime = System.currentTimeMillis() / 1000;

				if (_wechatAccessToken != null && curTime <= _wechatAccessTokenExpiresTime) {

					thirdPartyLogin(YeahSDK.THIRD_PARTY_WECHAT, _wechatOpenId, _wechatAccessToken, null, new LoginCallbackHandler() {
						@Override
						public void succeed(int userId, String userName, String sessionId, int loginType) {
							handler.succeed(userId, userName, sessionId, loginType);
						}

						@Override
						public void failed(boolean sessionExpired) {
							// If the refresh fails the handler is not called; wechatRefreshToken
							// only shows a toast.
							wechatRefreshToken(new CommonCallbackHandler() {
								@Override
								public void succeed() {
									thirdPartyLogin(YeahSDK.THIRD_PARTY_WECHAT, _wechatOpenId, _wechatAccessToken, null, new LoginCallbackHandler() {
										@Override
										public void succeed(int userId, String userName, String sessionId, int loginType) {
											handler.succeed(userId, userName, sessionId, loginType);
										}

										@Override
										public void failed(boolean sessionExpired) {
											handler.failed(sessionExpired);
											Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_auth_error"), Toast.LENGTH_SHORT).show();
										}
									});
								}
							});
						}
					});

				} else {
					wechatRefreshToken(new CommonCallbackHandler() {
						@Override
						public void succeed() {
							thirdPartyLogin(YeahSDK.THIRD_PARTY_WECHAT, _wechatOpenId, _wechatAccessToken, null, new LoginCallbackHandler() {
								@Override
								public void succeed(int userId, String userName, String sessionId, int loginType) {
									handler.succeed(userId, userName, sessionId, loginType);
								}

								@Override
								public void failed(boolean sessionExpired) {
									handler.failed(sessionExpired);
									Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_auth_error"), Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * Logs in with the stored Weibo uid and token, so _weiboOAuthData must be set; a null handler
	 * is tolerated.
	 */
	private void weiboLoginInside(final HashMap<String, String> guestInfo, final LoginCallbackHandler handler) {
		thirdPartyLogin(YeahSDK.THIRD_PARTY_WEIBO, _weiboOAuthData.getUid(), _weiboOAuthData.getToken(), guestInfo, new LoginCallbackHandler() {
			@Override
			public void succeed(int userId, String userName, String sessionId, int loginType) {
				if (guestInfo != null && userName.equals(guestInfo.get("account"))) {
					Utils.deleteProfile(userName);
				}

				if (handler != null) {
					handler.succeed(userId, userName, sessionId, loginType);
				}
			}

			@Override
			public void failed(boolean sessionExpired) {
				if (handler != null) {
					handler.failed(sessionExpired);
				}

				Toast.makeText(YeahSDK.getActivity(), Utils.getResString("weibo_auth_error"), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Reuses a still-valid Weibo session without the binding prompt; otherwise runs interactive
	 * authorization, saves it and, when a guest is given and the Weibo account is not yet bound,
	 * asks the user whether to bind the guest. Nothing happens when the Weibo API is unavailable.
	 */
	protected void weiboLogin(final HashMap<String, String> guestInfo, final LoginCallbackHandler handler) {
		SsoHandler api = YeahSDK.getWeiboAPI();

		if (api != null) {
			if (_weiboOAuthData != null && _weiboOAuthData.isSessionValid()) {
				weiboLoginInside(null, handler);
			} else {
				api.authorize(new WeiboAuthListener() {
					@Override
					public void onComplete(Bundle bundle) {
						_weiboOAuthData = Oauth2AccessToken.parseAccessToken(bundle);
						// Saved as epoch seconds five minutes early; the constructor multiplies
						// the value back to milliseconds.
						Utils.saveOAuthLoginData(YeahSDK.THIRD_PARTY_WEIBO, _weiboOAuthData.getUid(), _weiboOAuthData.getRefreshToken(), _weiboOAuthData.getToken(), (int) (_weiboOAuthData.getExpiresTime() / 1000) - 60 * 5);

						checkThirdPartyBinding(YeahSDK.THIRD_PARTY_WEIBO, _weiboOAuthData.getUid(), new CheckThirdPartyBindingCallbackHandler() {
							@Override
							public void succeed(boolean boundOrNot) {
								AlertDialog.Builder dialogBuilder;

								// Already bound accounts, and calls without a guest, log in
								// straight away without binding.
								if (!boundOrNot && guestInfo != null) {
									dialogBuilder = new AlertDialog.Builder(YeahSDK.getActivity());
									dialogBuilder.setMessage(Utils.getResString("tip_bind_weibo"));
									dialogBuilder.setPositiveButton(Utils.getResString("btn_bind_account_positive"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											weiboLoginInside(guestInfo, handler);
										}
									});
									dialogBuilder.setNegativeButton(Utils.getResString("btn_bind_account_negative"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											weiboLoginInside(null, handler);
										}
									});
									dialogBuilder.show();
								} else {
									weiboLoginInside(null, handler);
								}
							}
						});
					}

					@Override
					public void onWeiboException(WeiboException e) {
						Toast.makeText(YeahSDK.getActivity(), Utils.getResString("weibo_auth_error"), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onCancel() {
						Toast.makeText(YeahSDK.getActivity(), Utils.getResString("weibo_auth_error"), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	// 拉取订单
	protected void makeOrder(final String thirdParty, String userName, String serverId, String roleName, String roleId, String productName, String productId, String attach, int price, final MakeOrderCallbackHandler handler) {
		// Creates an order on the gateway. For a WEB gateway the handler gets the order number and
		// a payment URL; otherwise it gets the order number with a null URL and the native WeChat
		// or Alipay payment starts here, with its result arriving separately.
		DecimalFormat df = new DecimalFormat("0.00");

		// price is in hundredths and is sent with two decimals; for example 1999 becomes "19.99"
		// and 5 becomes "0.05".
		String params = makeParams("trade_type", thirdParty, "username", userName, "platform", YeahSDK.getPlatform(), "sid", serverId, "rolename", roleName, "role_id", roleId, "subject", productName, "order_type", productId, "attach", attach, "amount", df.format(((double) price) / 100));

		checkAccessTokenAndRequestUrl("api/sdk/payment/crtorder", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					YeahSDK.Log("------>>>>>>>>>", false);
					if (response.optString("gateway").equals("WEB")) {
						YeahSDK.Log(response.optString("gateway"), false);
						JSONObject data = response.optJSONObject("transaction_data");
						handler.succeed(response.optString("order_num"), data == null ? null : data.optString("url"));
					} else {
						// The handler hears about the order before the native payment starts, so
						// this call cannot tell it whether payment succeeded; WeChat results come
						// through onResp and Alipay results through payhandler.
						handler.succeed(response.optString("order_num"), null);

						JSONObject data = response.optJSONObject("transaction_data");

						if (thirdParty.equals(YeahSDK.THIRD_PARTY_WECHAT)) {
							IWXAPI api = YeahSDK.getWechatAPI();

							if (api != null) {
								if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
									try {
										// Every field is copied from transaction_data as the
										// server produced it; sign must match the other values for
										// WeChat to accept the request.
										PayReq req = new PayReq();
										req.appId = data.optString("appid");
										req.partnerId = data.optString("partnerid");
										req.prepayId = data.optString("prepayid");
										req.nonceStr = data.optString("noncestr");
										req.timeStamp = data.optString("timestamp");
										req.packageValue = data.optString("package");
										req.sign = data.optString("sign");
										api.sendReq(req);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_unavailable"), Toast.LENGTH_SHORT).show();
								}
							}
						} else if (thirdParty.equals(YeahSDK.THIRD_PARTY_ALIPAY)) {
							String orderInfo = data.optString("sign");
							try {
								// The signature is URL-encoded before being quoted into the order
								// string; if UTF-8 were unsupported the raw value would be used.
								orderInfo = URLEncoder.encode(orderInfo, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// Builds the Alipay order string as the description followed by
							// &sign="..." and &sign_type="..." with the values in double quotes.
							final String payInfo = String.format("%s&sign=\"%s\"&sign_type=\"%s\"", data.optString("discription"), orderInfo, data.optString("sign_type"));
							// 在主线程处理支付宝返回的支付结果
							final Handler payhandler = new Handler() {
								// The Handler was created while the gateway reply is handled on
								// the main thread, so this runs there and may touch the UI.
								@Override
								public void handleMessage(Message msg) {
									String rawResult = (String) msg.obj;
									String resultStatus = "";
									String result = "";
									String memo = "";
									// The raw result is a ";"-separated list of key={value} parts;
									// each value is taken between the "key={" prefix and the last
									// "}", so "resultStatus={9000}" yields "9000". An empty result
									// does nothing.
									if (!rawResult.isEmpty()) {
										String[] resultParams = rawResult.split(";");
										for (String resultParam : resultParams) {
											if (resultParam.startsWith("resultStatus")) {
												String resultStatusPrefix = "resultStatus={";
												resultStatus = resultParam.substring(resultParam.indexOf(resultStatusPrefix) + resultStatusPrefix.length(), resultParam.lastIndexOf("}"));
											}
											if (resultParam.startsWith("result")) {
												String resultPrefix = "result={";
												result = resultParam.substring(resultParam.indexOf(resultPrefix) + resultPrefix.length(), resultParam.lastIndexOf("}"));
											}
											if (resultParam.startsWith("memo")) {
												String memoPrefix = "memo={";
												memo = resultParam.substring(resultParam.indexOf(memoPrefix) + memoPrefix.length(), resultParam.lastIndexOf("}"));
											}
										}
										// Only 9000 reports a finished transaction; every other
										// status pops back to the root view, with 8000 showing the
										// processing toast and the rest the error toast.
										if (resultStatus.equals("9000")) {
											Utils.dismissDialog();
											if (PayAgency.getInstance().getCallbackHandler() != null) {
												PayAgency.getInstance().getCallbackHandler().transcationFinished(true);
											}
										} else {
											Utils.popToRootView();

											if (resultStatus.equals("8000")) {
												Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_pay_processing"), Toast.LENGTH_SHORT).show();
											} else {
												Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_pay_error"), Toast.LENGTH_SHORT).show();
											}
										}
									}
								}
							};
							// PayTask.pay blocks until the user finishes in Alipay, so it runs on
							// its own thread and posts the result string back through payhandler.
							new Thread(new Runnable() {
								@Override
								public void run() {
									// 构造PayTask 对象
									PayTask alipay = new PayTask(YeahSDK.getActivity());
									// 调用支付接口，获取支付结果
									String payResult = alipay.pay(payInfo, true);
									Message resultMessage = new Message();
									resultMessage.obj = payResult;
									payhandler.sendMessage(resultMessage);
								}
							}).start();
						}
					}
				}
			}
		});
	}

	// 是否继续使用原有充值中心
	protected void shouldUsePayCenter(final ShouldUsePayCenterCallbackHandler handler) {
		// Reports whether show_payment is 1; a failed request reports false, and a reply without a
		// response object calls no handler at all.
		String params = makeParams("platform", YeahSDK.getPlatform());

		checkAccessTokenAndRequestUrl("api/sdk/payment_detect", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (result == null) {
					handler.callback(false);
				} else {
					JSONObject response = result.optJSONObject("response");

					if (response != null) {
						handler.callback(response.optInt("show_payment", 0) == 1 ? true : false);
					}
				}
			}
		});
	}

	/**
	 * Logged in means a user name is set; logout clears it.
	 */
	protected boolean isLogin() {
		return _loginUserName == null ? false : true;
	}

	protected boolean isGuest() {
		return _isGuest;
	}

	protected int getLoginType() {
		return _loginType;
	}

	protected String getAccount() {
		return _loginAccount;
	}

	protected String getUserName() {
		return _loginUserName;
	}

	// 读取账户余额
	protected void getYCoinByUserName(String userName, final GetYCoinCallbackHandler handler) {
		// The balance comes as a decimal and is converted to hundredths; for example 12.5 becomes
		// 1250, and 12.345 rounds to 1235.
		String params = makeParams("username", userName, "platform", YeahSDK.getPlatform());

		checkAccessTokenAndRequestUrl("api/sdk/get_balance.html", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					handler.succeed((int) Math.round(response.optDouble("balance") * 100));
				}
			}
		});
	}

	// 获取充值卡列表
	protected void getPrepaidCardsWithCallbackHandler(final GetPrepaidCardsCallbackHandler handler) {
		// Once one request has succeeded, that card list is returned for the life of the instance;
		// nothing in this class resets the cache.
		if (_cardsInfo != null) {
			handler.succeed(_cardsInfo);
		} else {
			checkAccessTokenAndRequestUrl("api/sdk/prepaid_cards", null, new WebCallbackHandler() {
				@Override
				public void callback(JSONObject result) {
					if (!checkError(result)) {
						_cardsInfo = result.optJSONObject("response");
						handler.succeed(_cardsInfo);
					}
				}
			});
		}
	}

	// 充值游币
	protected void rechargeYCoin(String thirdParty, String cardType, String cardValue, String cardNumber, String cardPassword, String userName, String serverId, String roleId, String roleName, final CommonCallbackHandler handler) {
		// Card top-up uses the same order endpoint as makeOrder, with order_type "1", an empty
		// subject and the card details; the handler runs only on success.
		String params = makeParams("username", userName, "platform", YeahSDK.getPlatform(), "sid", serverId, "role_id", roleId, "rolename", roleName, "amount", cardValue, "subject", "", "order_type", "1", "trade_type", thirdParty, "gateway", cardType, "card_no", cardNumber, "card_pwd", cardPassword);

		checkAccessTokenAndRequestUrl("api/sdk/payment/crtorder", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					handler.succeed();
				}
			}
		});
	}

	// 存储所支持的支付方式
	protected void setSupportPay(HashSet payList) {
		// Only the reference is kept; the caller owns the set and can change it after storing.
		_payList = payList;
	}

	// 获取所支持的支付方式
	protected HashSet getSupportPay() {
		return _payList;
	}

	// 存储所支持的分享方式
	protected void setSupportShare(HashSet shareList) {
		_shareList = shareList;
	}

	// 获取所支持的分享方式
	protected HashSet getSupportShare() {
		return _shareList;
	}

	/**
	 * Requests from WeChat are ignored; only responses are handled.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	// 微信SDK回调
	@Override
	public void onResp(BaseResp baseResp) {
		// Dispatches WeChat results by type: authorization, payment or share.
		if (baseResp instanceof SendAuth.Resp) {
			SendAuth.Resp sendAuthResp = (SendAuth.Resp) baseResp;
			// A non-zero errCode means the authorization did not complete; the parked handler is
			// failed and cleared.
			if (sendAuthResp.errCode != 0) {
				if (_wechatCallbackHandler != null) {
					_wechatCallbackHandler.failed(false);
				}

				_wechatBindingGuest = null;
				_wechatCallbackHandler = null;

				Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_auth_error"), Toast.LENGTH_SHORT).show();
			} else {
				// Token exchange and the binding check run before login; the guest binding prompt
				// appears only when a guest was parked and this WeChat id is not yet bound.
				wechatAccessToken(sendAuthResp.code, new CommonCallbackHandler() {
					@Override
					public void succeed() {
						checkThirdPartyBinding(YeahSDK.THIRD_PARTY_WECHAT, _wechatOpenId, new CheckThirdPartyBindingCallbackHandler() {
							@Override
							public void succeed(boolean boundOrNot) {
								AlertDialog.Builder dialogBuilder;

								if (!boundOrNot && _wechatBindingGuest != null) {
									dialogBuilder = new AlertDialog.Builder(YeahSDK.getActivity());
									dialogBuilder.setMessage(Utils.getResString("tip_bind_wechat"));
									dialogBuilder.setPositiveButton(Utils.getResString("btn_bind_account_positive"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											wechatLoginInside(_wechatBindingGuest);
										}
									});
									dialogBuilder.setNegativeButton(Utils.getResString("btn_bind_account_negative"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											wechatLoginInside(null);
										}
									});
									dialogBuilder.show();
								} else {
									wechatLoginInside(null);
								}
							}
						});
					}
				});
			}
		} else if (baseResp instanceof PayResp) {
			// 微信支付
			final PayResp payResp = (PayResp) baseResp;
			// errCode 0 reports a finished transaction; any other code just pops back to the root
			// view without calling the pay handler.
			if (payResp.errCode == 0) {
				Utils.dismissDialog();
				if (PayAgency.getInstance().getCallbackHandler() != null) {
					PayAgency.getInstance().getCallbackHandler().transcationFinished(true);
				}
			} else {
				Utils.popToRootView();
			}
		} else if (baseResp instanceof SendMessageToWX.Resp) {
			// 微信分享，transaction格式为 时间戳|分享平台
			String[] transactionParts = baseResp.transaction.split("\\|");
			if (baseResp.errCode == 0) {
				if (transactionParts[1].equals(SharePlatformType.PlatformTypeWeChatFriend.getTypeName())) {
					ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeWeChatFriend.getTypeName(), true, "OK" + baseResp.transaction + ":" + transactionParts[1]);
				} else {
					ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeWeChatZone.getTypeName(), true, "OK" + baseResp.transaction + ":" + transactionParts[1]);
				}
			} else {
				if (transactionParts[1].equals(SharePlatformType.PlatformTypeWeChatFriend.getTypeName())) {
					ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeWeChatFriend.getTypeName(), false, baseResp.errCode + ":" + baseResp.transaction + ":" + transactionParts[1]);
				} else {
					ShareAgency.getInstance().getCallbackHandler().userShareSucceed(SharePlatformType.PlatformTypeWeChatZone.getTypeName(), false, baseResp.errCode + ":" + baseResp.transaction + ":" + transactionParts[1]);
				}
			}
		}

	}

	/**
	 * Share content read by selectShareType; saveShareContent must run first, and each call
	 * replaces all five values.
	 */
	private static Bitmap _shareBitmap;
	private static String _shareTitle;
	private static String _shareContent;
	private static String _shareUrl;
	private static String _imgPath;

	public void saveShareContent(Bitmap shareBitmap, String shareTitle, String shareContent, String shareUrl, String imgPath) {
		_shareBitmap = shareBitmap;
		_shareTitle = shareTitle;
		_shareContent = shareContent;
		_shareUrl = shareUrl;
		_imgPath = imgPath;
	}

	/**
	 * Sends the saved content to one platform; each branch checks that the target app is usable
	 * and otherwise shows a toast. Results come back through onResp for WeChat, the QQ listeners
	 * for QQ, and the Weibo API for Weibo.
	 */
	public void selectShareType(final SharePlatformType shareType) {
		YeahSDK.Log(shareType.getTypeName(), false);
		switch (shareType) {
		// 微信分享
		case PlatformTypeWeChatFriend:
		case PlatformTypeWeChatZone:
			if (YeahSDK.getWechatAPI().isWXAppInstalled()
					&& YeahSDK.getWechatAPI().isWXAppSupportAPI()) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = _shareUrl;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = _shareTitle;
				msg.description = _shareContent;
				Bitmap thumb = _shareBitmap;
				// The thumbnail is the saved bitmap compressed to JPEG at quality 80 without
				// recycling it, so the bitmap stays usable for later shares.
				msg.thumbData = bmpToByteArray(thumb, false);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.message = msg;
				switch (shareType) {
				case PlatformTypeWeChatFriend:
					// The transaction tags the request with the platform name so onResp can report
					// friend and zone shares separately.
					req.transaction = String.valueOf(System
							.currentTimeMillis()
							+ "|"
							+ SharePlatformType.PlatformTypeWeChatFriend
									.getTypeName());
					req.scene = SendMessageToWX.Req.WXSceneSession;
					break;
				case PlatformTypeWeChatZone:
					req.transaction = String.valueOf(System
							.currentTimeMillis()
							+ "|"
							+ SharePlatformType.PlatformTypeWeChatZone
									.getTypeName());
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					break;
				default:
					break;
				}

				YeahSDK.getWechatAPI().sendReq(req);

			} else {
				Toast.makeText(YeahSDK.getActivity(), "未安装微信或微信版本过低",
						Toast.LENGTH_LONG).show();
			}
			break;
		// qq分享
		case PlatformTypeQqFriend:
		case PlatformTypeQqZone:
			// The QQ share calls are posted to the main handler so they run on the UI thread.
			ThreadManager.getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					final Bundle params = new Bundle();
					switch (shareType) {
					case PlatformTypeQqFriend:
						// QQ friends take a local image path, while Qzone takes a list of image
						// URLs holding that same path.
						params.putInt("req_type", 1);
						params.putString("title", _shareTitle);
						params.putString("summary", _shareContent);
						params.putString("targetUrl", _shareUrl);
						params.putString("imageLocalUrl", _imgPath);
						params.putString("appName", YeahSDK
								.getActivity().getPackageName());
						YeahSDK.mTencent.shareToQQ(YeahSDK.getActivity(),
								params, _qqShareListener);
						break;
					case PlatformTypeQqZone:
						ArrayList<String> sharearray = new ArrayList<String>();
						sharearray.add(_imgPath);
						params.putInt("req_type", 1);
						params.putString("title", _shareTitle);
						params.putString("summary", _shareContent);
						params.putString("targetUrl", _shareUrl);
						params.putStringArrayList("imageUrl", sharearray);
						YeahSDK.mTencent.shareToQzone(YeahSDK.getActivity(),
								params, _qqZoneShareListener);
						break;
					default:
						break;
					}

				}
			});
			break;
		// 微博分享
		case PlatformTypeWeiboFriend: {
			IWeiboShareAPI mWeiboShareAPI = YeahSDK.getWeiboShareAPI();
			if (mWeiboShareAPI != null) {
				// Friend sharing needs the Weibo app; without it only a toast is shown.
				if (!mWeiboShareAPI.isWeiboAppInstalled()) {
					Toast.makeText(YeahSDK.getActivity(), "微博未安装",
							Toast.LENGTH_LONG).show();
				} else {
					Bundle mBundle = new Bundle();
					Bitmap mBitmap = _shareBitmap;
					// 分享标题
					mBundle.putString("shareTitle", _shareTitle);
					// 分享描述
					mBundle.putString("shareDesc", _shareContent);
					// 分享链接
					mBundle.putString("shareUrl", _shareUrl);
					// 分享来源
					mBundle.putString("share_from", "DemoStudio");
					// 分享图片
					mBundle.putByteArray("shareImage", bitMapToBytes(mBitmap));

					mWeiboShareAPI.shareMessageToWeiyou(YeahSDK.getActivity(),
							mBundle);

				}
			}
		}
			break;
		case PlatformTypeWeiboZone: {
			IWeiboShareAPI mWeiboShareAPI = YeahSDK.getWeiboShareAPI();
			if (mWeiboShareAPI != null) {
				// Without the Weibo app, a text-only message of title, content and URL is sent
				// through a web request using the app's auth info and an empty token; its
				// callbacks only log.
				if (!mWeiboShareAPI.isWeiboAppInstalled()) {
					TextObject mTextObject = new TextObject();
					mTextObject.text = _shareTitle + "  " + _shareContent
							+ "  " + _shareUrl;
					WeiboMultiMessage mMultiMessage = new WeiboMultiMessage();
					mMultiMessage.textObject = mTextObject;
					SendMultiMessageToWeiboRequest mRequest = new SendMultiMessageToWeiboRequest();
					mRequest.transaction = String.valueOf(System
							.currentTimeMillis());
					mRequest.multiMessage = mMultiMessage;
					AuthInfo mAuthInfo = new AuthInfo(YeahSDK.getActivity(),
							YeahSDK.getWeiboAppId(),
							YeahSDK.WEIBO_REDIRECT_URI, YeahSDK.WEIBO_SCOPE);
					String mWeiboToken = "";
					mWeiboShareAPI.sendRequest(YeahSDK.getActivity(), mRequest,
							mAuthInfo, mWeiboToken, new WeiboAuthListener() {

								@Override
								public void onWeiboException(
										WeiboException arg0) {
									YeahSDK.Log("WeiboShareonWeiboException",
											false);

								}

								@Override
								public void onComplete(Bundle arg0) {
									YeahSDK.Log("WeiboShareonComplete", false);

								}

								@Override
								public void onCancel() {
									YeahSDK.Log("WeiboShareonCancel", false);

								}
							});
				} else {
					if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
						int mWeiboSDKVersionCode = mWeiboShareAPI
								.getWeiboAppSupportAPI();
						// Clients reporting API level 10351 or higher get text plus image; lower
						// levels get a toast and a text-only message.
						if (mWeiboSDKVersionCode >= 10351) {
							TextObject mTextObject = new TextObject();
							mTextObject.text = _shareTitle + "  "
									+ _shareContent + "  " + _shareUrl;
							ImageObject mImageObject = new ImageObject();

							mImageObject.setImageObject(_shareBitmap);

							WeiboMultiMessage mMultiMessage = new WeiboMultiMessage();
							mMultiMessage.textObject = mTextObject;
							mMultiMessage.imageObject = mImageObject;

							SendMultiMessageToWeiboRequest mRequest = new SendMultiMessageToWeiboRequest();
							mRequest.transaction = String.valueOf(System
									.currentTimeMillis());
							mRequest.multiMessage = mMultiMessage;
							mWeiboShareAPI.sendRequest(YeahSDK.getActivity(),
									mRequest);
						} else {
							Toast.makeText(
									YeahSDK.getActivity(),
									"您目前使用的微博app只能分享文本信息，如要分享图片+文本，请先升级微博app.",
									Toast.LENGTH_LONG).show();
							TextObject mTextObject = new TextObject();
							mTextObject.text = _shareTitle + "  "
									+ _shareContent + "  " + _shareUrl;

							WeiboMessage mWeiboMessage = new WeiboMessage();
							mWeiboMessage.mediaObject = mTextObject;

							SendMessageToWeiboRequest mRequest = new SendMessageToWeiboRequest();
							mRequest.transaction = String.valueOf(System
									.currentTimeMillis());
							mRequest.message = mWeiboMessage;
							mWeiboShareAPI.sendRequest(YeahSDK.getActivity(),
									mRequest);

						}
					} else {
						Toast.makeText(YeahSDK.getActivity(), "微博客户端不支持API",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
			break;

		default:
			break;
		}

	}

	// 微信分享bmp转为byte
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		// Compresses to JPEG at quality 80 and, when asked, recycles the bitmap after compression,
		// so the caller must not use it again in that case.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 微博分享bitmap转byte
	public byte[] bitMapToBytes(Bitmap bitmap) {
		// Compresses at full JPEG quality and returns null when compression throws.
		ByteArrayOutputStream baos = null;
		byte[] bytes = null;
		try {
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			bytes = baos.toByteArray();
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("Weibo.ImageObject", "put thumb failed");
			return null;
		} finally {
			try {
				if (baos != null)
					baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	// 检查订单状态
	protected void checkPayment(String orderNumber, final CheckPaymentCallbackHandler handler) {
		// Reports succeed when result is 1 and failed for any other value, including a missing
		// one; a request error calls neither.
		String params = makeParams("order_num", orderNumber);

		checkAccessTokenAndRequestUrl("api/sdk/check_payment_result.html", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					int isSuccess = response.optInt("result", 0);
					if (isSuccess == 1) {
						handler.succeed();
					} else {
						handler.failed();
					}
				}
			}
		});
	}
	
	// 是否需要实名认证
	protected void checkIsOpenAuthRealName(final CommonCallbackHandler handler) {
		// Calls the handler only when show is 1; otherwise, and on errors, nothing is called.
		String params = makeParams("session_id", _loginSessionId);

		checkAccessTokenAndRequestUrl("api/sdk/anti_addiction/detect.html", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					int isShow = response.optInt("show");
					if (isShow == 1) {
						handler.succeed();
					}
				}
			}
		});
	}
	
	// 检查实名认证信息
	protected void checkAuthRealNameInfo(final CheckAuthRealNameInfoCallbackHandler handler) {
		// Uses the same detect endpoint as checkIsOpenAuthRealName but reads the pass flag and the
		// stored identity, then fetches the profile before answering.
		String params = makeParams("session_id", _loginSessionId);

		checkAccessTokenAndRequestUrl("api/sdk/anti_addiction/detect.html", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					final int is_pass = response.optInt("is_pass");
					final String realname = response.optString("realname");
					final String id_card = response.optString("identity_card");
					// 查询当前登录账号信息
					checkUserInfo(new CheckBindingCallbackHandler() {
						@Override
						public void succeed(String userName, String phone, String email) {
							// Picks an account label: phone first, then email, then user name, or
							// null when all three are empty.
							String account = null;
							if (phone != null && !phone.equals("")) {
								account = phone;
							} else if (email != null && !email.equals("")) {
								account = email;
							} else if (userName != null && !userName.equals("")) {
								account = userName;
							}
							if (is_pass == 1) {
								handler.succeed(account, realname, id_card);
							} else {
								handler.failed(account);
							}
						}
					});
				}
			}
		});
	}
	
	// 提交实名认证信息
	protected void submitAuthRealNameInfo(String realName, String identity_card, final SubmitAuthRealNameInfoCallbackHandler handler) {
		// Sends the name and identity number with the current session id; the handler gets succeed
		// when the server reports is_pass 1 and failed otherwise, and nothing on a request error.
		String params = makeParams("session_id", _loginSessionId, "identity_card", identity_card, "realname", realName);
		checkAccessTokenAndRequestUrl("api/sdk/anti_addiction/create.html", params, new WebCallbackHandler() {
			@Override
			public void callback(JSONObject result) {
				if (!checkError(result)) {
					JSONObject response = result.optJSONObject("response");
					int isPass = response.optInt("is_pass");
					if (isPass == 1) {
						handler.succeed();
					} else {
						handler.failed();
					}
				}
			}
		});
	}
}
