package com.tencent.open.utils;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for QQ's thread helper: a handler on the main looper. */
public class ThreadManager {
    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
