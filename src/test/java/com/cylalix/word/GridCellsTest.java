/*
 * Exercises the main grid's cells through Robolectric. Each test starts Main, clicks a cell by
 * position, and checks what the click leaves behind in the log, toasts, dialogs, stored settings
 * and the points balance. The AppConnect stub answers "true" for ADS_KEY unless a test has stored
 * "false" with putConfig, and several cells change their title and behaviour with that answer. A
 * test that switches ads off partway through first tears down the running Main with
 * pause().stop().destroy(), so that the next startMain builds a screen that reads the new setting.
 */
package com.cylalix.word;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.cylalix.word.kaoyan.R;
import com.cylalix.word.util.AdManager;
import com.cylalix.word.util.SettingMgr;

import cn.waps.AppConnect;
import com.wanpu.pay.PayConnect;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GridCellsTest extends AppTestBase {

    /**
     * Counts the entries under tag whose message equals msg exactly. The stub SDKs log bare call
     * names such as "showOffers", so a count of 1 means the call happened once.
     */
    private static int logged(String tag, String msg) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.equals(msg) ? 1 : 0;
        }
        return n;
    }

    /**
     * Reads the TOP_USER flag through AdManager; the upgrade tests check it before and after a
     * payment.
     */
    private boolean topUser() {
        return AdManager.getInstance().readAdSetting(main, AdManager.TOP_USER);
    }

    @org.junit.Test
    public void offersOpenOnlyWhileAdsAreOn() {
        startMain();
        assertEquals("精品推荐", title(4));
        clickCell(4);
        assertEquals(1, logged("AppConnect", "showOffers"));

        mainController.pause().stop().destroy();
        AppConnect.putConfig(ADS_KEY, "false");
        startMain();
        assertEquals("Next...", title(4));
        clickCell(4);
        // The count stays at 1: once ads are off, cell 4 reads "Next..." and clicking it no longer
        // opens the offers wall.
        assertEquals(1, logged("AppConnect", "showOffers"));
    }

    @org.junit.Test
    public void feedbackOpensTheFeedbackService() {
        startMain();
        clickCell(6);
        assertEquals(1, logged("UMFeedbackService", "openUmengFeedbackSDK"));
    }

    @org.junit.Test
    public void upgradeWithTooFewPointsAsksForPointsAndThePaymentAnswersUnpaid() {
        startMain();
        // Spending the whole balance leaves 0 points, so the upgrade cannot be paid with points
        // and has to go through payment.
        AdManager.getInstance().spendPoint(main, points());
        assertEquals("升级高级研友", title(7));
        clickCell(7);
        // With nothing set up on the payment side, the first payment answers unpaid, and TOP_USER
        // must stay false.
        assertTrue(ShadowToast.showedToast("支付失败"));
        assertFalse(topUser());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button of the dialog left by the failed upgrade leads to exactly one
        // showOffers call once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, logged("AppConnect", "showOffers"));

        PayConnect.succeedNextPayment();
        clickCell(7);
        assertTrue(ShadowToast.showedToast("支付成功，升级为高级研友"));
        assertTrue(topUser());
        // After a successful payment the balance is expected to read 100.
        assertEquals(100, points());
    }

    @org.junit.Test
    public void upgradeWithEnoughPointsSpendsThem() {
        startMain();
        AdManager.getInstance().spendPoint(main, points());
        // With 130 points awarded on an empty balance, the upgrade leaves 10, so it costs 130 - 10
        // = 120 points here.
        AdManager.getInstance().awardPoint(main, 130);
        clickCell(7);
        assertTrue(topUser());
        assertEquals(10, points());
        assertTrue(ShadowToast.showedToast("支付成功，升级为高级研友"));
    }

    @org.junit.Test
    public void sharingRecordsTheFirstShareAndAwardsPointsForLaterOnes() {
        // With ads off, cell 7 shares instead of upgrading, as its title shows.
        AppConnect.putConfig(ADS_KEY, "false");
        startMain();
        assertEquals("与好友一起分享", title(7));
        int before = points();
        clickCell(7);
        assertTrue(ShadowToast.showedToast("发送成功"));
        // Setting 12 records that a first share has happened.
        assertTrue(SettingMgr.getSetting(main, 12)[0]);
        assertEquals(before + 5, points());
        clickCell(7);
        // The first share adds 5 and the second adds 6 more, since before + 11 - (before + 5) = 6.
        assertEquals(before + 11, points());
    }

    @org.junit.Test
    public void pointsShowOnResumeWhileAdsAreOn() {
        startMain();
        AdManager.getInstance().awardPoint(main, 7);
        // The balance is read again on resume, so returnToMain is what brings the 7 new points
        // into pointTV.
        returnToMain();
        TextView pointTV = (TextView) main.findViewById(R.id.pointTV);
        assertEquals(View.VISIBLE, pointTV.getVisibility());
        assertEquals("积分:" + points(), pointTV.getText().toString());

        mainController.pause().stop().destroy();
        AppConnect.putConfig(ADS_KEY, "false");
        startMain();
        // With ads off, the points label is hidden altogether.
        assertEquals(View.GONE, main.findViewById(R.id.pointTV).getVisibility());
    }
}
