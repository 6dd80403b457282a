/*
 * Robolectric tests that drive DownloadManager end to end. Tasks are added against a LocalServer
 * on loopback, and a ServiceHost feeds the recorded service starts to DownloadService. The
 * listener records each callback as a string such as "finish 3" in events. Each test waits for
 * such strings, then checks the file on disk, the request the server saw, the notifications or the
 * table rows. Some tests write rows directly with SQL to put tasks into states that downloading
 * alone would not reach quickly.
 */
package com.cylalix.kdm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * A copy-on-write list, because the listener may be called off the test thread while runUntil
     * reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private LocalServer server;
    private ServiceHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        // DownloadManager is a single shared instance, so each test installs a listener that
        // writes to its own events list.
        DownloadManager.instance().setKasListener(new DownloadManager.KasDownloadListener() {
            public void onTaskBegin(long id, String filePath) { events.add("begin " + id); }
            public void onTaskProcessChanged(long id, long curBytes, long totalBytes) { events.add("progress " + id); }
            public void onTaskFinish(long id, String filePath) { events.add("finish " + id); }
            public void onTaskFailed(long id, String filePath) { events.add("failed " + id); }
            public void onTaskPaused(long id, String filePath) { events.add("paused " + id); }
            public void onTaskCanceled(long id, String filePath) { events.add("canceled " + id); }
            public void onTaskCleard(long id) { events.add("cleared " + id); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static byte[] body(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31);
        }
        return b;
    }

    private long add(String path) {
        // The file goes to dir plus the URL path, so "/a.bin" is saved as files/a.bin, which the
        // first test reads back.
        return DownloadManager.instance().addTask(server.url(path), "KasTest/1.0", new File(dir, path).getPath(), path, "", 3);
    }

    private void runUntilEvent(String event) throws Exception {
        // One host is made lazily and reused, so a test's later waits feed the same service
        // object.
        if (host == null) {
            host = new ServiceHost();
        }
        host.runUntil(() -> events.contains(event));
    }

    @Test
    public void aTaskReportsBeginProgressAndFinishWithTheWholeFile() throws Exception {
        // 8 × 4096 = 32768 bytes, sent in eight chunks 300 ms apart (about 2.4 s). That lets a
        // progress write pass DownloadThread's 4096-byte and 1 s gate.
        byte[] body = body(8 * 4096);
        server.put("/a.bin", body, 300);
        long id = add("/a.bin");
        runUntilEvent("finish " + id);
        assertEquals("begin " + id, events.get(0));
        assertTrue(events.contains("progress " + id));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertEquals("KasTest/1.0", server.lastUserAgent);
        // The captured notification text must show the file name followed by a whole-number
        // percentage.
        assertTrue(host.progressSeen.toString(), host.progressSeen.toString().matches("(?s).*/a\\.bin \\d+%.*"));
    }

    @Test
    public void anHttpErrorOrABrokenTransferFails() throws Exception {
        // No body was put for this path, so LocalServer answers 404, and the task fails without
        // reaching transferData.
        long missing = add("/missing.zip");
        runUntilEvent("failed " + missing);
        // Delay -1 makes the server declare 32768 bytes, send half and drop the connection. Either
        // the read fails or the count falls short of Content-Length, and both give 495.
        server.put("/broken.zip", body(8 * 4096), -1);
        long broken = add("/broken.zip");
        runUntilEvent("failed " + broken);
        assertTrue(!events.contains("finish " + missing) && !events.contains("finish " + broken));
    }

    @Test
    public void pauseAndRemoveStopARunningTransfer() throws Exception {
        // 200 chunks 50 ms apart take about 10 s, leaving time to pause and remove the task
        // mid-transfer.
        server.put("/big.bin", body(200 * 4096), 50);
        long paused = add("/big.bin");
        runUntilEvent("progress " + paused);
        // The thread checks mControl and a 490 status before every read, so it stops within one
        // chunk once the change reaches its DownloadInfo.
        DownloadManager.instance().pauseTask(paused);
        runUntilEvent("paused " + paused);

        // The same path again makes a second task with a new id, writing to the same file.
        long removed = add("/big.bin");
        runUntilEvent("progress " + removed);
        DownloadManager.instance().removeTask(removed);
        runUntilEvent("canceled " + removed);
        assertTrue(!events.contains("finish " + paused) && !events.contains("finish " + removed));
    }

    @Test
    public void hidingTheNotificationReportsItCleared() {
        // The id arrives only through the extra, so no task 7 needs to exist for the listener to
        // report it.
        Intent hide = new Intent("cylalix.intent.action.DOWNLOAD_HIDE", Uri.parse("cylalix://7")).putExtra("taskID", 7L);
        RuntimeEnvironment.getApplication().sendBroadcast(hide);
        // Robolectric queues the broadcast; idling the main looper delivers it to the receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[cleared 7]", events.toString());
    }

    private static void setRows(String sql, Object... args) {
        // Writes the download database file directly, bypassing DataModel, so a test can force any
        // row state.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(DataModel.DB_NAME).getPath(), null, 0);
        db.execSQL(sql, args);
        db.close();
    }

    @Test
    public void theServiceWakesForAWaitingRetryAndEachFinishedTaskOpensItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        add("/retry.zip");
        // Every row now looks as if it failed once just now, so its retry is not yet due. The pass
        // must set an alarm instead of starting it.
        setRows("update download set status = 194, numfailed = 1, lastmod = ?", System.currentTimeMillis());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ServiceHost stopped = new ServiceHost();
        stopped.runUntil(() -> alarms.peekNextScheduledAlarm() != null);
        // the pass found only the retry, so the service stops and the alarm must start it again
        stopped.destroy();
        shadowOf(app).clearStartedServices();
        // Firing the alarm's PendingIntent must start DownloadService again, which Robolectric
        // records as a started service.
        alarms.peekNextScheduledAlarm().operation.send();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        long a = add("/a.zip");
        long b = add("/b.zip");
        // Both rows are marked successful without any download, so the pass posts a completion
        // notification for each.
        setRows("update download set status = 200 where _id in (?, ?)", a, b);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new ServiceHost().runUntil(() -> shadowOf(nm).getNotification((int) b) != null);
        for (long id : new long[] {a, b}) {
            // Each notification's content intent carries its own task id, so tapping one opens
            // that task.
            Intent open = shadowOf(shadowOf(nm).getNotification((int) id).contentIntent).getSavedIntent();
            assertEquals(id, open.getLongExtra("taskID", -1));
        }
    }

    /**
     * Lists rows as id:control/status in cursor order, for example "3:1/193 4:0/0".
     */
    private static String table(DataModel model) {
        Cursor c = model.getDownloadAll();
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getLong(c.getColumnIndex("_id"))).append(':')
                    .append(c.getInt(c.getColumnIndex("control"))).append('/')
                    .append(c.getInt(c.getColumnIndex("status"))).append(' ');
        }
        c.close();
        return rows.toString().trim();
    }

    @Test
    public void resumeAndTheCallsWithoutIdChangeTheTable() {
        // no service runs here: the table only changes as the calls' SQL says
        Context app = RuntimeEnvironment.getApplication();
        DataModel model = new DataModel(app);
        DownloadManager manager = DownloadManager.instance();
        long a = manager.addTask("http://127.0.0.1:9/a", new File(dir, "a").getPath(), "a", "", 3);
        long b = manager.addTask("http://127.0.0.1:9/b", new File(dir, "b").getPath(), "b", "", 3);
        manager.resumeTask(a);
        // resumeTask set control 0 and status 192 on a only; b keeps the status 0 of a new row.
        assertEquals(a + ":0/192 " + b + ":0/0", table(model));
        // a model with no handler still writes the progress
        model.updateTaskProgress(a, 5, 10);
        Cursor c = model.getDownloadAll();
        // The first row is a, the task added first.
        c.moveToFirst();
        assertEquals(5, c.getLong(c.getColumnIndex("current_bytes")));
        c.close();
        // pauses the tasks whose control is 0, not b, which never began and has none
        manager.pauseTask();
        assertEquals(a + ":1/193 " + b + ":0/0", table(model));
        manager.resumeTask(a);
        assertEquals(a + ":0/192 " + b + ":0/0", table(model));
        manager.removeTask(b);
        assertEquals(a + ":0/192", table(model));
        // With no id, removeTask deletes every row.
        manager.removeTask();
        assertEquals("", table(model));
    }
}
