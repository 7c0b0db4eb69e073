/*
 * Checks the game's device-facing statics under Robolectric: device info, URLs and the clipboard,
 * alert dialogs, local notifications, speech recognition, voice playback, gallery and camera
 * photos, and teardown. Each test calls a static as Lua would and runs the main looper with
 * idle(). It then reads Robolectric's shadows for started intents, permission requests, alarms and
 * notifications, along with the Lua calls recorded by Cocos2dxLuaJavaBridge. Permissions start
 * ungranted, so tests that need them grant them through the application shadow first. Native
 * graphics mode gives real JPEG encoding and decoding, which the photo tests need in order to
 * measure sizes.
 */
package com.belberio.warfare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.PhotoHelper;
import com.belberio.yeahsdk.WBShareMessageReceiver;
import com.iflytek.cloud.SpeechRecognizer;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest extends GameRun {
    /**
     * Granting all of these lets a speech start go ahead instead of asking for permission.
     */
    private static final String[] SPEECH_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};

    /**
     * Writes a solid blue JPEG of the given size into the external cache dir, standing for the
     * file a picker, camera or crop would produce.
     */
    private File image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(activity.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private byte[] photoBytes() {
        // The bytes call is second to last because the last call is the release of the Lua
        // handler.
        Cocos2dxLuaJavaBridge.Call call = Cocos2dxLuaJavaBridge.calls.get(Cocos2dxLuaJavaBridge.calls.size() - 2);
        assertEquals("callLuaFunctionWithBytes", call.method);
        return (byte[]) call.value;
    }

    @Test
    public void deviceInfoAsksForThePhoneStateFirst() {
        assertEquals("yeahandroid", Platform.getChannel());
        assertEquals("104743", Platform.getSubChannel());
        assertEquals("unknown", Platform.getDeviceId());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2000, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, the id is read from TelephonyManager, whose shadow is
        // given this value.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        assertEquals("860000000000001", Platform.getDeviceId());
        assertEquals("02:00:00:00:00:00", Platform.getMAC());
        // The version is Android followed by the API level the test runs at.
        assertEquals("Android 35", Platform.getOSVersion());
        assertEquals(1, Platform.getAppVersion());
    }

    @Test
    public void openUrlAndCopyToClipboard() {
        Platform.openUrl("http://game.example/news");
        // openUrl starts an ACTION_VIEW intent with the URL as its data.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://game.example/news", view.getDataString());
        Platform.copyToClipboard("邀请码 ABC");
        // Runs the main looper before reading the clipboard, so a write posted to it has taken
        // effect.
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 ABC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void alertViewCallsLuaOnceOnOk() {
        Platform.showAlertView("公告", "服务器维护", "好的", "取消", 11);
        // waitForAlert matches on the message, so a network wait alert is not taken for this one.
        AlertDialog dialog = waitForAlert("服务器维护");
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing OK retains handler 11, calls it once with an empty string, then releases it.
        assertEquals(Arrays.asList("retainLuaFunction(11)", "callLuaFunctionWithString(11, )", "releaseLuaFunction(11)"), lua());

        Platform.showAlertView("公告", "只有确定", "好的", "", 12);
        // With an empty cancel text, the negative button is not shown.
        assertFalse(waitForAlert("只有确定").getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void notificationsAreScheduledPostedAndRemoved() throws Exception {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // The arguments are delay, title, text, repeating flag, interval and sound name. The
        // interval of 3600 ends up on the alarm as 3600 * 1000 ms.
        LocalNotificationManager.addNotification(60, "体力已满", "快回来战斗", false, 0, "");
        LocalNotificationManager.addNotification(10, "每日签到", "签到领奖", true, 3600, "bell");
        idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm repeating = alarms.getScheduledAlarms().get(0);
        assertEquals(3600 * 1000L, repeating.interval);

        // Fires the one-time alarm: AlarmReceiver posts under NOTIFICATION_ID, with the default
        // sound since no sound name was given.
        alarms.getScheduledAlarms().get(1).operation.send();
        idle();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getNotification(AlarmReceiver.NOTIFICATION_ID);
        assertEquals("体力已满", shadowOf(posted).getContentTitle().toString());
        assertEquals("快回来战斗", shadowOf(posted).getContentText().toString());
        assertTrue((posted.defaults & Notification.DEFAULT_SOUND) != 0);

        // The repeating alarm's sound name becomes an android.resource URI under the game's
        // package.
        repeating.operation.send();
        idle();
        posted = shadowOf(notifications).getNotification(AlarmReceiver.NOTIFICATION_ID);
        assertEquals(Uri.parse("android.resource://com.belberio.warfare/bell"), posted.sound);

        // A new process starts its request codes at 0 again; the earlier launch's alarm 1 is still set.
        LocalNotificationManager.PushCount = 0;
        setStatic(LocalNotificationManager.class, "requestCodeSet", new java.util.HashSet<String>());
        LocalNotificationManager.addNotification(30, "体力已满", "快回来战斗", false, 0, "");
        // removeAllNotifications must also cancel alarms this process never recorded, such as the
        // earlier launch's. It leaves no alarm and no notification.
        LocalNotificationManager.removeAllNotifications();
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void speechAsksPermissionThenRecognisesAndPausesMusic() {
        SpeechHelper.setResultFunc(21);
        SpeechHelper.setVolumeFunc(22);
        // Without the permissions, the first start asks for them under request code 3000.
        SpeechHelper.setSpeachAction(SHConstant.SPEECH_START);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3000, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(SPEECH_PERMISSIONS);
        // Music is playing before the start. Starting the recognizer pauses it, and stopping it
        // resumes the music.
        Cocos2dxHelper.resumeBackgroundMusic();
        SpeechHelper.setSpeachAction(SHConstant.SPEECH_START);
        idle();
        assertFalse(Cocos2dxHelper.isBackgroundMusicPlaying());
        // say hands the recognizer these pieces of text as results.
        SpeechRecognizer.say("你好", "世界");
        SpeechHelper.setSpeachAction(SHConstant.SPEECH_STOP);
        idle();
        // Each piece sends one volume call to handler 22. At stop, the pieces are joined into a
        // single result for handler 21, which getResultText also returns.
        assertEquals(Arrays.asList("callLuaFunctionWithString(22, 10)", "callLuaFunctionWithString(22, 10)", "callLuaFunctionWithString(21, 你好世界)"), lua());
        assertEquals("你好世界", SpeechHelper.getResultText());
        assertTrue(Cocos2dxHelper.isBackgroundMusicPlaying());

        SpeechHelper.setSpeachAction(SHConstant.SPEECH_START);
        idle();
        SpeechRecognizer.say("取消");
        SpeechHelper.setSpeachAction(SHConstant.SPEECH_CANCEL);
        idle();
        // Cancel adds only the volume call for the cancelled piece, with no result, and the music
        // resumes.
        assertEquals(4, lua().size());
        assertTrue(Cocos2dxHelper.isBackgroundMusicPlaying());
    }

    @Test
    public void speechLanguageAndAccentReachTheRecognizer() {
        shadowOf(activity.getApplication()).grantPermissions(SPEECH_PERMISSIONS);
        // The language and accent set before a start are read back unchanged, and a later change
        // of language takes effect on the next start.
        SpeechHelper.setLanguage("zh_cn");
        SpeechHelper.setAccent("cantonese");
        SpeechHelper.setSpeachAction(SHConstant.SPEECH_START);
        idle();
        assertEquals("zh_cn", SpeechHelper.getLanguage());
        assertEquals("cantonese", SpeechHelper.getAccent());
        SpeechHelper.setLanguage("en_us");
        SpeechHelper.setSpeachAction(SHConstant.SPEECH_START);
        idle();
        assertEquals("en_us", SpeechHelper.getLanguage());
        assertTrue(SpeechHelper.getAudioPath().endsWith("/iflytek/wavaudio.pcm"));
    }

    @Test
    public void voicePlaysAndReportsItsDuration() throws Exception {
        File voice = new File(activity.getCacheDir(), "voice.amr");
        voice.createNewFile();
        // Robolectric's media player reports a 1500 ms duration for this file, so 1600 ms of
        // looper time is enough to reach completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        SpeechHelper.setCompleteFunc(23);
        SpeechHelper.playVoice(voice.getPath());
        assertTrue(SpeechHelper.getIsVoicePlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(SpeechHelper.getIsVoicePlaying());
        // On completion, the complete handler gets the duration in milliseconds.
        assertEquals(Arrays.asList("callLuaFunctionWithString(23, 1500)"), lua());

        // No media info is known for this path, so playback fails, the same handler gets an empty
        // string, and playing is false.
        SpeechHelper.playVoice("sounds/missing.amr");
        idle();
        assertEquals("callLuaFunctionWithString(23, )", lua().get(1));
        assertFalse(SpeechHelper.getIsVoicePlaying());
    }

    @Test
    public void galleryPhotoIsFittedAndCompressedForLua() throws Exception {
        // The arguments are source, largest width, largest height, byte limit, Lua handler and
        // crop flag.
        PhotoHelper.syncGetPhoto("MediaStore", 50, 25, 1000, 31, false);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // Another screen's answer, without data, is not taken for the pick.
        activity.onActivityResult(4242, Activity.RESULT_OK, null);
        idle();
        assertTrue(lua().isEmpty());
        // The device's media store hands over a 100x100 picture for any file.
        File picked = image("picked.jpg", 100, 100);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        byte[] jpeg = photoBytes();
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Fitted into 50x25 with its ratio kept, the 100x100 picture scales by min(50/100, 25/100)
        // = 0.25 to 25x25.
        assertEquals(25, sent.getWidth());
        assertEquals(25, sent.getHeight());
        assertTrue(jpeg.length <= 1000);
        assertEquals("releaseLuaFunction(31)", lua().get(lua().size() - 1));
    }

    @Test
    public void cameraStartsOncePermittedAndCrops() throws Exception {
        // Camera with cropping: the first step asks for permissions under PhotoHelper's request
        // code.
        PhotoHelper.syncGetPhoto("Camera", 50, 50, 100000, 32, true);
        idle();
        assertEquals(PhotoHelper.REQUEST_TAKE_PHOTO_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drains any started activity, so the null check after the denial sees only what the
        // denial started.
        shadowOf(activity).getNextStartedActivityForResult();
        // A denial toasts and starts no camera.
        activity.onRequestPermissionsResult(PhotoHelper.REQUEST_TAKE_PHOTO_PERMISSION, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("some permission is denied", toast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, which is PERMISSION_GRANTED for each asked permission.
        int[] granted = new int[asked.length];
        activity.onRequestPermissionsResult(PhotoHelper.REQUEST_TAKE_PHOTO_PERMISSION, asked, granted);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the EXTRA_OUTPUT URI; a 120x120 file of that name is made, as the
        // camera would.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(shot.getPath()).getName(), 120, 120);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // With cropping on, the camera's answer starts the CROP action on the shot's URI, with its
        // own output URI.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(shot, crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The cropped picture is 100x40. Fitted into 50x50 it scales by min(50/100, 50/40) = 0.5
        // to 50x20.
        image(new File(cropped.getPath()).getName(), 100, 40);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        idle();
        byte[] jpeg = photoBytes();
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(50, sent.getWidth());
        assertEquals(20, sent.getHeight());
        // A second crop answer with no request pending reaches no Lua function.
        activity.onActivityResult(crop.requestCode, Activity.RESULT_OK, null);
        idle();
        // Only the bytes call and the release from the first answer remain.
        assertEquals(2, lua().size());
    }

    @Test
    public void destroyReleasesTheSdkAndTheRecognizer() {
        // Weibo info is set so the teardown can be checked for a share receiver left registered.
        com.belberio.yeahsdk.YeahSDK.setWeiboInfo("WEIBO_APP_ID", "WEIBO_APP_SECRET", false);
        shadowOf(activity.getApplication()).grantPermissions(SPEECH_PERMISSIONS);
        SpeechHelper.setVolumeFunc(22);
        SpeechHelper.setSpeachAction(SHConstant.SPEECH_START);
        idle();
        // Pauses, stops and destroys as Android would; results arriving after this must reach no
        // Lua handler.
        controller.pause().stop().destroy();
        SpeechRecognizer.say("还在吗");
        idle();
        assertTrue(lua().isEmpty());
        // No WBShareMessageReceiver may remain among the registered receivers.
        for (ShadowApplication.Wrapper registered : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(registered.broadcastReceiver instanceof WBShareMessageReceiver);
        }
    }
}
