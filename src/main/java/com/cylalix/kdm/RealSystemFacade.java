/*
 * Implements SystemFacade on the Android platform. Time is the wall clock, the active network
 * comes from ConnectivityManager and roaming from TelephonyManager. Notifications go through
 * NotificationManager, keyed by the download id. Threads are started directly, and no mobile size
 * limit is set.
 */
package com.cylalix.kdm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

class RealSystemFacade implements SystemFacade {
    private Context mContext;
    private NotificationManager mNotificationManager;

    public RealSystemFacade(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Null when there is no ConnectivityManager or no active network; SystemFacade documents null
     * as "no network".
     */
    public Integer getActiveNetworkType() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return activeInfo == null ? null : activeInfo.getType();
    }

    public boolean isNetworkRoaming() {
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        Integer networkType = getActiveNetworkType();
        // Roaming counts only on a mobile network. The comparison unboxes networkType, so its null
        // check must come first.
        return networkType != null && networkType == ConnectivityManager.TYPE_MOBILE
                && telephony != null && telephony.isNetworkRoaming();
    }

    /**
     * Null means no limit, so a size check against mobile never refuses here.
     */
    public Long getMaxBytesOverMobile() {
        return null;
    }

    public Long getRecommendedMaxBytesOverMobile() {
        return null;
    }

    public void startThread(Thread thread) {
        thread.start();
    }

    public void postNotification(long id, Notification notification) {
        // The long id is narrowed to int, so only its low 32 bits pick the notification.
        // cancelNotification narrows the same way, so both reach the same one.
        mNotificationManager.notify((int) id, notification);
    }

    public void cancelNotification(long id) {
        mNotificationManager.cancel((int) id);
    }
}
