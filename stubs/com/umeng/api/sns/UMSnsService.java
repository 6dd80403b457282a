/*
 * Stand-in for Umeng's share SDK (com.umeng.api.sns.UMSnsService): sharing to Sina Weibo is a
 * sign-in service and is not rebuilt. The share is written to the log and reported to the
 * listener as sent.
 */
package com.umeng.api.sns;

import android.content.Context;
import android.util.Log;

public class UMSnsService {
    public enum RETURN_STATUS {
        UPDATED, FAILED
    }

    public enum SHARE_TO {
        SINA
    }

    public interface DataSendCallbackListener {
        void onDataSendFinished(RETURN_STATUS status, SHARE_TO to);

        void onDataSendFailedWithException(UMSNSException e, SHARE_TO to);
    }

    public static void shareToSina(Context context, String text, DataSendCallbackListener listener) {
        Log.d("UMSnsService", "shareToSina " + text);
        listener.onDataSendFinished(RETURN_STATUS.UPDATED, SHARE_TO.SINA);
    }
}
