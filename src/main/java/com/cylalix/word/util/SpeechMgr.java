/*
 * Speaks English words, preferring a recorded mp3 named after the word in the wordpro folder on
 * external storage and falling back to the platform TextToSpeech engine. init creates the engine
 * once, and its asynchronous onInit sets the US locale and reports SPEECH_INIT_SUCCESS or
 * SPEECH_INIT_FAILED to the handler passed to init. speech uses the engine only after a successful
 * onInit, so a word with no file produces no sound before then.
 */
package com.cylalix.word.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.umeng.common.Log;

import java.io.File;
import java.util.Locale;

public class SpeechMgr implements TextToSpeech.OnInitListener {
    private static final String TAG = "SpeechMgr";

    public static final int SPEECH_INIT_SUCCESS = 301;

    private static  SpeechMgr instance;
    
    public static final int SPEECH_INIT_FAILED = 302;
    
    private Handler handler;
    
    private Activity activity;
    
    private static TextToSpeech mTts;
    
    private boolean isEnable;
    public static SpeechMgr getInstance() {
        if(instance == null){
            instance = new SpeechMgr();
        }
        return instance;
    }
    
    /**
     * mTts is static, so once the first engine exists, later calls change neither the handler nor
     * the activity; uninit clears the engine so the next init starts over.
     */
    public void init(Activity activity, Handler handler) {
        if(mTts == null){      
            Log.e(TAG, "init");
            mTts = new TextToSpeech(activity, instance);
            this.handler = handler;
            this.activity = activity;
         };
    }
    
    @Override
    public void onInit(int status) {
        Log.e(TAG, "onInit:" + status);
        if (status == TextToSpeech.SUCCESS) {

            if(mTts == null){return; };
            
            int result = mTts.setLanguage(Locale.US);

            // Missing voice data or an unsupported language count as failure; any other result
            // enables speech.
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                isEnable = false;
                handler.sendEmptyMessage(SPEECH_INIT_FAILED);                
            } else {
                isEnable = true;
                handler.sendEmptyMessage(SPEECH_INIT_SUCCESS);
            }
        } else {
            handler.sendEmptyMessage(SPEECH_INIT_FAILED);
        }
    }
    
    private void installTTS(Context context) {
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        context.startActivity(installIntent);
    }
    
    public void speech(Context c, String word,String example){
        
        // For the word "apple", the file checked is apple.mp3 under wordpro; if it exists, it
        // plays through NetWorkMusicPlay.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/wordpro/" + word + ".mp3";
        File file = new File(path);
        if (!file.exists()) {
            if(isEnable) {
                if(mTts != null){                   
                    mTts.speak(word,TextToSpeech.QUEUE_ADD, null);
                }
            }

        } else {

            NetWorkMusicPlay.getInstance().play(c, path);
        }
    }
    
    public void uninit() {
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
            mTts = null;
        }
    }
}
