/*
 * Unit tests of the rules in DownloadInfo and DownloadService.NotificationItem, with no network or
 * service. Each DownloadInfo is read from a one-row MatrixCursor and given a FakeSystem whose
 * network, roaming and size limits a test sets. A start shows only as a rise in FakeSystem's
 * thread count, so no download thread runs.
 */
package com.cylalix.kdm;

import android.app.Notification;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * The order must match the values in the row built by info().
     */
    private static final String[] COLUMNS = {"_id", "uri", "userAgent", "path", "mimetype", "visibility", "control",
            "status", "numfailed", "lastmod", "total_bytes", "current_bytes", "etag", "allowed_network_types", "title",
            "description"};

    /** A system whose network a test sets; threads are only counted, never run. */
    static class FakeSystem implements SystemFacade {
        Integer networkType = ConnectivityManager.TYPE_WIFI;
        boolean roaming;
        Long maxBytes;
        Long recommendedBytes;
        /**
         * Counts startThread calls; the thread itself is dropped without being started.
         */
        int threadsStarted;

        public long currentTimeMillis() { return System.currentTimeMillis(); }
        public Integer getActiveNetworkType() { return networkType; }
        public boolean isNetworkRoaming() { return roaming; }
        public Long getMaxBytesOverMobile() { return maxBytes; }
        public Long getRecommendedMaxBytesOverMobile() { return recommendedBytes; }
        public void startThread(Thread thread) { threadsStarted++; }
        public void postNotification(long id, Notification notification) { }
        public void cancelNotification(long id) { }
    }

    private final FakeSystem system = new FakeSystem();

    private DownloadInfo info(int status) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Id 1, control 0, no failures, lastmod 0, sizes 0 and allowed types 3; only the status
        // differs between calls.
        cursor.addRow(new Object[] {1, "http://127.0.0.1:9/a", null, "/tmp/a", null, 1, 0, status, 0, 0, 0, 0, null, 3, "a", ""});
        cursor.moveToFirst();
        return new DownloadInfo.Reader(DownloadManager.instance().getModel(), cursor)
                .newDownloadInfo(RuntimeEnvironment.getApplication(), system);
    }

    private boolean starts(DownloadInfo info) {
        int before = system.threadsStarted;
        // Compares the count before and after a single startIfReady, so only a start from this
        // call counts.
        info.startIfReady(System.currentTimeMillis());
        return system.threadsStarted > before;
    }

    @Test
    public void aTaskStartsOnlyWhenIdleUnpausedAndDue() {
        assertTrue(starts(info(190)));
        DownloadInfo running = info(192);
        assertTrue(starts(running));
        assertFalse(starts(running)); // it has a thread now
        DownloadInfo paused = info(190);
        paused.mControl = 1;
        assertFalse(starts(paused));
        assertFalse(starts(info(200)));
        assertFalse(starts(info(404)));

        DownloadInfo retry = info(194);
        retry.mNumFailed = 1;
        retry.mLastMod = System.currentTimeMillis();
        // A retry that failed just now is not due. Moving lastmod back 60 s covers the longest
        // wait after one failure, 30 s times a factor up to 2.
        assertFalse(starts(retry));
        retry.mLastMod -= 60000;
        assertTrue(starts(retry));

        DownloadInfo waiting = info(195);
        system.networkType = null;
        assertFalse(starts(waiting));
        system.networkType = ConnectivityManager.TYPE_WIFI;
        assertTrue(starts(waiting));
    }

    @Test
    public void retriesBackOffUnlessTheServerSaidWhen() {
        DownloadInfo info = info(194);
        // With no failures, the restart time is the time passed in.
        assertEquals(5000, info.restartTime(5000));
        info.mNumFailed = 3;
        info.mLastMod = 1000;
        long wait = info.restartTime(5000) - 1000;
        // After 3 failures the wait after lastmod is 30 s × 4 × a random factor from 1 to 2, so
        // 120 to 240 s.
        assertTrue(wait >= 4 * 30 * 1000 && wait <= 4 * 30 * 2000);
        info.mRetryAfter = 7000;
        // A server-given mRetryAfter replaces the back-off: lastmod 1000 + 7000 = 8000.
        assertEquals(8000, info.restartTime(5000));
        // nextAction is the time left until the restart: 8000 − 5000 = 3000 ms.
        assertEquals(8000 - 5000, info.nextAction(5000));
    }

    @Test
    public void theNetworkMustBeThereNotRoamingAllowedAndLargeEnough() {
        DownloadInfo info = info(195);
        info.mTotalBytes = 1000;
        system.networkType = null;
        assertEquals(DownloadInfo.NETWORK_NO_CONNECTION, info.checkCanUseNetwork());
        system.networkType = ConnectivityManager.TYPE_MOBILE;
        system.roaming = true;
        assertEquals(DownloadInfo.NETWORK_CANNOT_USE_ROAMING, info.checkCanUseNetwork());
        system.roaming = false;
        system.recommendedBytes = 500L;
        // 1000 total bytes exceeds the recommended 500 over mobile; the bypass flag lifts only
        // this limit.
        assertEquals(DownloadInfo.NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE, info.checkCanUseNetwork());
        info.mBypassRecommendedSizeLimit = 1;
        assertEquals(DownloadInfo.NETWORK_OK, info.checkCanUseNetwork());
        system.maxBytes = 500L;
        // The hard maximum of 500 still refuses the task even with the bypass set.
        assertEquals(DownloadInfo.NETWORK_UNUSABLE_DUE_TO_SIZE, info.checkCanUseNetwork());
        info.mIsPublicApi = true;
        info.mAllowedNetworkTypes = DownloadManager.NETWORK_WIFI;
        // With mIsPublicApi set, a wifi-only task refuses mobile, and this check is reported
        // before the size limits.
        assertEquals(DownloadInfo.NETWORK_TYPE_DISALLOWED_BY_REQUESTOR, info.checkCanUseNetwork());
        system.networkType = ConnectivityManager.TYPE_WIFI;
        // On wifi the 500-byte maximum is not applied, so the size limits bind only over mobile.
        assertEquals(DownloadInfo.NETWORK_OK, info.checkCanUseNetwork());
    }

    @Test
    public void theProgressNotificationAddsUpTasksUntilOneHasNoSize() {
        DownloadService.NotificationItem item = new DownloadService.NotificationItem();
        item.addItem("a", 10, 100);
        item.addItem("b", 20, 50);
        assertEquals(30, item.mTotalCurrent);
        assertEquals(150, item.mTotalTotal);
        item.addItem("c", 5, 0);
        item.addItem("d", 1, 10);
        assertEquals(36, item.mTotalCurrent);
        // A task with total 0 has no known size, so the total turns to -1 and stays so. Current
        // bytes still add up: 30 + 5 + 1 = 36.
        assertEquals(-1, item.mTotalTotal);
        // All four titles are counted, including those added after the total became unknown.
        assertEquals(4, item.mTitleCount);
        assertEquals("a", item.mTitles[0]);
        assertEquals("b", item.mTitles[1]);
    }
}
