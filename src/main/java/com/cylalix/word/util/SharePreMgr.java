/*
 * Stores an integer count per level key in the "word" preferences file, the same file SettingMgr
 * writes, and reads back 0 when nothing is stored.
 */
package com.cylalix.word.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreMgr {
    
    private static  SharePreMgr insMgr;
    
    private static Context context;

    /**
     * The context is captured only on the first call and later ones are ignored, so every read and
     * write goes through that first context.
     */
    public static  SharePreMgr getInsMgr(Context c) {
        if(insMgr == null){
            insMgr = new SharePreMgr();
            context = c;
        }
        
        return insMgr;
    }    
    
    public void storeHasReadCount(int count, String level){
        
        store(level, count);
    }
    
    public int getCount(String level){
        
        return getInt(level);
    }
    
    private void store(String key ,int value) {
        SharedPreferences prefs = context.getSharedPreferences("word", context.MODE_PRIVATE);
        SharedPreferences.Editor dEditor = prefs.edit();
        dEditor.putInt(key, value);
        dEditor.commit();
    }
    private int getInt(String key) {
        SharedPreferences prefs = context.getSharedPreferences("word", context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }
}
