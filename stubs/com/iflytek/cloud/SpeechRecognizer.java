package com.iflytek.cloud;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for iFlytek's speech recognizer (a device and a cloud service are not rebuilt here).
 * Its microphone is the static say(): while listening, each word said is reported as a volume
 * change, and stopListening hands all the words over as one result in the engine's JSON.
 */
public class SpeechRecognizer {
    private static SpeechRecognizer sRecognizer = null;

    private final Map<String, String> mParameters = new HashMap<String, String>();
    private final List<String> mWords = new ArrayList<String>();
    private RecognizerListener mListener = null;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        sRecognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return sRecognizer;
    }

    /** The microphone: words said while the last created recognizer listens. */
    public static void say(String... words) {
        SpeechRecognizer recognizer = sRecognizer;
        if (recognizer == null || recognizer.mListener == null) {
            return;
        }
        for (String word : words) {
            recognizer.mWords.add(word);
            recognizer.mListener.onVolumeChanged(Math.min(30, word.length() * 5), word.getBytes());
        }
    }

    public boolean setParameter(String key, String value) {
        mParameters.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return mParameters.get(key);
    }

    public int startListening(RecognizerListener listener) {
        mWords.clear();
        mListener = listener;
        listener.onBeginOfSpeech();
        return 0;
    }

    public void stopListening() {
        RecognizerListener listener = mListener;
        if (listener == null) {
            return;
        }
        mListener = null;
        listener.onEndOfSpeech();
        try {
            JSONArray ws = new JSONArray();
            for (String word : mWords) {
                JSONArray cw = new JSONArray().put(new JSONObject().put("w", word));
                ws.put(new JSONObject().put("cw", cw));
            }
            listener.onResult(new RecognizerResult(new JSONObject().put("ws", ws).toString()), true);
        } catch (JSONException e) {
            listener.onError(new SpeechError(10109, e.getMessage()));
        }
        mWords.clear();
    }

    public void cancel() {
        mListener = null;
        mWords.clear();
    }

    public boolean isListening() {
        return mListener != null;
    }

    public boolean destroy() {
        cancel();
        if (sRecognizer == this) {
            sRecognizer = null;
        }
        return true;
    }
}
