/*
 * Checks the first start and a restart. Main places the database at App.DATAPATH and shows a
 * nine-cell grid, and cells 0 to 2 show the read count and the total taken from the word table.
 * Giving two words a date and returning to Main raises the count to 2. Destroying Main and
 * starting it again keeps that count, which shows the existing database file is reused rather than
 * copied over.
 */
package com.cylalix.word;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @org.junit.Test
    public void startCopiesTheDatabaseOnceAndShowsTheGridWithTheReadCount() {
        startMain();
        assertTrue(new File(App.DATAPATH).exists());
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("考研英语词汇", title(0));
        assertEquals("下载真人发音引擎", title(8));
        for (int i = 0; i < 3; i++) {
            assertEquals("已经复习了:0\n总数为:5320\n", desc(i));
        }

        // Any date that is set counts as read, so two updated rows give a count of 2.
        execSQL("update word set date = '2026-01-01 10:00' where word in ('abandon', 'bias')");
        returnToMain();
        assertEquals("已经复习了:2\n总数为:5320\n", desc(0));

        // a second start keeps the database that is already there
        mainController.pause().stop().destroy();
        startMain();
        assertEquals("已经复习了:2\n总数为:5320\n", desc(0));
    }
}
