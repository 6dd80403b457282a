/*
 * Tests the ReadWord card screen in the modes opened from grid cells 0, 1 and 3: reading new
 * words, listing words already read within a stored time range, and listening. The cards come from
 * a cursor-backed gallery, and cards() reads the word column at each position to compare whole
 * lists. Read dates are written into the word table with hoursAgo, so that range filters can be
 * checked against known ages. Speech and recordings go through Robolectric's TextToSpeech and
 * MediaPlayer shadows, and startSpeechEngine is called after startMain and before the screen under
 * test opens.
 */
package com.cylalix.word;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.word.kaoyan.R;
import com.cylalix.word.util.AdManager;

import cn.waps.AppConnect;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadWordTest extends AppTestBase {

    private static String dateOf(String word) {
        // Returns the first row's date. It is null for a word never read, and "-1" marks a deleted
        // word, as the delete check below shows.
        return query("select date from word where word = ?", word).get(0);
    }

    private static List<String> cards(ReadWord screen) {
        List<String> words = new ArrayList<String>();
        // Each gallery item is a Cursor moved to that row, so the word is read through its column
        // index.
        for (int i = 0; i < screen.gallery.getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) screen.gallery.getItemAtPosition(i);
            words.add(row.getString(row.getColumnIndex("word")));
        }
        return words;
    }

    /** Picks a choice in the range dialog that a long-press opened, then presses a button. */
    private static void chooseRange(int choice, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // performItemClick needs a view, so the adapter builds one for the position, and the
        // position also serves as the id.
        list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
        // The positive button keeps the picked range, while the negative button leaves the earlier
        // one in place, as the cancelled case in myWordsLists shows.
        dialog.getButton(button).performClick();
        idle();
    }

    /** The text-to-speech engine's part: it finishes starting up with US English. */
    private static TextToSpeech startSpeechEngine() {
        // Takes the instance created while Main was starting.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Marks US English as available before onInit runs, so the language check made in the
        // callback sees it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Calls the init listener the app registered, as if the engine had just finished starting
        // up.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return tts;
    }

    @org.junit.Test
    public void readWordsMarksTheSelectedWordReadAndFavouritesOrDeletesIt() {
        startMain();
        // Renames 'distinguish' to 'C++' and gives it an example containing that word; it ends up
        // on the last of the 26 cards, position 25.
        execSQL("update word set word = 'C++', example = 'C++ is hard to learn.' where word = 'distinguish'");
        clickCell(0);
        ReadWord screen = openStarted(main, ReadWord.class);
        assertEquals(26, screen.gallery.getCount());
        // the word is highlighted as written, whatever characters it has
        Spanned example = (Spanned) ((TextView) screen.gallery.getAdapter().getView(25, null, screen.gallery)
                .findViewById(R.id.example)).getText();
        ForegroundColorSpan highlight = example.getSpans(0, example.length(), ForegroundColorSpan.class)[0];
        // A highlight 3 characters long covers exactly "C++".
        assertEquals(3, example.getSpanEnd(highlight) - example.getSpanStart(highlight));
        // The first card is marked read in the background, so waitFor polls until abandon has a
        // date; abstract, which has not been shown yet, must still have none.
        waitFor(() -> dateOf("abandon") != null);
        assertEquals(null, dateOf("abstract"));

        screen.gallery.setSelection(1);
        idle();
        screen.findViewById(R.id.fav).performClick();
        // A favourite is stored as "1" in the pron column of that word's row.
        waitFor(() -> "1".equals(query("select pron from word where word = 'abstract'").get(0)));
        assertTrue(ShadowToast.showedToast("abstract已经加到到重点词库"));

        screen.gallery.setSelection(2);
        idle();
        screen.findViewById(R.id.delete).performClick();
        waitFor(() -> "-1".equals(dateOf("accelerate")));
        assertTrue(ShadowToast.showedToast("已经从单词库中删除了accelerate"));

        returnToMain();
        // Cards 0, 1 and 2 were shown in turn, and cell 0's read count is expected to come out as
        // 3.
        assertTrue(desc(0).startsWith("已经复习了:3"));
    }

    @org.junit.Test
    public void myWordsListsReadWordsInTheRangeTheDialogStored() {
        startMain();
        // Ages: abandon 2 hours, abstract 5 days, accelerate 40 days, assess deleted, and bias 25
        // hours, just past a day.
        execSQL("update word set date = ? where word = 'abandon'", hoursAgo(2));
        execSQL("update word set date = ? where word = 'abstract'", hoursAgo(5 * 24));
        execSQL("update word set date = ? where word = 'accelerate'", hoursAgo(40 * 24));
        execSQL("update word set date = '-1' where word = 'assess'");
        // read 25 hours ago: outside "today" on either side of noon
        execSQL("update word set date = ? where word = 'bias'", hoursAgo(25));

        longPressCell(1);
        // A week takes in abandon (2 h), abstract (5 d) and bias (25 h). It leaves out accelerate
        // at 40 days and assess, whose date is "-1".
        chooseRange(2, DialogInterface.BUTTON_POSITIVE); // 一周内
        assertTrue(ShadowToast.showedToast("设置成功"));
        clickCell(1);
        assertEquals(Arrays.asList("abandon", "abstract", "bias"), cards(openStarted(main, ReadWord.class)));

        longPressCell(1);
        chooseRange(0, DialogInterface.BUTTON_NEGATIVE); // 今天, cancelled
        clickCell(1);
        assertEquals(Arrays.asList("abandon", "abstract", "bias"), cards(openStarted(main, ReadWord.class)));

        longPressCell(1);
        // Today keeps only abandon at 2 hours, since bias at 25 hours falls outside it.
        chooseRange(0, DialogInterface.BUTTON_POSITIVE); // 今天
        clickCell(1);
        assertEquals(Arrays.asList("abandon"), cards(openStarted(main, ReadWord.class)));

        longPressCell(1);
        chooseRange(5, DialogInterface.BUTTON_POSITIVE); // 三月内
        clickCell(1);
        // Three months adds accelerate at 40 days. The list comes back in alphabetical order, not
        // in date order.
        assertEquals(Arrays.asList("abandon", "abstract", "accelerate", "bias"), cards(openStarted(main, ReadWord.class)));
    }

    @org.junit.Test
    public void listenIsForTopUsersWhileAdsAreOn() {
        startMain();
        clickCell(3);
        // With ads on and no upgrade, listening shows the upgrade toast, the payment answers
        // unpaid, and no screen is started.
        assertTrue(ShadowToast.showedToast("该功能为高级研友功能，请升级高级研友"));
        assertTrue(ShadowToast.showedToast("支付失败"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @org.junit.Test
    public void listenStepsThroughTheRangeEveryThreeSecondsSpeakingEachWord() {
        startMain();
        TextToSpeech tts = startSpeechEngine();
        AdManager.getInstance().storeAdSetting(main, AdManager.TOP_USER);
        // Four words read 30 hours ago fall inside three days; bias, read 10 days ago, stays out.
        execSQL("update word set date = ? where word in ('abandon', 'abstract', 'accelerate', 'accommodate')", hoursAgo(30));
        execSQL("update word set date = ? where word = 'bias'", hoursAgo(10 * 24));
        longPressCell(3);
        chooseRange(1, DialogInterface.BUTTON_POSITIVE); // 三天内

        clickCell(3);
        ActivityController<ReadWord> listening = startStarted(main, ReadWord.class);
        ReadWord screen = listening.get();
        assertEquals(4, screen.gallery.getCount());
        // Five 3 s steps move the looper on 15 s in all. The selection stops on the last card,
        // position 3, and does not wrap.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        }
        assertEquals(3, screen.gallery.getSelectedItemPosition());
        // Robolectric's AbsSpinner reports each setSelection to the listener once more itself
        assertEquals(Arrays.asList("abandon", "abstract", "accelerate", "accommodate"),
                new ArrayList<String>(new LinkedHashSet<String>(shadowOf(tts).getSpokenTextList())));

        // going back to a card and leaving within 3 s drops the next step
        screen.gallery.setSelection(1);
        // Any step still pending is run by the next idle, after the screen has been destroyed;
        // there is no assertion after it, so the test fails only if that step throws.
        listening.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
    }

    @org.junit.Test
    public void soundSpeaksTheWordOrPlaysItsRecordingForTopUsers() throws Exception {
        startMain();
        TextToSpeech tts = startSpeechEngine();
        clickCell(0);
        ReadWord screen = openStarted(main, ReadWord.class);

        screen.findViewById(R.id.sound).performClick();
        assertTrue(ShadowToast.showedToast("该项功能为高级研友专享，请升级为高级研友"));
        // Without the upgrade, the button shows a toast and speaks nothing.
        assertEquals(0, shadowOf(tts).getSpokenTextList().size());

        AdManager.getInstance().storeAdSetting(main, AdManager.TOP_USER);
        screen.findViewById(R.id.sound).performClick();
        // Once upgraded, with no recording on storage, the word goes to text-to-speech.
        assertEquals(Arrays.asList("abandon"), shadowOf(tts).getSpokenTextList());

        // A file at wordpro/abandon.mp3 under external storage is expected to be played in place
        // of speech.
        File recording = new File(Environment.getExternalStorageDirectory(), "wordpro/abandon.mp3");
        recording.getParentFile().mkdirs();
        assertTrue(recording.createNewFile());
        // The MediaPlayer shadow needs media info for a data source before it can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects every MediaPlayer created, so the test can check that exactly one was made for
        // this click.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        screen.findViewById(R.id.sound).performClick();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(recording.getAbsolutePath()), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // The spoken list still holds one entry, so the recording replaced speech and did not add
        // to it.
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
    }

    @org.junit.Test
    public void soundNeedsNoUpgradeWithAdsOff() {
        AppConnect.putConfig(ADS_KEY, "false");
        startMain();
        TextToSpeech tts = startSpeechEngine();
        clickCell(0);
        ReadWord screen = openStarted(main, ReadWord.class);
        screen.findViewById(R.id.sound).performClick();
        // With ads off, no upgrade is needed for the sound button.
        assertEquals(Arrays.asList("abandon"), shadowOf(tts).getSpokenTextList());
        assertFalse(ShadowToast.showedToast("该项功能为高级研友专享，请升级为高级研友"));
    }
}
