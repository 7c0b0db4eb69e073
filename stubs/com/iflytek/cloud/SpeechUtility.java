package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for iFlytek's speech service entry point (a cloud service is not rebuilt here): the
 * recognizer stand-in needs no account, so the parameters are only taken.
 */
public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
