/*
 * Stand-in for the Wanpu payment SDK (com.wanpu.pay.PayConnect): billing is not rebuilt. Every
 * payment answers unpaid (a non-zero resultCode); only a test's own call to succeedNextPayment
 * makes the next one succeed.
 */
package com.wanpu.pay;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class PayConnect {
    private static final String TAG = "PayConnect";

    private static PayConnect instance;

    private static boolean nextPaymentSucceeds;

    public static PayConnect getInstance(String appId, String channel, Context context) {
        return getInstance(context);
    }

    public static PayConnect getInstance(Context context) {
        if (instance == null) {
            instance = new PayConnect();
        }
        return instance;
    }

    /** For tests: the next payment succeeds. */
    public static void succeedNextPayment() {
        nextPaymentSucceeds = true;
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void pay(Context context, String outTradeNo, String userId, float amount, String productName,
            String productDesc, String notifyUrl, PayResultListener listener) {
        int resultCode = nextPaymentSucceeds ? 0 : 1;
        nextPaymentSucceeds = false;
        Log.d(TAG, "pay " + productName + " " + amount + " result " + resultCode);
        listener.onPayFinish(context, outTradeNo, resultCode, resultCode == 0 ? "paid" : "unpaid", 0, amount,
                productName);
    }

    public void closePayView(Context context) {
    }

    public void confirm(String orderId, int payType) {
    }

    public void close() {
        Log.d(TAG, "close");
    }
}
