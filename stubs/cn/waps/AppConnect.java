/*
 * Stand-in for the Waps ad SDK (cn.waps.AppConnect): ads, the offers wall and the online
 * settings are an ad service and are not rebuilt. The points balance is kept in memory and
 * answered through the notifier. getConfig answers what a test's own putConfig stored for a key,
 * and "true" (ads on) for any other key.
 */
package cn.waps;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppConnect {
    private static final String TAG = "AppConnect";

    private static final String CURRENCY = "积分";

    private static AppConnect instance;

    private static final Map<String, String> config = new HashMap<String, String>();

    private static int points;

    public static AppConnect getInstance(String appId, String channel, Context context) {
        return getInstance(context);
    }

    public static AppConnect getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnect();
        }
        return instance;
    }

    /** For tests: the answer getConfig gives for key from now on. */
    public static void putConfig(String key, String value) {
        config.put(key, value);
    }

    public String getConfig(String key) {
        String value = config.get(key);
        return value == null ? "true" : value;
    }

    public void setAdViewClassName(String className) {
        Log.d(TAG, "setAdViewClassName " + className);
    }

    public void getPoints(UpdatePointsNotifier notifier) {
        notifier.getUpdatePoints(CURRENCY, points);
    }

    public void awardPoints(int amount, UpdatePointsNotifier notifier) {
        points += amount;
        notifier.getUpdatePoints(CURRENCY, points);
    }

    public void spendPoints(int amount, UpdatePointsNotifier notifier) {
        if (amount > points) {
            notifier.getUpdatePointsFailed("not enough " + CURRENCY);
            return;
        }
        points -= amount;
        notifier.getUpdatePoints(CURRENCY, points);
    }

    public void showOffers(Context context) {
        Log.d(TAG, "showOffers");
    }

    public void close() {
        Log.d(TAG, "close");
    }
}
