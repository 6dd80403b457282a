/*
 * Stand-in for Umeng's feedback SDK (com.umeng.fb.UMFeedbackService): the feedback screen is
 * Umeng's service and is not rebuilt; opening it is written to the log.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
    public static void openUmengFeedbackSDK(Context context) {
        Log.d("UMFeedbackService", "openUmengFeedbackSDK");
    }
}
