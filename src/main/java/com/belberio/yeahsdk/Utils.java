/*
 * Static helpers for an SDK that run against the activity returned by YeahSDK.getActivity(). They
 * cover device and app info, MD5 hex digests, resource lookups by name, a single popup dialog that
 * shows a stack of inflated views, and a local SQLite store of saved account profiles and
 * third-party login tokens. The popup shares static state: one dialog, one FrameLayout container
 * and a list used as a stack, of which only the last view is displayed. pushView creates the
 * dialog on first use and dismissDialog resets all three. Each database helper opens the store
 * through openProfileDatabase, skips its work when that returns null, and closes the database at
 * the end of its work.
 */
package com.belberio.yeahsdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.belberio.yeahsdk.handler.CommonCallbackHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tools Class
 */
public class Utils {
	/**
	 * The dialog that hosts the popup; null means none exists, and pushView creates it lazily.
	 */
	private static AlertDialog _popupWindow 	= null;
	/**
	 * Container set as the dialog's content; it holds only the view on top of the stack.
	 */
	private static FrameLayout _popupLayout		= null;
	/**
	 * Stack of inflated views, with the last element on top; lower views stay here so popView can
	 * put them back.
	 */
	private static ArrayList<View> _views		= new ArrayList<View>();
	
	protected static String getOSInfo() {		
		return "android_" + android.os.Build.VERSION.RELEASE + "_" + android.os.Build.MODEL;
	}
	
	/**
	 * Tries the telephony device ID first, then the Wi-Fi MAC address with colons stripped
	 * (AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF), and falls back to the literal "unknown" when
	 * neither service yields a value.
	 */
	protected static String getDeviceId(Context context) {
		TelephonyManager teleManager	= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (teleManager != null) {
			String deviceId	= teleManager.getDeviceId();
			if (deviceId != null) {
				return deviceId;
			}
		}
		
		WifiManager wifiManager	= (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			String macAddr = wifiManager.getConnectionInfo().getMacAddress();
			if (macAddr != null) {
				return macAddr.replaceAll(":", "").trim();
			}
		}
		
		return "unknown";
	}
	
	/**
	 * Returns the versionName of the host package, or an empty string if the package manager
	 * cannot find it.
	 */
	protected static String getAppVersion(Context context) {
		String version  = "";
		PackageManager packageManager;
		try {
			packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return version;
	}
	
	/**
	 * Returns the digest as 32 lowercase hex characters, or an empty string if the MD5 algorithm
	 * is unavailable; str must not be null.
	 */
	protected static String calcMD5(String str) {
		char hexChar[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		String result   = "";
		
		try {
			MessageDigest digest = MessageDigest.getInstance("md5");
			byte[] mdbytes = digest.digest(str.getBytes());
			StringBuilder sb = new StringBuilder(mdbytes.length * 2);
			
			for (byte ch : mdbytes) {
				// Masking before the shift drops the sign extension a negative byte gets when
				// promoted to int: byte 0xA7 (-89) gives (0xFFFFFFA7 & 0xF0) >>> 4 = 10, so 'a',
				// then & 0x0F gives 7, so '7'.
				sb.append(hexChar[(ch & 0xf0) >>> 4]);
				sb.append(hexChar[(ch & 0x0f)]);
			}

			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Looks up a resource ID by name in the host activity's package; getIdentifier returns 0 when
	 * no resource matches.
	 */
	protected static int getResLayout(String name) {
		return YeahSDK.getActivity().getResources().getIdentifier(name, "layout", YeahSDK.getActivity().getPackageName());
	}
	
	protected static int getResString(String name) {
		return YeahSDK.getActivity().getResources().getIdentifier(name, "string", YeahSDK.getActivity().getPackageName());
	}
	
	protected static int getResId(String name) {
		return YeahSDK.getActivity().getResources().getIdentifier(name, "id", YeahSDK.getActivity().getPackageName());
	}
	
	/**
	 * An unknown name yields ID 0, which getString rejects with Resources.NotFoundException.
	 */
	protected static String getString(String name) {
		return YeahSDK.getActivity().getString(getResString(name));
	}
	
	/**
	 * Pushes a freshly inflated layout onto the popup stack and shows it, creating the dialog on
	 * first use; returns the inflated view so the caller can bind its widgets.
	 */
	protected static View pushView(int layout) {
		WindowManager wm = (WindowManager) YeahSDK.getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
		
		// Landscape size is at most 85% of the screen and at most 540 by 340 dp; e.g. 1920x1080 px
		// at density 3 gives width min(1632, 1620)=1620 and height min(918, 1020)=918.
		int width = (int)Math.min(dm.widthPixels * 0.85, 540 * dm.density);
		int height = (int)Math.min(dm.heightPixels * 0.85, 340 * dm.density);
		// Portrait uses 95% of the screen width with the same height cap; e.g. 1080x1920 at
		// density 3 gives 1026 by min(1632, 1020)=1020. These sizes are applied only when the
		// dialog is created, so later pushes keep the first size.
		if (YeahSDK.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = (int)(dm.widthPixels * 0.95);
			height = (int)Math.min(dm.heightPixels * 0.85, 340 * dm.density);
		}
        
		if (_popupWindow == null) {
			_popupLayout = new FrameLayout(YeahSDK.getActivity());
			AlertDialog.Builder builder = new AlertDialog.Builder(YeahSDK.getActivity());
			_popupWindow = builder.create();
			// The dialog is shown before its content is set, because AlertDialog installs its own
			// layout on first show and would replace content set earlier.
			_popupWindow.show();
			_popupWindow.setContentView(_popupLayout);
			
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// Copies the current window attributes so only the size changes; the window height
			// wraps the content, whose own height is fixed below.
			params.copyFrom(_popupWindow.getWindow().getAttributes());
			params.width = width;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			_popupWindow.getWindow().setAttributes(params);
			// Clearing FLAG_ALT_FOCUSABLE_IM lets text fields in the popup bring up the soft
			// keyboard; clearing FLAG_DIM_BEHIND leaves the activity undimmed.
			_popupWindow.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			_popupWindow.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			
			// setContentView has attached the container, so it has layout params here; its height
			// is fixed to the computed value while its width fills the window.
			ViewGroup.LayoutParams lp = _popupLayout.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = height;
			_popupLayout.setLayoutParams(lp);
			
			// A back key-down pops one view off the stack and consumes the event by returning
			// true.
			_popupLayout.setOnKeyListener(new View.OnKeyListener() {
				@SuppressLint("DefaultLocale")
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean ret = false;

					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						YeahSDK.Log("setOnKeyListener", false);
						Utils.popView();
						ret = true;
					}
					
					return ret;
				}
			});
		}

		View contentView = LayoutInflater.from(YeahSDK.getActivity()).inflate(layout, null);
		InputMethodManager imm = (InputMethodManager)YeahSDK.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); //隐藏虚拟键盘
		// The keyboard is hidden with the container's window token before the new view replaces
		// the old one.
		imm.hideSoftInputFromWindow(_popupLayout.getWindowToken(), 0);
		_views.add(contentView);
		
		// Only the top view is ever attached; the previous one stays in _views for popView to
		// restore.
		_popupLayout.removeAllViews();
		_popupLayout.addView(contentView);
		
		return contentView;
	}
	
	/**
	 * Removes the top view and shows the one below it, or dismisses the dialog when the stack
	 * becomes empty; does nothing when there is no dialog or no view.
	 */
	protected static void popView() {
		if (_popupWindow == null || _views.size() == 0) {
			return;
		}
		
		View v = _views.remove(_views.size() - 1);
		InputMethodManager imm = (InputMethodManager)YeahSDK.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); //隐藏虚拟键盘
		// The removed view is still attached at this point, so its window token can hide the
		// keyboard.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		if (_views.size() > 0) {
			View contentView = _views.get(_views.size() - 1);
			_popupLayout.removeAllViews();
			_popupLayout.addView(contentView);
		} else {
			dismissDialog();
		}
	}
	
	/**
	 * Swaps the top view for a new layout, keeping the stack depth the same: [A, B] becomes [A,
	 * C]. With no dialog or an empty stack it acts as a plain push.
	 */
	protected static View replaceView(int layout) {
		View ret;
		
		if (_popupWindow == null || _views.size() == 0) {
			ret = pushView(layout);
		} else {
			_views.remove(_views.size() - 1);
			ret = pushView(layout);
		}
		
		return ret;
	}
	
	/**
	 * Reduces the stack to its bottom view, but only when it holds three or more views; with one
	 * or two it returns unchanged. For [A, B, C, D] the result is [A], with A shown.
	 */
	protected static void popToRootView() {
		if (_popupWindow == null || _views.size() == 0) {
			return;
		}
		
		if (_views.size() <= 2) {
			return;
		}
		
		View v = _views.remove(_views.size() - 1);
		InputMethodManager imm = (InputMethodManager)YeahSDK.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); //隐藏虚拟键盘
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		// Removing from the top down to index 1 keeps each remaining index valid as the list
		// shrinks.
		for (int i = _views.size() - 1; i > 0; --i) {
			_views.remove(i);
		}
		
		View contentView = _views.get(0);
		_popupLayout.removeAllViews();
		_popupLayout.addView(contentView);
	}
	
	/**
	 * The finally block resets all popup state even if dismiss throws, so the next pushView builds
	 * a new dialog.
	 */
	protected static void dismissDialog() {
		try {
			if (_popupWindow != null && _popupWindow.isShowing()) {
				_popupWindow.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			_views.clear();
			_popupLayout = null;
			_popupWindow = null;
		}
	}
	
	/**
	 * Opens or creates the private database file and, when its db_info table is missing, creates
	 * the schema at version 1. Returns null if the schema cannot be created; otherwise the caller
	 * owns the open database and must close it. The UNIQUE constraints make account the key of
	 * profiles and type the key of oauths.
	 */
	private static SQLiteDatabase openProfileDatabase() {
		boolean checkTable = false;
		SQLiteDatabase db = YeahSDK.getActivity().openOrCreateDatabase("yw_profiles.dat", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='db_info'", null);
		if (c.moveToNext()) {
			if (c.getInt(0) > 0) {
				checkTable = true;
			}
		}
		c.close();
		
		// When db_info exists no table is created here, so the profiles and oauths tables are
		// expected to exist alongside it.
		if (!checkTable) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS db_info(version INTEGER)");
				db.execSQL("INSERT INTO db_info(version) VALUES(1)");
				db.execSQL("CREATE TABLE IF NOT EXISTS profiles(account NCHAR(64) UNIQUE,password NCHAR(64),userid INTEGER,regasguest INTEGER,lastlogin INTEGER)");
				db.execSQL("CREATE TABLE IF NOT EXISTS oauths(type NCHAR(64) UNIQUE,openid NCHAR(128),refreshtoken NCHAR(128),accesstoken NCHAR(128),expired INTEGER,lastlogin INTEGER)");
			} catch (Exception e) {
				db.close();
				db = null;
			}
		}
		
		return db;
	}
	
	/**
	 * Stores a guest account with regasguest=1; REPLACE deletes any row with the same account
	 * before inserting, so none of its earlier fields survive. lastlogin is Unix time in seconds.
	 */
	@SuppressLint("DefaultLocale")
	protected static void saveGuest(String account, String password, int userId) {
		SQLiteDatabase db =openProfileDatabase();
		if (db != null) {
			try {
				String lastLogin = String.valueOf(System.currentTimeMillis() / 1000);
				db.execSQL("REPLACE INTO profiles(account,password,userid,regasguest,lastlogin) VALUES(?,?,?,1,?)", new Object[] { account, password, userId, lastLogin });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Updates password, userid and lastlogin of an existing account, leaving its regasguest flag
	 * as it was, or inserts a new row marked as not a guest.
	 */
	@SuppressLint("DefaultLocale")
	protected static void saveProfile(String account, String password, int userId) {
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			boolean checkAccount = false;
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM profiles WHERE account=?", new String[] { String.valueOf(account) });
			if (c.moveToNext()) {
				if (c.getInt(0) > 0) {
					checkAccount = true;
				}
			}
			c.close();
			
			String lastLogin = String.valueOf(System.currentTimeMillis() / 1000);
			try {
				if (checkAccount) {
					db.execSQL("UPDATE profiles SET password=?,userid=?,lastlogin=? WHERE account=?", new Object[] { password, userId, lastLogin, account });
				} else {
					db.execSQL("INSERT INTO profiles(account,password,userid,regasguest,lastlogin) VALUES(?,?,?,0,?)", new Object[] { account, password, userId, lastLogin });
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Changes the password on every row with this user ID; SQLite column names ignore case, so
	 * userId matches the userid column.
	 */
	@SuppressLint("DefaultLocale")
	protected static void updatePassword(int userId, String newPassword) {
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			try {
				db.execSQL("UPDATE profiles SET password=? WHERE userId=?", new Object[] { newPassword, userId });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Same as the two-argument form without a callback.
	 */
	@SuppressLint("DefaultLocale")
	protected static void deleteProfile(String account) {
		deleteProfile(account, null);
	}
	
	/**
	 * The callback's succeed() runs only after the delete statement completes; nothing is reported
	 * on failure or when the database cannot open.
	 */
	@SuppressLint("DefaultLocale")
	protected static void deleteProfile(String account, CommonCallbackHandler callback) {
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			try {
				db.execSQL("DELETE FROM profiles WHERE account=?", new Object[] { account });
				if (callback != null) {
					callback.succeed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Keeps one row per third-party type; a new save replaces all fields for that type and stamps
	 * lastlogin in seconds.
	 */
	@SuppressLint("DefaultLocale")
	protected static void saveOAuthLoginData(String thirdParty,
											 String openId,
											 String refreshToken,
											 String accessToken,
											 int accessTokenExpiredTime) {
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			try {
				String lastLogin = String.valueOf(System.currentTimeMillis() / 1000);
				db.execSQL("REPLACE INTO oauths(type,openid,refreshtoken,accesstoken,expired,lastlogin) VALUES(?,?,?,?,?,?)", new Object[] { thirdParty, openId, refreshToken, accessToken, accessTokenExpiredTime, lastLogin });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Has no effect when no row exists for this type.
	 */
	@SuppressLint("DefaultLocale")
	protected static void updateOAuthLastLogin(String thirdParty) {
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			try {
				String lastLogin = String.valueOf(System.currentTimeMillis() / 1000);
				db.execSQL("UPDATE oauths SET lastlogin=? WHERE type=?", new Object[] { lastLogin, thirdParty });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Returns openId, refreshToken, accessToken and expiredTime for the type, or null when no row
	 * exists or the database cannot open.
	 */
	@SuppressLint("DefaultLocale")
	protected static HashMap<String, Object> readOAuthLoginData(String thirdParty) {
		HashMap<String, Object> ret = null;
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			Cursor c = db.rawQuery("SELECT openid,refreshtoken,accesstoken,expired FROM oauths WHERE type=?", new String[] { String.valueOf(thirdParty) });
			if (c.moveToNext()) {
				ret = new HashMap<String, Object>();
				ret.put("openId", c.getString(0));
				ret.put("refreshToken", c.getString(1));
				ret.put("accessToken", c.getString(2));
				ret.put("expiredTime", c.getInt(3));
			}
			
			c.close();
			db.close();
		}
		
		return ret;
	}
	
	@SuppressLint("DefaultLocale")
	protected static void deleteOAuthLoginData(String thirdParty) {
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			try {
				db.execSQL("DELETE FROM oauths WHERE type=?", new Object[] { thirdParty });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Lists saved accounts as account/password maps, most recently used first, optionally
	 * excluding guests. Rows sharing a userid collapse to one entry: the first (most recent) is
	 * kept unless a later row's account ranks strictly higher in checkAccountType, in which case
	 * the old entry is removed and the new one appended at the end. Returns null only if the
	 * database cannot open.
	 */
	protected static ArrayList<HashMap<String, String>> readProfiles(boolean returnGuest) {
		ArrayList<HashMap<String, String>> ret = null;
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			String sql;
			if (returnGuest) {
				sql = "SELECT account,password,userid FROM profiles ORDER BY lastlogin DESC";
			} else {
				sql = "SELECT account,password,userid FROM profiles WHERE regasguest=0 ORDER BY lastlogin DESC";
			}
			
			Cursor c = db.rawQuery(sql, null);
			ret = new ArrayList<HashMap<String, String>>();
			// Parallel to ret index for index, holding account and userid for duplicate checks;
			// both lists are added to and removed from together so they stay aligned.
			ArrayList<HashMap<String, String>> checkRet = new ArrayList<HashMap<String, String>>();
            while (c.moveToNext()) {
                // 0 means a new userid, 1 a duplicate left out, 2 a duplicate that displaced the
                // earlier entry; both 0 and 2 lead to an add below.
                int isCheck = 0;
                String newUserid = String.valueOf(c.getInt(2));
                for(int i =0;i < checkRet.size();i++){
                    String oldUserid = checkRet.get(i).get("userid");
                    if (oldUserid.equals(newUserid)){
                        isCheck = 1;
                        int newType = checkAccountType(c.getString(0));
                        int oldType = checkAccountType(checkRet.get(i).get("account"));
                        if(newType > oldType) {
                            isCheck = 2;
                            Log.i("delete readProfiles", checkRet.get(i).get("account"));
                            ret.remove(i);
                            checkRet.remove(i);
                        }
                        break;
                    }
                }

                if(isCheck != 1) {
                    HashMap<String, String> maps = new HashMap<String, String>();
                    maps.put("account", c.getString(0));
                    maps.put("password", c.getString(1));
                    ret.add(maps);

                    HashMap<String, String> checkMap = new HashMap<String, String>();
                    checkMap.put("account", c.getString(0));
                    checkMap.put("userid", String.valueOf(c.getInt(2)));
                    Log.i("add readProfiles", c.getString(0));
                    checkRet.add(checkMap);
                }
			}
			
			c.close();
			db.close();
		}
		
		return ret;
	}
	
	/**
	 * Returns the most recently used guest's account and password, or null if there is none.
	 */
	protected static HashMap<String, String> readLastLoginGuest() {
		HashMap<String, String> ret = null;
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			Cursor c = db.rawQuery("SELECT account,password,userid FROM profiles WHERE regasguest=1 ORDER BY lastlogin DESC LIMIT 1", null);
			if (c.moveToNext()) {
				ret = new HashMap<String, String>();
				ret.put("account", c.getString(0));
				ret.put("password", c.getString(1));
			}
			
			c.close();
			db.close();
		}
		
		return ret;
	}
	
	/**
	 * Picks the most recent profile, optionally skipping guests. Without guests, the result is
	 * re-read through readLoginProfileByUserId, so among rows with that user ID the account
	 * ranking highest in checkAccountType is returned, which need not be the latest one.
	 */
	protected static HashMap<String, Object> readLastLoginProfile(boolean returnGuest) {
		HashMap<String, Object> ret = null;
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			String sql;
			if (returnGuest) {
				sql = "SELECT account,password,userid,lastlogin FROM profiles ORDER BY lastlogin DESC LIMIT 1";
			} else {
				sql = "SELECT account,password,userid,lastlogin FROM profiles WHERE regasguest=0 ORDER BY lastlogin DESC LIMIT 1";
			}
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToNext()) {
				ret = new HashMap<String, Object>();
				ret.put("account", c.getString(0));
				ret.put("password", c.getString(1));
				ret.put("userId", c.getInt(2));
				ret.put("lastLogin", c.getInt(3));
			}
			
			c.close();
			db.close();
		}
		
		if(!returnGuest && ret != null && ret.get("userId") != null) {
			ret = readLoginProfileByUserId((Integer) ret.get("userId"));
		}

		return ret;
	}

	protected static HashMap<String, Object> readLoginProfileByUserId(int userId) {
		HashMap<String, Object> ret = null;
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			String sql = "SELECT account,password,userid,lastlogin FROM profiles WHERE userid=" + userId;
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				if (ret == null) {
					ret = new HashMap<String, Object>();
					ret.put("account", c.getString(0));
					ret.put("password", c.getString(1));
					ret.put("userId", c.getInt(2));
					ret.put("lastLogin", c.getInt(3));
				} else {
					int newType = checkAccountType(c.getString(0));
					int oldType = checkAccountType((String)ret.get("account"));
					if(newType > oldType) {
						ret.put("account", c.getString(0));
						ret.put("password", c.getString(1));
						ret.put("userId", c.getInt(2));
						ret.put("lastLogin", c.getInt(3));
					}
				}
			}

			c.close();
			db.close();
		}

		return ret;
	}
	
	/**
	 * Returns the type and lastlogin of the most recently used third-party login, or null if none
	 * is saved.
	 */
	protected static HashMap<String, Object> readLastLoginOAuth() {
		HashMap<String, Object> ret = null;
		SQLiteDatabase db = openProfileDatabase();
		if (db != null) {
			Cursor c = db.rawQuery("SELECT type,lastlogin FROM oauths ORDER BY lastlogin DESC LIMIT 1", null);
			if (c.moveToNext()) {
				ret = new HashMap<String, Object>();
				ret.put("type", c.getString(0));
				ret.put("lastLogin", c.getInt(1));
			}
			
			c.close();
			db.close();
		}
		
		return ret;
	}
	
	private static int checkAccountType(String account){
		int type = 1;
		Pattern pattern = Pattern.compile("^1[0-9]{10}$");
		Matcher isNum = pattern.matcher(account);
		if(!account.equals("") && isNum.matches())
			type=3;
		else{
			isNum = Pattern.compile("[a-zA-Z0-9]+[a-zA-Z0-9_\\-\\.\\+]+@[a-zA-Z0-9]+[a-zA-Z0-9_\\-\\.]+").matcher(account);
			if(!account.equals("") && isNum.matches())
				type=2;
			else
				type=1;
		}
		return type;
	}
}
