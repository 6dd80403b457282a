/*
 * Tests the exam-year screen WordEx opened from cell 5, and the exam block shown on ReadWord
 * cards. Clicking a year opens ReadWord with that year's words. Access depends on how long ago the
 * FRIST setting says the app was first used, on the TOP_USER flag, and on the ads setting.
 * endTrial sets the first-use time 4 days back, and the tests expect that to place the app past
 * the trial.
 */
package com.cylalix.word;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cylalix.word.kaoyan.R;
import com.cylalix.word.util.AdManager;
import com.cylalix.word.util.SettingMgr;

import cn.waps.AppConnect;

import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WordExTest extends AppTestBase {

    private WordEx openWordEx() {
        clickCell(5);
        return openStarted(main, WordEx.class);
    }

    private static void clickYear(WordEx years, int position) {
        // The years grid inside WordEx has the id main, so the click goes to it and not to Main's
        // grid.
        clickCell((GridView) years.findViewById(R.id.main), position);
    }

    private void endTrial() {
        SettingMgr.storeStringVaule(main, SettingMgr.FRIST, hoursAgo(4 * 24));
    }

    @org.junit.Test
    public void aYearOpensItsWordsWithTheExamBlockDuringTheTrial() {
        startMain();
        WordEx years = openWordEx();
        GridView g = (GridView) years.findViewById(R.id.main);
        // Ten years, newest first: 2012 at position 0 down to 2003 at position 9.
        assertEquals(10, g.getAdapter().getCount());
        assertEquals("2012年考研真题", title(g, 0));
        assertEquals("2003年考研真题", title(g, 9));

        clickYear(years, 0);
        ReadWord words = openStarted(years, ReadWord.class);
        assertEquals(2, words.gallery.getCount());
        // During the trial the upgrade button on read-word cards stays hidden, and the exam block
        // is shown instead.
        assertEquals(View.GONE, words.findViewById(R.id.getMoreWord).getVisibility());
        View card = words.gallery.getSelectedView();
        assertEquals(View.VISIBLE, card.findViewById(R.id.wordLayoutex).getVisibility());
        assertEquals("2012 : Text 1", ((TextView) card.findViewById(R.id.example_ex_title)).getText().toString());
        assertEquals("放弃（计划、做法）", ((TextView) card.findViewById(R.id.example_ex_meaning)).getText().toString());
        Spanned example = (Spanned) ((TextView) card.findViewById(R.id.example_ex)).getText();
        ForegroundColorSpan[] spans = example.getSpans(0, example.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The exam example carries one colour span, and it covers the word exactly.
        assertEquals("abandon", example.subSequence(example.getSpanStart(spans[0]), example.getSpanEnd(spans[0])).toString());
    }

    @org.junit.Test
    public void afterTheTrialOnlyTopUsersOrAdsOffOpenExamWords() {
        startMain();
        endTrial();
        WordEx years = openWordEx();
        clickYear(years, 3);
        // Past the trial, with ads on and no upgrade, the click shows the trial toast and the
        // payment answers unpaid, and no screen opens.
        assertTrue(ShadowToast.showedToast("试用期已过，请升级为高级研友"));
        assertTrue(ShadowToast.showedToast("支付失败"));
        assertNull(shadowOf(years).getNextStartedActivity());

        // read words keep the exam block behind the upgrade button
        clickCell(0);
        ReadWord words = openStarted(main, ReadWord.class);
        // Past the trial, cards opened from Main show the upgrade button and hide the exam block.
        assertEquals(View.VISIBLE, words.findViewById(R.id.getMoreWord).getVisibility());
        assertEquals(View.GONE, words.gallery.getSelectedView().findViewById(R.id.wordLayoutex).getVisibility());

        AdManager.getInstance().storeAdSetting(main, AdManager.TOP_USER);
        clickYear(years, 3);
        // Once TOP_USER is stored, the same year opens with its 2 words, and the upgrade button is
        // hidden again.
        assertEquals(2, openStarted(years, ReadWord.class).gallery.getCount());
        clickCell(0);
        assertEquals(View.GONE, openStarted(main, ReadWord.class).findViewById(R.id.getMoreWord).getVisibility());
    }

    @org.junit.Test
    public void withAdsOffTheTrialDoesNotApply() {
        AppConnect.putConfig(ADS_KEY, "false");
        startMain();
        endTrial();
        WordEx years = openWordEx();
        clickYear(years, 9);
        // With ads off, the last year opens even though the trial is over.
        assertEquals(2, openStarted(years, ReadWord.class).gallery.getCount());
    }
}
