/*
 * Tests cell 8, which downloads the speech pack from a LocalServer and unpacks it into wordpro on
 * external storage. setUp points Manager.urls[3] at three local zip paths joined by commas.
 * restore puts the saved entry back and stops the server, because the array is static and other
 * tests read it. Each test waits with ServiceHost.runUntil on files, request counts, or the rows
 * left in the kas_downloads.db download table.
 */
package com.cylalix.word.util;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.cylalix.kdm.LocalServer;
import com.cylalix.kdm.ServiceHost;
import com.cylalix.word.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpeechPackTest extends AppTestBase {
    private LocalServer server;
    private String edition;
    private File wordpro;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Saved here so that restore can put it back after the test.
        edition = Manager.urls[3];
        Manager.urls[3] = server.url("/5.zip") + "," + server.url("/5-1.zip") + "," + server.url("/5-2.zip");
        wordpro = new File(Environment.getExternalStorageDirectory(), "wordpro");
    }

    @After
    public void restore() {
        Manager.urls[3] = edition;
        server.stop();
    }

    /** A zip holding one recording, padded so that it takes a few chunks to send. */
    private static byte[] zip(String word) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Level 0 stores the entry without compression, so the unpacked file is exactly 6 * 4096 =
        // 24576 bytes long.
        zip.setLevel(0);
        // The entry sits under "5/", yet the assertions expect the file to land directly in
        // wordpro as word.mp3.
        zip.putNextEntry(new ZipEntry("5/" + word + ".mp3"));
        zip.write(new byte[6 * 4096]);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static int tasks() {
        File db = RuntimeEnvironment.getApplication().getDatabasePath("kas_downloads.db");
        // Opens the download table read-only and counts its rows; 0 means no task is left in the
        // table.
        SQLiteDatabase kas = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        android.database.Cursor c = kas.rawQuery("select _id from download", null);
        int n = c.getCount();
        c.close();
        kas.close();
        return n;
    }

    private boolean downloaded() {
        // The download_file flag is set only once the pack has been unpacked.
        return AdManager.getInstance().readAdSetting(main, "download_file");
    }

    @org.junit.Test
    public void theSpeechPackIsFetchedUnpackedAndMarkedDownloaded() throws Exception {
        server.put("/5.zip", zip("abandon"), 300);
        server.put("/5-1.zip", zip("bias"), 0);
        server.put("/5-2.zip", zip("crucial"), 0);
        startMain();
        ServiceHost host = new ServiceHost();
        clickCell(8);
        // Waits until all three recordings exist, the first zip has been removed, and the flag is
        // set.
        host.runUntil(() -> new File(wordpro, "abandon.mp3").exists() && new File(wordpro, "bias.mp3").exists()
                && new File(wordpro, "crucial.mp3").exists() && !new File(wordpro, "5.zip").exists() && downloaded());
        assertEquals(6 * 4096, new File(wordpro, "abandon.mp3").length());
        // Somewhere in the progress text, "5.zip" must be followed by a percentage.
        assertTrue(host.progressSeen.toString(), host.progressSeen.toString().matches("(?s).*5\\.zip \\d+%.*"));
        assertTrue(ShadowToast.showedToast("下载真人发音引擎成功"));
        assertTrue(ShadowToast.showedToast("安装真人发音引擎成功"));

        clickCell(8);
        assertTrue(ShadowToast.showedToast("你已经下载过，无须重复下载"));
        // A second click only shows the toast, and the server still counts a single request for
        // /5.zip.
        assertEquals(1, server.requests("/5.zip"));
    }

    @org.junit.Test
    public void aFailedDownloadUnpacksNothingAndCanBeStartedAgain() throws Exception {
        // Nothing is put on the server for any path, and the test expects the download to fail.
        startMain();
        ServiceHost host = new ServiceHost();
        clickCell(8);
        // Even a failing run goes on to request the third part once before its task row is gone.
        host.runUntil(() -> server.requests("/5-2.zip") == 1 && tasks() == 0);
        assertFalse(downloaded());
        // Nothing is unpacked and the flag stays false, so the failure leaves wordpro empty.
        assertEquals(0, wordpro.list().length);

        clickCell(8);
        // A second click requests /5-2.zip again, which shows the failed run did not mark the pack
        // as downloaded.
        host.runUntil(() -> server.requests("/5-2.zip") == 2 && tasks() == 0);
    }
}
