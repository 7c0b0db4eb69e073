package com.iflytek.cloud;

/** Stand-in for iFlytek's recognition result: the engine's JSON text. */
public class RecognizerResult {
    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
