/*
 * Stand-in for the Wanpu payment SDK's result callback (com.wanpu.pay.PayResultListener).
 */
package com.wanpu.pay;

import android.content.Context;

public interface PayResultListener {
    void onPayFinish(Context context, String orderId, int resultCode, String payDescribe, int payType,
            float amount, String goodsName);
}
