/*
 * Controls whether ads are shown and sells an upgrade, using the AppConnect points balance and a
 * PayConnect payment. init must run first: it reads a remote config flag, and only when that flag
 * is true are ads shown and point checks enforced. MUpdatePointsNotifier receives the result of
 * every points call made here and caches the latest balance in the static mPoint, which checkPoint
 * compares against. An upgrade is remembered as a true boolean under TOP_USER in the "user"
 * preferences.
 */
package com.cylalix.word.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import com.cylalix.word.App;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

public class AdManager {

    public static final String DOWNLOAD_FILE = "download_file";

    private static final String TAG = "AdManager";

    public static final String TOP_USER = "TOP_USER";

    public static final int UPDATE_POINT = 2;

    private static int mPoint;

    private static AdManager instance;

    private static boolean isFalse;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The config key joins the channel and version code with an underscore; for example, channel
     * "abc" and version 5 give "abc_5". Any reply other than "true" in any letter case, including
     * null, turns ads and point checks off.
     */
    public void init(Context context) {
        String key = new StringBuilder().append(App.getChannel(context))
                .append("_")
                .append(App.getVersionCode(context))
                .toString();
        String ret = AppConnect.getInstance(context).getConfig(key);
        Log.e(TAG, "key:" + key + " ret:" + ret);
        isFalse = "true".equalsIgnoreCase(ret);
        if (isFalse) {
            AppConnect.getInstance(context).getPoints(new MUpdatePointsNotifier(null));
        }
    }

    public boolean isShowAd() {
        return isFalse;
    }

    public static void unInit() {
        instance = null;
    }

    public void showAdList(Activity activity) {
        AppConnect.getInstance(activity).showOffers(activity);

    }

    public void spendPoint(Activity activity, int point) {
        AppConnect.getInstance(activity).spendPoints(point, new MUpdatePointsNotifier(null));
    }

    public void awardPoint(Activity activity, int point) {
        AppConnect.getInstance(activity).awardPoints(point, new MUpdatePointsNotifier(null));
    };

    /**
     * The cached total is updated on every callback. A message reaches the handler only when ads
     * are on and a handler was given, and every caller here passes null.
     */
    public static class MUpdatePointsNotifier implements UpdatePointsNotifier {

        private Handler handler;

        public MUpdatePointsNotifier(Handler handler) {
            if (handler != null) {
                this.handler = handler;
            }
        }

        @Override
        public void getUpdatePoints(String currencyName, int pointTotal) {
            mPoint = pointTotal;
            if (AdManager.getInstance().isShowAd()) {
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = UPDATE_POINT;
                    msg.obj = pointTotal;
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void getUpdatePointsFailed(String error) {
        }
    }

    private void showDialog(final Activity activity, int point) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("" + point + mPoint);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAdList(activity);

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Returns false and shows the dialog offering the ad list only when ads are on and the cost
     * exceeds the cached balance; otherwise the points are spent and it returns true. Example:
     * with a balance of 100 and a cost of 120, ads on gives the dialog and false, while ads off
     * still sends the spend request and returns true.
     */
    public boolean checkPoint(Activity activity, int point) {
        boolean ret = true;
        if (point > mPoint && isFalse) {
            ret = false;
            showDialog(activity, point);
        } else {
            spendPoint(activity, point);
        }
        return ret;
    }

    /**
     * Reads a flag from the "user" preferences, false when it was never stored; storeAdSetting can
     * only set a flag to true.
     */
    public boolean readAdSetting(Activity activity, String ket){
        SharedPreferences prefs = activity.getSharedPreferences("user",
                Context.MODE_PRIVATE);
        
        return prefs.getBoolean(ket, false);
    }
    public void storeAdSetting(Activity activity, String ket){
        SharedPreferences prefs = activity.getSharedPreferences("user",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor dEditor = prefs.edit();
        dEditor.putBoolean(ket, true);
        dEditor.commit();
    };

    
    
    /**
     * First tries to spend 120 points and, on success, stores TOP_USER at once. Whether or not
     * that worked, it then opens a PayConnect payment of 1, with an order number taken from the
     * current milliseconds.
     */
    public void upToTopUser (final Activity activity) {
        if(AdManager.getInstance().checkPoint(activity, 120)) {
            AdManager.getInstance().storeAdSetting(activity, AdManager.TOP_USER);
            Toast.makeText(activity, "支付成功，升级为高级研友", Toast.LENGTH_LONG).show();
        }
        String outTradeNo = ""+System.currentTimeMillis();            
        String userId = PayConnect.getInstance(activity).getDeviceId(activity);
        float amount = 1;
        String productName = "升级为高级研友";
        String productDesc = "升级为高级研友";
        // With ads off, the product is renamed to a sponsorship of the author while the
        // description stays the same.
        if(!AdManager.getInstance().isShowAd()){
            productName = "赞助作者";
        }
        String notifyUrl = null;
        PayConnect.getInstance(activity).pay(activity, outTradeNo, userId, amount, productName
                , productDesc, notifyUrl, new PayResultListener() {
                    @Override
                    public void onPayFinish(Context context, String orderId, int resultCode, String payDescribe, int payType, float amount, String goodsName) {
                        Log.e(TAG, "resultCode"+resultCode+ " amount :" + amount);
                        // Result code 0 counts as success: the paid amount times 100 is awarded as
                        // points, so 1 becomes 100, then TOP_USER is stored and the order is
                        // confirmed.
                        if(resultCode == 0){
                            Toast.makeText(activity, "支付成功，升级为高级研友", Toast.LENGTH_LONG).show();
                            PayConnect.getInstance(activity).closePayView(activity);
                            AdManager.getInstance().awardPoint(activity, (int)(amount * 100));
                            AdManager.getInstance().storeAdSetting(activity, AdManager.TOP_USER);
                            PayConnect.getInstance(activity).confirm(orderId, payType);
                        }else{
                            Toast.makeText(activity, "支付失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }
}
