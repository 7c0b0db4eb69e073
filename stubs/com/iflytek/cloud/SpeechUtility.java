package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for iFlytek's speech service entry point (a cloud service is not rebuilt here): it only
 * keeps the parameters it was created with.
 */
public class SpeechUtility {
    private static SpeechUtility sUtility = null;
    private final String mParams;

    private SpeechUtility(String params) {
        mParams = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        sUtility = new SpeechUtility(params);
        return sUtility;
    }
}
