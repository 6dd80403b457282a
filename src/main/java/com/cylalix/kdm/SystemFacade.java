package com.cylalix.kdm;

import android.app.Notification;

/**
 * What the download service asks of the system: time, network state, threads and notifications.
 */
interface SystemFacade {

    /**
     * Callers take the time from here, so a test can supply its own clock.
     */
    long currentTimeMillis();

    /** the type of the active network (ConnectivityManager.TYPE_*), or null when there is none */
    Integer getActiveNetworkType();

    boolean isNetworkRoaming();

    /** the largest download allowed over a mobile network, or null for no limit */
    Long getMaxBytesOverMobile();

    /** the largest download recommended over a mobile network, or null for no limit */
    Long getRecommendedMaxBytesOverMobile();

    /**
     * Threads are started through here so that a test can count them without running them.
     */
    void startThread(Thread thread);

    void postNotification(long id, Notification notification);

    void cancelNotification(long id);
}
