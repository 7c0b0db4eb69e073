/*
 * Exercises the share center and the third-party logins that use the same agency. setUpShare fills
 * the picture red, sets app credentials and installs a callback that records each share result as
 * "platform success message" in shared, which the tests read by index in call order. A test opens
 * the center through share or shareLocalFile, then plays the other app's reply: answer builds the
 * activity that app would start, and replies to launches made for a result arrive through
 * receiveResult. The login tests check what Lua received and which requests the gateway saw, in
 * order.
 */
package com.belberio.warfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.belberio.warfare.weiboshare.WBShareActivity;
import com.belberio.warfare.wxapi.WXEntryActivity;
import com.belberio.yeahsdk.ShareAgency;
import com.belberio.yeahsdk.YeahSDK;
import com.belberio.yeahsdk.handler.ShareAgencyCallbackHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

public class ShareJobsTest extends GameRun {
    /**
     * Filled by the callback in call order; tests read results by index.
     */
    private final List<String> shared = new ArrayList<String>();
    private final Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

    @Before
    public void setUpShare() {
        // Filled red before each test; this image is what shareLocalFile and the web test compress
        // to PNG.
        picture.eraseColor(Color.RED);
        YeahSDK.setQqInfo("QQ_APP_ID", "QQ_APP_SECRET");
        YeahSDK.setWeiboInfo("WEIBO_APP_ID", "WEIBO_APP_SECRET", false);
        ShareAgency.getInstance().setCallbackHandler(new ShareAgencyCallbackHandler() {
            @Override
            public void userShareSucceed(String platform, Boolean success, String message) {
                shared.add(platform + " " + success + " " + message);
            }
        });
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * "all" opens the center with the supported platforms; a platform name shares to it directly,
     * and an unknown name opens and starts nothing.
     */
    private void share(String platform) {
        ShareAgency.getInstance().showShareCenterDialog(picture, "标题", "内容", "http://game.example/share", platform);
        idle();
    }

    /** Shares the picture from a file on the device; the file's path. */
    private String shareLocalFile(String platform) throws Exception {
        // The file goes in the app's cache dir, so the path handed to the share is a real,
        // readable file that the QQ test expects back as imageLocalUrl.
        File file = new File(activity.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // "local" marks the first argument as a file path; the web test passes "web" with a URL
        // instead.
        ShareAgency.getInstance().showShareCenterDialog(file.getPath(), "local", "标题", "内容", "http://game.example/share", platform);
        idle();
        return file.getPath();
    }

    /** The app that was started answers: Android starts the activity named in its intent. */
    private <T extends Activity> void answer(Class<T> entry) {
        // Takes the next started intent off the queue, so each answer consumes one launch; two
        // replies need two launches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(entry.getName(), intent.getComponent().getClassName());
        // setup runs the create, start and resume steps, in which the entry activity reads the
        // reply carried in the intent.
        Robolectric.buildActivity(entry, intent).setup();
        idle();
    }

    @Test
    public void shareCenterShowsOnlyTheSupportedPlatforms() {
        share("all");
        for (int id : new int[] {R.id.wechatFriendLayout, R.id.wechatZoneLayout, R.id.qqFriendLayout, R.id.qqZoneLayout, R.id.weiboZoneLayout}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        // weiboFriendLayout stays hidden while the other five show.
        assertEquals(View.GONE, view(R.id.weiboFriendLayout).getVisibility());
        click(R.id.imgShareClose);
        assertNull(popup());

        // An unknown platform opens no popup and starts no activity.
        share("nosuch");
        assertNull(popup());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareCenterTakesALocalFileAndAWebImage() throws Exception {
        shareLocalFile("all");
        assertEquals(View.VISIBLE, view(R.id.qqZoneLayout).getVisibility());
        click(R.id.imgShareClose);
        // A file that is not there: the bundled logo is shared.
        ShareAgency.getInstance().showShareCenterDialog(new File(activity.getCacheDir(), "gone.png").getPath(), "local", "标题", "内容", "http://game.example/share", "all");
        idle();
        click(R.id.imgShareClose);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; the URL below is built from the port it chose.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/pic.png", exchange -> {
            // The length header equals the PNG bytes written, so the reader receives the whole
            // image.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            ShareAgency.getInstance().showShareCenterDialog("http://127.0.0.1:" + images.getAddress().getPort() + "/pic.png", "web", "标题", "内容", "http://game.example/share", "all");
            // The wechat friend icon appearing shows the center opened after the download; stop(0)
            // sits in finally so the server never outlives the test.
            waitForView(R.id.imgShareWechatFriend);
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void wechatFriendAndMomentsShareThroughWechat() {
        share("wechatFriend");
        // With no package installed, a direct wechatFriend share only shows the not-installed
        // toast.
        assertEquals("未安装微信或微信版本过低", toast());

        install("com.tencent.mm");
        share("all");
        // The friend share goes through the center's icon and the moments share through the
        // platform name; each launch gets its own answer.
        click(R.id.imgShareWechatFriend);
        answer(WXEntryActivity.class);
        share("wechatZone");
        answer(WXEntryActivity.class);
        assertEquals(2, shared.size());
        // The pattern checks OK, then digits, then the platform twice, without pinning the number.
        assertTrue(shared.get(0), shared.get(0).matches("wechatFriend true OK\\d+\\|wechatFriend:wechatFriend"));
        assertTrue(shared.get(1), shared.get(1).startsWith("wechatZone true OK"));
    }

    @Test
    public void qqSharesAreAnsweredThroughTheActivityResult() throws Exception {
        String file = shareLocalFile("qqFriend");
        // A local file's path is passed on unchanged as imageLocalUrl.
        assertEquals(file, shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("imageLocalUrl"));

        share("qqFriend");
        ShadowActivity.IntentForResult friend = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10103, friend.requestCode);
        assertEquals("标题", friend.intent.getStringExtra("title"));
        // A bitmap share is first written to a file, whose path is _imgPath followed by _imgName.
        assertEquals(ShareAgency.getInstance()._imgPath + ShareAgency.getInstance()._imgName, friend.intent.getStringExtra("imageLocalUrl"));
        // RESULT_OK with ret 0 is reported as success with message OK.
        shadowOf(activity).receiveResult(friend.intent, Activity.RESULT_OK, new Intent().putExtra("ret", 0));
        assertEquals("qqFriend true OK", shared.get(0));

        share("qqZone");
        ShadowActivity.IntentForResult zone = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10104, zone.requestCode);
        // A canceled result with no data is reported as onCancel.
        shadowOf(activity).receiveResult(zone.intent, Activity.RESULT_CANCELED, null);
        assertEquals("qqZone false onCancel", shared.get(1));

        share("qqZone");
        zone = shadowOf(activity).getNextStartedActivityForResult();
        // An error_code in the data makes the share fail, and the message joins error_msg and
        // error_detail.
        shadowOf(activity).receiveResult(zone.intent, Activity.RESULT_OK, new Intent().putExtra("error_code", -6).putExtra("error_msg", "denied").putExtra("error_detail", "no"));
        assertEquals("qqZone false errorMsg: denied|errorDetail:no", shared.get(2));
    }

    @Test
    public void weiboSharesAnswerThroughTheShareActivityAndBroadcast() {
        // The first share runs without the weibo app installed and the second with it; both come
        // back through WBShareActivity as success.
        share("weiboZone");
        answer(WBShareActivity.class);
        assertEquals("weiboZone true OK", shared.get(0));
        assertEquals("成功返回app", toast());

        install("com.sina.weibo");
        share("weiboZone");
        answer(WBShareActivity.class);
        assertEquals("weiboZone true OK", shared.get(1));
    }

    @Test
    public void wechatLoginRefusedGivesTheFailure() {
        YeahSDK.setWechatInfo("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", true);
        AppActivity.showLoginMenu(6);
        waitForView(R.id.imgLoginWechat);
        assertEquals(View.VISIBLE, view(R.id.layoutLoginWechat).getVisibility());
        click(R.id.imgLoginWechat);
        // Without the package the login is refused by toast before anything is launched.
        assertEquals(string(R.string.wechat_unavailable), toast());

        install("com.tencent.mm");
        click(R.id.imgLoginWechat);
        answer(WXEntryActivity.class);
        // This reply is read as a failed authorization: a toast, and Lua receives nothing.
        assertEquals(string(R.string.wechat_auth_error), toast());
        assertTrue(lua().isEmpty());
    }

    @Test
    public void weiboLoginLinksTheSavedGuestAndReachesLua() throws Exception {
        // The guest logged in first is what the weibo login offers to link.
        loginAsGuest(1);
        YeahSDK.setWeiboInfo("WEIBO_APP_ID", "WEIBO_APP_SECRET", true);
        AppActivity.showLoginMenu(8);
        waitForView(R.id.imgLoginWeibo);
        click(R.id.imgLoginWeibo);
        ShadowActivity.IntentForResult sso = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(32973, sso.requestCode);
        shadowOf(activity).receiveResult(sso.intent, Activity.RESULT_OK, new Intent()
                .putExtra("uid", "5550001").putExtra("access_token", "tok").putExtra("refresh_token", "ref").putExtra("expires_in", "0"));
        // Confirming the prompt links the saved guest, so login_connect carries user_type=weibo
        // and the guest's username.
        waitForAlert(string(R.string.tip_bind_weibo)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The guest login left two Lua entries and this login adds two, so index 2 is the callback
        // for id 8.
        waitUntil("the login", () -> lua().size() == 4);
        assertTrue(lua().get(2), lua().get(2).startsWith("callLuaFunctionWithString(8, 10001###yw10001###"));
        String link = gateway.received.get(gateway.received.size() - 1);
        assertTrue(link, link.startsWith("api/sdk/login_connect ") && link.contains("user_type=weibo") && link.contains("username=yw10001"));

        // The Weibo token has expired and the server no longer holds the SDK's token: SSO again, the
        // token is refreshed and check_connect sent again, and the linked account logs in.
        Object services = getStatic(Class.forName("com.belberio.yeahsdk.WebServices"), "_instance");
        // The token is a private field of the singleton held in _instance, so it is swapped by
        // reflection.
        Field token = services.getClass().getDeclaredField("_accessToken");
        token.setAccessible(true);
        token.set(services, "stale");
        // Requests made before this point are left out of the path comparison.
        int sent = gateway.received.size();
        AppActivity.showLoginMenu(9);
        waitForView(R.id.imgLoginWeibo);
        click(R.id.imgLoginWeibo);
        sso = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(sso.intent, Activity.RESULT_OK, new Intent()
                .putExtra("uid", "5550001").putExtra("access_token", "tok2").putExtra("refresh_token", "ref").putExtra("expires_in", "3600"));
        waitUntil("the linked login", () -> lua().size() == 6);
        assertTrue(lua().get(4), lua().get(4).startsWith("callLuaFunctionWithString(9, 10001###yw10001###"));
        List<String> paths = new ArrayList<String>();
        for (String call : gateway.received.subList(sent, gateway.received.size())) {
            // Each received entry is a path, a space, then its parameters; only the path is kept.
            paths.add(call.substring(0, call.indexOf(' ')));
        }
        // check_connect is sent twice, with the token refresh between them, and only then
        // login_connect.
        assertEquals(Arrays.asList("api/sdk/check_connect", "api/sdk/token.html", "api/sdk/check_connect", "api/sdk/login_connect"), paths);
    }
}
