package com.belberio.warfare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belberio.yeahsdk.YeahSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.gateway.GatewayServer;

/**
 * Starts the game as Android does, under Robolectric, against the gateway stand-in on 127.0.0.1,
 * and plays the Lua side: the statics are called, the dialogs' views pressed and typed into.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameRun {
    protected GatewayServer gateway;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startGame() throws Exception {
        gateway = GatewayServer.start();
        launch();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** A launch of the game: the SDK's singletons start anew, the device's data stays. */
    protected void launch() throws Exception {
        for (String name : new String[] {"WebServices", "UserAgency", "PayAgency"}) {
            setStatic(Class.forName("com.belberio.yeahsdk." + name), "_instance", null);
        }
        Class<?> utils = Class.forName("com.belberio.yeahsdk.Utils");
        setStatic(utils, "_popupWindow", null);
        ((List<?>) getStatic(utils, "_views")).clear();
        for (String name : new String[] {"_wechatAPI", "_weiboAPI", "_weiboShareAPI", "_weiboAppId", "_shareMessageReceiver", "mTencent", "_deviceId"}) {
            setStatic(YeahSDK.class, name, null);
        }
        setStatic(YeahSDK.class, "_loginWeiboVisible", false);
        setStatic(Class.forName("org.cocos2dx.lib.PhotoHelper"), "mPhotoHelper", null);
        Cocos2dxLuaJavaBridge.calls.clear();
        YeahSDK.GATEWAY_CN_CENTER = gateway.baseUrl();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the network answers come in. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The SDK's dialog, or null when none is up. */
    protected static Dialog popup() {
        try {
            Dialog dialog = (Dialog) getStatic(Class.forName("com.belberio.yeahsdk.Utils"), "_popupWindow");
            return dialog != null && dialog.isShowing() ? dialog : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(int id) {
        View view = popup().findViewById(id);
        if (view == null) {
            fail("no view " + id + " on the dialog");
        }
        return (T) view;
    }

    protected static void click(int id) {
        view(id).performClick();
        idle();
    }

    protected static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Waits until the dialog shows the view with this id. */
    protected static void waitForView(int id) {
        waitUntil("view " + id, () -> popup() != null && popup().findViewById(id) != null);
    }

    /** Waits for the alert dialog that shows this message: the network's wait dialogs are alerts too. */
    protected static android.app.AlertDialog waitForAlert(String message) {
        waitUntil("the alert " + message, () -> {
            android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing() && message.equals(String.valueOf(org.robolectric.Shadows.shadowOf(alert).getMessage()));
        });
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(toast()));
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    /** What the Lua side received, in order. */
    protected static List<String> lua() {
        List<String> calls = new ArrayList<String>();
        for (Cocos2dxLuaJavaBridge.Call call : Cocos2dxLuaJavaBridge.calls) {
            calls.add(call.toString());
        }
        return calls;
    }

    /** Opens the login menu and logs in as a guest, as Lua and a player would. */
    protected void loginAsGuest(int luaHandler) {
        int before = lua().size();
        AppActivity.showLoginMenu(luaHandler);
        waitForView(R.id.imgLoginGuest);
        click(R.id.imgLoginGuest);
        waitUntil("the guest login", () -> lua().size() == before + 2);
    }

    /** Opens the login menu and presses the account icon. */
    protected void openLoginDialog() {
        AppActivity.showLoginMenu(3);
        waitForView(R.id.imgLoginUser);
        click(R.id.imgLoginUser);
    }

    /** An account that already exists on the server, made through its API as another client would. */
    protected void registerOnServer(String name, String password) throws Exception {
        String token = new org.json.JSONObject(post("api/sdk/token.html", "")).getJSONObject("response").getString("access_token");
        post("api/sdk/register?access_token=" + token, "username=" + name + "&password=" + password);
    }

    private String post(String path, String body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(gateway.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    protected static Object getStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
