package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Cocos2d-x engine's helper: the writable path, the engine's background music as
 * one flag, runtime permission checks and the activity-result listeners.
 */
public class Cocos2dxHelper {
    private static final Set<PreferenceManager.OnActivityResultListener> sOnActivityResultListeners = new LinkedHashSet<PreferenceManager.OnActivityResultListener>();
    private static boolean sBackgroundMusicPlaying = false;

    public static String getCocos2dxWritablePath() {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
    }

    public static boolean isBackgroundMusicPlaying() {
        return sBackgroundMusicPlaying;
    }

    /**
     * Both music calls only set the flag and play or pause nothing, unlike the engine's helper,
     * which drives its background music player.
     */
    public static void pauseBackgroundMusic() {
        sBackgroundMusicPlaying = false;
    }

    public static void resumeBackgroundMusic() {
        sBackgroundMusicPlaying = true;
    }

    public static boolean checkPermission(Context context, String permission, int requestCode, String message) {
        List<String> permissions = new ArrayList<String>();
        permissions.add(permission);
        return checkPermissions((Activity) context, permissions, requestCode, message);
    }

    /**
     * True when every permission is granted; otherwise shows the message, asks for the missing
     * ones with the request code and returns false.
     */
    public static boolean checkPermissions(Activity activity, List<String> permissions, int requestCode, String message) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        sOnActivityResultListeners.add(listener);
    }

    static Set<PreferenceManager.OnActivityResultListener> getOnActivityResultListeners() {
        return sOnActivityResultListeners;
    }
}
