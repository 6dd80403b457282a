package com.cylalix.word;

import android.widget.TextView;

import com.cylalix.word.kaoyan.R;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    private String desc(int position) {
        return ((TextView) cell(position).findViewById(R.id.desc)).getText().toString();
    }

    @org.junit.Test
    public void startCopiesTheDatabaseOnceAndShowsTheGridWithTheReadCount() {
        startMain();
        assertTrue(new File(App.DATAPATH).exists());
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("考研英语词汇", ((TextView) cell(0).findViewById(R.id.title)).getText().toString());
        assertEquals("下载真人发音引擎", ((TextView) cell(8).findViewById(R.id.title)).getText().toString());
        for (int i = 0; i < 3; i++) {
            assertEquals("已经复习了:0\n总数为:5320\n", desc(i));
        }

        execSQL("update word set date = '2026-01-01 10:00' where word in ('abandon', 'bias')");
        returnToMain();
        assertEquals("已经复习了:2\n总数为:5320\n", desc(0));

        // a second start keeps the database that is already there
        mainController.pause().stop().destroy();
        startMain();
        assertEquals("已经复习了:2\n总数为:5320\n", desc(0));
    }
}
