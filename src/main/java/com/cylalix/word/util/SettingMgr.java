/*
 * Reads and writes settings in the "word" preferences file, which SharePreMgr also uses. Besides
 * plain boolean and string values, it saves a boolean array per position as one comma-joined
 * string under the key "pos:" plus that position.
 */
package com.cylalix.word.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingMgr {

    public static String KY_EX_KEY  =  "zt";
    
    public static String KY_EX_KEY2  =  "zt2";
    
    public static String FRIST   = "frist";

    /**
     * For example, pos 2 with {true, false, true} is saved as "true,false,true" under "pos:2";
     * commit writes synchronously.
     */
    public static void storeSetting(Context context, int pos, boolean[] ds) {
        SharedPreferences prefs = context.getSharedPreferences("word", context.MODE_PRIVATE);
        SharedPreferences.Editor dEditor = prefs.edit();
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < ds.length; i++) {            
            tmp.append(ds[i]);
            if(i != (ds.length - 1)){
                tmp.append(",");
            }
        }
        dEditor.putString("pos:" + pos, tmp.toString());
        dEditor.commit();
    }

    /**
     * Splits the stored string back, so the array length follows what was saved, and any part
     * other than "true" in any case becomes false. With nothing stored it returns six false
     * values. An empty array saved earlier reads back as a single false, because splitting an
     * empty string yields one empty part.
     */
    public static boolean[] getSetting(Context context, int pos) {
        boolean[] ret;
        SharedPreferences prefs = context.getSharedPreferences("word", context.MODE_PRIVATE);
        String tmp = prefs.getString("pos:" + pos, null);
        if (tmp != null) {
            String[] s = tmp.split(",");
            ret = new boolean[s.length];
            for (int i = 0; i < s.length; i++) {
                ret[i] = "true".equalsIgnoreCase(s[i]);
            }
            
            return ret;
            
        }else{
            ret = new boolean[6];
            for(int i =0 ;i < ret.length ; i++) {
                ret[i] = false;
            }
        }       
        
        return ret;

    }
    
    /**
     * False when the key was never stored.
     */
    public static boolean getBooleanVaule(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("word", context.MODE_PRIVATE);
        Boolean ret = prefs.getBoolean(key, false);
        return ret;
    }
    
    public static void storeBooleanVaule(Context context, String key, boolean b) {
        SharedPreferences prefs = context.getSharedPreferences("word", context.MODE_PRIVATE);
        SharedPreferences.Editor dEditor = prefs.edit();
        dEditor.putBoolean(key , b);
        dEditor.commit();
    }
    
    /**
     * Null when the key was never stored.
     */
    public static String getStringVaule(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("word", context.MODE_PRIVATE);
        String ret = prefs.getString(key , null);
        return ret;
    }
    
    public static void storeStringVaule(Context context, String key, String v) {
        SharedPreferences prefs = context.getSharedPreferences("word", context.MODE_PRIVATE);
        SharedPreferences.Editor dEditor = prefs.edit();
        dEditor.putString(key , v);
        dEditor.commit();
    }
}
