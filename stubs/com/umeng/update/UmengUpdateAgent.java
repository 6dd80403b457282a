/*
 * Stand-in for Umeng's update SDK (com.umeng.update.UmengUpdateAgent): the update check is
 * Umeng's service; this one finds no update.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    public static void update(Context context) {
        Log.d("UmengUpdateAgent", "update: no update found");
    }
}
