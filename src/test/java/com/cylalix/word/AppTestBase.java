/*
 * Base for Robolectric tests of the word app. It builds Main through its lifecycle, waits for the
 * grid adapter, and offers helpers that read, click and long-press grid cells. Other helpers start
 * the activity a screen asked for, and read or write the app's SQLite file at App.DATAPATH
 * directly. waitFor keeps idling the main looper, so work posted from background threads is
 * delivered between checks. After each test, Main is torn down and the ads setting is put back to
 * true.
 */
package com.cylalix.word;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cylalix.word.kaoyan.R;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts App and Main as the host does and drives the grid as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** the online setting that turns ads on for this channel and version */
    public static final String ADS_KEY = "google_3";

    protected ActivityController<Main> mainController;
    protected Main main;
    protected GridView grid;

    public Main startMain() {
        // setup runs create, start and resume, so the grid exists; its adapter can arrive later,
        // hence the wait.
        mainController = Robolectric.buildActivity(Main.class).setup();
        main = mainController.get();
        grid = (GridView) main.findViewById(R.id.main);
        waitFor(() -> grid.getAdapter() != null);
        return main;
    }

    public static View cell(GridView g, int position) {
        // Builds a new view for the position from the adapter with nothing to recycle, instead of
        // reading a child the grid has laid out.
        return g.getAdapter().getView(position, null, g);
    }

    public static String title(GridView g, int position) {
        return ((TextView) cell(g, position).findViewById(R.id.title)).getText().toString();
    }

    public static void clickCell(GridView g, int position) {
        // The click passes that newly built view and a row id of 0, not a view the grid shows.
        g.performItemClick(cell(g, position), position, 0);
    }

    public View cell(int position) {
        return cell(grid, position);
    }

    public String title(int position) {
        return title(grid, position);
    }

    public String desc(int position) {
        return ((TextView) cell(position).findViewById(R.id.desc)).getText().toString();
    }

    public void clickCell(int position) {
        clickCell(grid, position);
    }

    public void longPressCell(int position) {
        // Calls the long-click listener directly; a grid without one would throw here.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(position), position, 0);
    }

    /** Leaves Main for another screen and comes back to it. */
    public void returnToMain() {
        // Pause then resume is the lifecycle Main goes through on coming back; idling then runs
        // the work it posted.
        mainController.pause().resume();
        idle();
    }

    /** Starts the activity that the last screen asked for, as the host would. */
    public static <T extends Activity> ActivityController<T> startStarted(Activity from, Class<T> type) {
        // Takes the next recorded activity start and fails unless it targets type. The intent is
        // handed on, so its extras reach the new activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        return startStarted(from, type).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // 1000 polls 20 ms apart, so about 20 s plus the idling time before it gives up.
            for (int i = 0; i < 1000; i++) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // A condition that throws fails the test with that exception as the cause.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    /** The time that many hours ago, written as the app writes dates. */
    public static String hoursAgo(double hours) {
        // For 1.5 hours this subtracts 5,400,000 ms. The pattern stops at minutes in the default
        // time zone, so seconds are dropped.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - (long) (hours * 3600000)));
    }

    public static void execSQL(String sql, Object... args) {
        // Opens and closes the database on each call, so the test holds no connection between
        // writes.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.DATAPATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    /** The first column of every row the query gives. */
    public static List<String> query(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.DATAPATH, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, args);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // Reads column 0 as a string, whatever its stored type.
            rows.add(c.getString(0));
        }
        c.close();
        db.close();
        return rows;
    }

    public static int points() {
        // A one-element array lets the callback store the balance. It is read right after the
        // call, so it holds the points only if getPoints answers before returning, and stays 0 on
        // failure.
        final int[] balance = new int[1];
        AppConnect.getInstance(null).getPoints(new UpdatePointsNotifier() {
            public void getUpdatePoints(String currencyName, int pointTotal) {
                balance[0] = pointTotal;
            }

            public void getUpdatePointsFailed(String error) {
            }
        });
        return balance[0];
    }

    @After
    public void finishMain() {
        if (mainController != null) {
            // Finishes Main's lifecycle so the next test starts a fresh one.
            mainController.pause().stop().destroy();
        }
        // Resets ADS_KEY to "true" after every test, whatever a test set it to.
        AppConnect.putConfig(ADS_KEY, "true");
    }
}
