/*
 * Wraps an iFlytek speech recognizer and an Android MediaPlayer for a Cocos2d-x game driven by
 * Lua. Static entry points reach the single object stored in Instance. Recording commands pass a
 * permission check and are posted to a Handler, which runs start, stop or cancel. Recognizer
 * results are collected into mResultText and handed, like volume and playback events, to
 * registered Lua functions on the GL thread. The constructor must run before any static method,
 * because they all dereference Instance or mSpeechHandler.
 */
package com.belberio.warfare;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpeechHelper{
    private static String TAG = "SpeechHelper";
    /**
     * Request code passed to Cocos2dxHelper.checkPermissions when setSpeachAction asks for
     * recording permissions.
     */
    public static int REQUEST_RECORD_AUDIO = 3000; 
    
    /**
     * Assigned by the constructor; every static accessor and both listeners route through it.
     */
    public static SpeechHelper Instance = null;
    
    /**
     * Created in the constructor and used by setSpeachAction to post start, stop and cancel
     * commands.
     */
    private static SpeechHandler mSpeechHandler = null;
    private Cocos2dxActivity mActivity = null;
    private SpeechRecognizer mIat;
    /**
     * Cleared by start and onBeginOfSpeech, appended to by onResult, read by getResultText and
     * passed whole to the Lua result callback.
     */
    public StringBuffer mResultText = new StringBuffer();
    
    /**
     * Handed to the recognizer as asr_audio_path so the recording is saved there; getAudioPath
     * exposes it to Lua.
     */
    private String mAudioPath = Cocos2dxHelper.getCocos2dxWritablePath() + "/iflytek/wavaudio.pcm";
    private String mLanguage = "zh_cn";
    private String mAccent = "mandarin";
    
    /**
     * Lua function handles from Cocos2dxLuaJavaBridge; 0 means none is registered, and each setter
     * releases the old handle before storing a new one.
     */
    private int mVolumeChangeFunc = 0;
    private int mOnResultFunc = 0;
    private int mCompleteFunc = 0;    
    private Toast mToast;

    private MediaPlayer voiceMediaPlayer;
    /**
     * Remembers whether background music was playing when recording or playback paused it, so it
     * is resumed only in that case.
     */
    private boolean isMusicPlaying = false;
    private boolean isVoicePlaying = false;
    private Queue<String> _voicePathQueue = new LinkedList<String>();
 
    /**
     * The recognizer utility is created before the recognizer itself, and the Handler is built
     * here so it binds to the constructing thread's Looper.
     */
    public SpeechHelper(Cocos2dxActivity activity)
    {
        mActivity = activity;       
        SpeechUtility.createUtility(activity, "appid=APP_ID_PLACEHOLDER");
        mIat = SpeechRecognizer.createRecognizer(mActivity, mInitListener);
        mToast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
        Instance = this;
        setParam();
        mSpeechHandler = new SpeechHandler(this);

        voiceMediaPlayer = null;
        mCurrentPath = null;
    }
    
    /**
     * Routes the Toast through the UI thread, since showTip is also called from recognizer
     * callbacks and from the Handler thread.
     */
    private void showTip(final String str) {
        Log.d(TAG, str);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mToast.setText(str);
                mToast.show();
            }
        });
    }

    /**
     * Cancels any running session before destroying the recognizer, and releases a voice player if
     * one is still held.
     */
    protected void destroy() {
        mIat.cancel();
        mIat.destroy();
        if (voiceMediaPlayer != null) {
            voiceMediaPlayer.release();
        }
    }
        
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            // A nonzero init code means the recognizer failed to initialise; it is logged and
            // shown as a toast.
            if (code != 0) {
                showTip("初始化失败,错误码："+code);
            }           
        }
    };
       
    /**
     * 听写UI监听器
     */
    private RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {
        // Forwards dialog results to the same onResult used by the plain listener.
        public void onResult(RecognizerResult results, boolean isLast) {
            Instance.onResult(results, isLast);
        }

        public void onError(SpeechError error) {
            showTip(error.getPlainDescription(true));
        }

    };
    
    @SuppressLint("SdCardPath")
    public void setParam() {
        mIat.setParameter("sample_rate", "8000");
        // 设置听写引擎
        mIat.setParameter("domain", "iat");
		// 设置语言
        if ("zh_cn".equals(mLanguage) || "zh_tw".equals(mLanguage) || "en_us".equals(mLanguage)) {
            mIat.setParameter("language", mLanguage);
        }
        
        if ("zh_cn".equals(mLanguage)) {
            if ("mandarin".equals(mAccent) || "henanese".equals(mAccent) || "cantonese".equals(mAccent)) {
                // 设置语言区域
                mIat.setParameter("accent", mAccent);
            }
        }

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理,单位：ms
        mIat.setParameter("vad_bos",  "4000");
        //设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音，单位：ms
        mIat.setParameter("vad_eos", "1000");

		// 设置标点符号,设置为“0”返回结果无标点,设置为“1”返回结果有标点
        mIat.setParameter("asr_ptt", "1");

        // 设置音频保存路径
		mIat.setParameter("asr_audio_path", mAudioPath);

    }

    /**
     * Saves and pauses the music state and reapplies parameters. It then cancels any session still
     * listening and clears the old text before listening again. A nonzero return is shown as a
     * toast.
     */
    void start()
    {    
        isMusicPlaying = Cocos2dxHelper.isBackgroundMusicPlaying();
        Log.d(TAG, "SpeechHelper start() code = " + isMusicPlaying);
        Cocos2dxHelper.pauseBackgroundMusic();
        
        setParam();
        if (mIat.isListening()) {
            mIat.cancel();
        } 
        mResultText.setLength(0);

        Log.d(TAG, "startListening");
        int ret = mIat.startListening(recognizerListener);
        if (ret != 0) {
            showTip("听写失败,错误码：" + ret);
        }
        // Taken even when startListening failed; stop uses it to compute the clip length.
        _recordStartTime = System.currentTimeMillis();
    }
    
    
    private RecognizerListener recognizerListener = new RecognizerListener()
    {

        @Override
        public void onBeginOfSpeech() {
            // Clears again at the start of actual speech, so text from a cancelled session is
            // dropped.
            mResultText.setLength(0);
        }

        @Override
        public void onEndOfSpeech() {
            
        }

        @Override
        public void onError(SpeechError error) {
            showTip(error.getPlainDescription(true));
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Instance.onResult(results, isLast);
        }

        @Override
        public void onVolumeChanged(final int volume, byte[] data) {
            // Volume arrives off the GL thread, so the Lua call is queued there with the level as
            // a decimal string.
            mActivity.runOnGLThread(new Runnable() {    
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mVolumeChangeFunc, Integer.toString(volume));
                }           
            });
        }
        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };
    
    void stop()
    {
        // Elapsed time rounded up to whole seconds: 2300 ms gives ceil(2.3) = 3.
        _voiceLength = (int)Math.ceil((System.currentTimeMillis() - _recordStartTime)/1000.0);
        // Stops recording without cancelling, so the final result can still reach onResult with
        // isLast set.
        mIat.stopListening();

        Log.d(TAG, "SpeechHelper start() code = " + isMusicPlaying);
        if (isMusicPlaying) {
            Cocos2dxHelper.resumeBackgroundMusic();
        }
    }
    
    void cancel() {
        // A cancelled recording counts as zero seconds long.
        _voiceLength = 0;
        mIat.cancel();
        Log.d(TAG, "SpeechHelper start() code = " + isMusicPlaying);
        if (isMusicPlaying) {
            Cocos2dxHelper.resumeBackgroundMusic();
        }        
    }
    /**
     * Plays one clip at a time and reports to the Lua completion function: an empty string on any
     * failure, or the clip duration when playback finishes. A null path returns without any
     * callback. Any player still held is stopped and released before a new one is created.
     */
    public void playVoiceInternal(String pPath) {

        if (pPath == null) {
            Log.e(TAG, "playVoiceInternal pPath is null");
            return;
        }
        isVoicePlaying = true;
        if (voiceMediaPlayer != null) {
            try {
                voiceMediaPlayer.stop();
                voiceMediaPlayer.release();
                voiceMediaPlayer = null;
            } catch (Exception e) {
                isVoicePlaying = false;
                Log.e(TAG, "play voice: error state");
                mActivity.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {  
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCompleteFunc, "");
                    }
                });            
            }
        }

        Log.e(TAG, pPath);
        voiceMediaPlayer = createMediaplayerFromAssets(pPath);
        if (voiceMediaPlayer == null) {
            isVoicePlaying = false;
            Log.e(TAG, "voice media player is null");
            mActivity.runOnGLThread(new Runnable()
            {
                @Override
                public void run() {  
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCompleteFunc, "");
                }
            });
        }else {
            voiceMediaPlayer.setLooping(false);
            // Read before start so the completion callback can report it; MediaPlayer gives it in
            // milliseconds.
            final int duration = voiceMediaPlayer.getDuration();
            try {
                // Music is paused only if it is playing, and the flag is set so the completion
                // handler knows to resume it.
                if (Cocos2dxHelper.isBackgroundMusicPlaying()) {
                    isMusicPlaying = true;                    
                    Cocos2dxHelper.pauseBackgroundMusic();
                }
                
                voiceMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The finished player is released inside its own completion callback, and
                        // the field is cleared only if it still holds it, not a newer clip's player.
                        mp.release();
                        if (voiceMediaPlayer == mp) {
                            voiceMediaPlayer = null;
                        }
                        isVoicePlaying = false; 
                        
                        if (isMusicPlaying) {
                            // The flag is cleared first so a later completion or stop does not
                            // resume the music a second time.
                            isMusicPlaying = false;
                            Cocos2dxHelper.resumeBackgroundMusic();
                        }
                        
                        mActivity.runOnGLThread(new Runnable()
                        {
                            @Override
                            public void run() {  
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCompleteFunc, ""+ duration );
                            }
                        });
                    }
                });

                voiceMediaPlayer.start();

            } catch (Exception e) {
                isVoicePlaying = false;                
                Log.e(TAG, "play voice: error state");  
                mActivity.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {  
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCompleteFunc, "");
                    }
                });                   
            }
        }
    }
    
    /**
     * A path starting with "/" is opened from the file system, for example the recorded
     * wavaudio.pcm. Any other path, such as "sounds/a.mp3", is read from the APK assets through a
     * descriptor with offset and length. The player is prepared synchronously; any exception
     * releases it and returns null.
     */
    private MediaPlayer createMediaplayerFromAssets(String pPath) {

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (pPath.startsWith("/")) {
                mediaPlayer.setDataSource(pPath);
            } else {
                AssetFileDescriptor assetFileDescriptor = mActivity.getAssets().openFd(
                        pPath);
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // The descriptor can be closed once setDataSource has returned.
                assetFileDescriptor.close();
            }

            mediaPlayer.prepare();
            mediaPlayer.setVolume(1.0f, 1.0f);
        } catch (Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return mediaPlayer;
    }    
    
    /**
     * Static entry points like this one are the methods Lua reaches through the bridge; each
     * delegates to Instance.
     */
    public static void playVoice(String pPath) {
        Instance.playVoiceInternal(pPath);    
    }
    
    public static String getResultText()
    {
        return Instance.mResultText.toString();
    }
    
    public static String getAudioPath() {
        return Instance.mAudioPath;
    }
    
    public static boolean getIsVoicePlaying() {
       return Instance.isVoicePlaying;
    }

    /**
     * The action is one of the SHConstant codes handled by SpeechHandler. The message is posted
     * only when checkPermissions returns true; otherwise this call does nothing further.
     */
    public static void setSpeachAction(int action)
    {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        List<String> permissionList = new ArrayList<>();
        permissionList.add("android.permission.RECORD_AUDIO");
        permissionList.add("android.permission.READ_EXTERNAL_STORAGE");
        permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissionList.add("android.permission.READ_PHONE_STATE");
        permissionList.add("android.permission.READ_CONTACTS");
        String message = "语音聊天需要录音和读写SD权限！";
        if (Cocos2dxHelper.checkPermissions(activity, permissionList, REQUEST_RECORD_AUDIO, message)) {
            Message msg = new Message();
            msg.what = action;
            mSpeechHandler.sendMessage(msg);
        }
    }     
        

    /**
     * Releasing the previous handle frees the Lua function it referenced; passing 0 leaves no
     * callback registered.
     */
    public static void setVolumeFunc(int luaCallbackFunction)
    {
        if (Instance.mVolumeChangeFunc != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(Instance.mVolumeChangeFunc);
        }
        Instance.mVolumeChangeFunc = luaCallbackFunction;
    }

    public static void setResultFunc(int luaCallbackFunction)
    {
        if (Instance.mOnResultFunc != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(Instance.mOnResultFunc);
        }
        Instance.mOnResultFunc = luaCallbackFunction;        
    }
    
    public static void setCompleteFunc(int luaCallbackFunction)
    {
        if (Instance.mCompleteFunc != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(Instance.mCompleteFunc);
        }
        Instance.mCompleteFunc = luaCallbackFunction;        
    }
    
    
    public static void setLanguage(String language)
    {
        // Only stored here; setParam applies it at the next start.
        Instance.mLanguage = language;
    }

    public static String getLanguage() {
        // Reads the recognizer's current parameter, so it returns the applied language, not one
        // set since the last start.
        return Instance.mIat.getParameter("language");          
    }
    
    public static void setAccent(String accent) {
        Instance.mAccent = accent;
    }

    public static String getAccent() {
        return Instance.mIat.getParameter("accent");  
    }
    
    /**
     * Each result is JSON with a "ws" array of words, each holding a "cw" candidate list. The
     * first candidate's "w" is appended, so {"ws":[{"cw":[{"w":"hi"}]},{"cw":[{"w":"."}]}]} adds
     * "hi.". Partial results accumulate across calls. On a parse error the words read so far stay
     * appended, and the Lua callback still fires when isLast is true.
     */
    private void onResult(RecognizerResult results, boolean isLast) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(results.getResultString());
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONObject items = words.getJSONObject(i);
                JSONArray cws = items.getJSONArray("cw");
                JSONObject obj = cws.getJSONObject(0);
                mResultText.append(obj.getString("w"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isLast) {
            mActivity.runOnGLThread(new Runnable()
            {
                @Override
                public void run() {  
                    // mResultText is read when the runnable runs on the GL thread, giving the text
                    // accumulated up to then.
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mOnResultFunc, mResultText.toString());
                }         
            });
        }
    }

    /**
     * Message codes are the SHConstant speech commands; other codes are ignored. A Handler built
     * with no Looper is bound to the thread that constructed SpeechHelper, so these calls run on
     * that thread.
     */
    static class SpeechHandler extends Handler {
        /**
         * Holds the helper weakly so the Handler does not keep it alive.
         */
        WeakReference<SpeechHelper> mReference;
        SpeechHandler(SpeechHelper helper) {
            mReference = new WeakReference<SpeechHelper>(helper);
        }
        
        @Override
        public void handleMessage(final Message msg) {
            switch(msg.what) {
                case SHConstant.SPEECH_START:
                    mReference.get().start();
                    break; 
                case SHConstant.SPEECH_STOP:
                    mReference.get().stop();
                    break;                 
                case SHConstant.SPEECH_CANCEL:
                    mReference.get().cancel();
                    break;                 
            }
            // After the switch, the message also goes to the default Handler processing.
            super.handleMessage(msg);
        }
    }
    private String mCurrentPath;
    /**
     * Set by start and read by stop to measure the recording.
     */
    private long _recordStartTime = 0;
    /**
     * Whole seconds computed by stop, or 0 after cancel.
     */
    private int _voiceLength = 0;
}
