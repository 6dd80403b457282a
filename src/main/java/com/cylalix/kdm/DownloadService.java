/*
 * Keeps an in-memory map of `DownloadInfo` objects in step with the rows that
 * `DataModel.getDownloadAll` returns, and shows notifications for them. Each service start, or
 * "wakeup" broadcast, calls `updateFromProvider`. That method sets a pending flag and starts a
 * single `UpdateThread` if none is running. The thread repeats full passes while the flag keeps
 * getting set: it updates known rows, inserts new ones, drops vanished ones, collects whether the
 * service must stay alive and the smallest positive `nextAction`, then refreshes notifications and
 * deletes files of entries flagged as deleted. When no update is pending, it clears itself, stops
 * the service unless a pass needed it, and arms an alarm for the collected wake-up value.
 */
package com.cylalix.kdm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadService extends Service {
    private static final boolean DC = false;

    private static final boolean D = true;

    private static final String TAG = "KasDownloadService";

    private DataModel mKasModel = null;

    /**
     * Keyed by download id. The shown code reads and changes it only from within
     * `UpdateThread.run`, one pass at a time.
     */
    private Map<Long, DownloadInfo> mDownloads = new HashMap<Long, DownloadInfo>();

    private UpdateThread mUpdateThread;

    /**
     * Guarded by the service's monitor. Several requests that arrive while a pass is running
     * collapse into one further pass.
     */
    private boolean mPendingUpdate;
    private SystemFacade mSystemFacade;

    private KasReceiver mReceiver = null;

    private DownloadManager.KasNotification mNotiDownload = null;

    HashMap<String, NotificationItem> mNotifications;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Cannot bind to KasDownService ");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A facade assigned before `onCreate` is kept; otherwise the real one is used.
        if (mSystemFacade == null) {
            mSystemFacade = new RealSystemFacade(this);
        }

        mKasModel = DownloadManager.instance().getModel();
        // Copied here and refreshed on each pass, so a `setNotification` call made after the
        // service starts still takes effect.
        mNotiDownload = DownloadManager.mKasNotification;

        mNotifications = new HashMap<String, DownloadService.NotificationItem>();

        mReceiver = new KasReceiver();
        registerReceiver(mReceiver, new IntentFilter("cylalix.intent.action.DOWNLOAD_WAKEUP"));

        updateFromProvider();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Passes through the base class's restart mode; the only extra work is scheduling a pass.
        int returnValue = super.onStartCommand(intent, flags, startId);

        updateFromProvider();
        return returnValue;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        mNotiDownload = null;

        super.onDestroy();
    }

    private void updateFromProvider() {
        synchronized (this) {
            mPendingUpdate = true;
            // Starts a thread only when none exists. A running thread sees `mPendingUpdate` on its
            // next check and does another pass.
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread();
                mSystemFacade.startThread(mUpdateThread);
            }
        }
    }

    private class UpdateThread extends Thread {
        public UpdateThread() {
            super("Download Service");
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // Declared outside the loop so that the values from the last completed pass decide, at
            // exit, whether to stop and when to wake.
            boolean keepService = false;
            long wakeUp = Long.MAX_VALUE;
            for (;;) {
                synchronized (DownloadService.this) {
                    // Invariant: `updateFromProvider` never creates a second thread while
                    // `mUpdateThread` is set, and only this block clears it.
                    if (mUpdateThread != this) {
                        throw new IllegalStateException("multiple UpdateThreads in DownloadService");
                    }
                    // Clearing `mUpdateThread` inside the same lock that reads the flag means a
                    // later `updateFromProvider` either sees the flag consumed by this thread or
                    // starts a new thread, so no request is lost.
                    if (!mPendingUpdate) {
                        mUpdateThread = null;
                        if (!keepService) {
                            stopSelf();
                        }
                        if (wakeUp != Long.MAX_VALUE) {
                            scheduleAlarm(wakeUp);
                        }
                        return;
                    }
                    mPendingUpdate = false;
                }

                long now = mSystemFacade.currentTimeMillis();
                keepService = false;
                wakeUp = Long.MAX_VALUE;
                // Starts with every known id; each cursor row removes its own id, so the ids left
                // afterwards are those whose rows disappeared.
                Set<Long> idsNoLongerInDatabase = new HashSet<Long>(mDownloads.keySet());

                Cursor cursor = mKasModel.getDownloadAll();
                if (cursor != null) {
                    try {
                        DownloadInfo.Reader reader = new DownloadInfo.Reader(mKasModel,
                                cursor);
                        int idColumn = cursor.getColumnIndexOrThrow("_id");
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            long id = cursor.getLong(idColumn);
                            idsNoLongerInDatabase.remove(id);
                            DownloadInfo info = mDownloads.get(id);
                            if (info != null) {
                                updateDownload(reader, info, now);
                            } else {
                                info = insertDownload(reader, now);
                            }
                            if (info.hasCompletionNotification()) {
                                keepService = true;
                            }
                            // 0 keeps the service running, a positive value competes for the
                            // earliest wake-up, and a negative value schedules nothing. For
                            // example, rows returning 5000 and 2000 leave `wakeUp` at 2000.
                            long next = info.nextAction(now);
                            if (next == 0) {
                                keepService = true;
                            } else if (next > 0 && next < wakeUp) {
                                wakeUp = next;
                            }
                        }
                    } finally {
                        cursor.close();
                    }

                    // Runs after the cursor is closed. Each deleted id is removed from the map, so
                    // the loops below skip it.
                    for (Long id : idsNoLongerInDatabase) {
                        deleteDownload(id);
                    }

                    for (DownloadInfo info : mDownloads.values()) {
                        // Entries flagged as deleted keep the service alive so their files are
                        // removed in this pass.
                        if (info.mDeleted) {
                            keepService = true;
                            break;
                        }
                    }

                    // Notifications are built only when a `KasNotification` has been set, since
                    // every field they use comes from it.
                    if (DownloadManager.mKasNotification != null) {
                        mNotiDownload = DownloadManager.mKasNotification;
                        updateNotification(mDownloads.values());
                    }

                    // Runs after the notification update, so a deleted entry is still processed
                    // there before its file is removed.
                    for (DownloadInfo info : mDownloads.values()) {
                        if (info.mDeleted) {
                            Helpers.deleteFile(mKasModel, info.mId, info.mFileName, info.mMimeType);
                        }
                    }
                }

            }
        }

        /**
         * wakeUp is a delay, so it is added to the current time; e.g. 30000 arms the alarm 30 s
         * from now. The alarm starts the service itself, since KasReceiver is unregistered once
         * the service stops.
         */
        private void scheduleAlarm(long wakeUp) {
            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) {
                Log.e(TAG, "couldn't get alarm manager");
                return;
            }

            Intent intent = new Intent(DownloadService.this, DownloadService.class);
            alarms.set(AlarmManager.RTC_WAKEUP,
                    mSystemFacade.currentTimeMillis() + wakeUp,
                    PendingIntent.getService(DownloadService.this,
                            0, intent, PendingIntent.FLAG_ONE_SHOT));
        }
    }

    private DownloadInfo insertDownload(DownloadInfo.Reader reader, long now) {
        DownloadInfo info = reader.newDownloadInfo(this, mSystemFacade);
        mDownloads.put(info.mId, info);

        info.startIfReady(now);
        return info;
    }

    private void updateDownload(DownloadInfo.Reader reader, DownloadInfo info, long now) {
        // Captured before `updateFromDatabase` overwrites the fields, so that transitions can be
        // detected.
        int oldVisibility = info.mVisibility;
        int oldStatus = info.mStatus;

        reader.updateFromDatabase(info);

        // Cancels the download's notification when its visibility stops being 1 after completion,
        // or when it moves into a completed status. The aggregate progress notification uses the
        // first active download's id, so finishing that download also removes the aggregate
        // notification until the next pass posts it again.
        boolean lostVisibility = oldVisibility == 1
                && info.mVisibility != 1
                && Downloads.isStatusCompleted(info.mStatus);
        boolean justCompleted = !Downloads.isStatusCompleted(oldStatus)
                && Downloads.isStatusCompleted(info.mStatus);
        if (lostVisibility || justCompleted) {
            mSystemFacade.cancelNotification(info.mId);
        }

        // Called on every pass for existing entries as well as new ones.
        info.startIfReady(now);
    }

    private void deleteDownload(long id) {
        DownloadInfo info = mDownloads.get(id);
        if (info != null) {
            // a running download is marked as canceled
            if (info.mStatus == 192) {
                info.mStatus = 490;
            }

            // The entry is removed from the map, so later passes neither see it nor notify for it.
            mSystemFacade.cancelNotification(info.mId);
            mDownloads.remove(info.mId);
        }
    }

    static class NotificationItem {
        int mId;
        String mPackageName;
        String mDescription;
        long mTotalCurrent = 0;
        long mTotalTotal = 0;
        int mTitleCount = 0;
        String[] mTitles = new String[2];
        String mPausedText = null;

        /**
         * Sums bytes across downloads. Any total of 0 or less sets `mTotalTotal` to -1, and -1
         * then stays: totals 100 and 200 give 300, while 100 and 0 give -1. Only the first two
         * titles are stored, but `mTitleCount` counts all of them.
         */
        void addItem(String title, long currentTotal, long total) {
            mTotalCurrent += currentTotal;
            if (total > 0 && mTotalTotal != -1) {
                mTotalTotal += total;
            } else {
                mTotalTotal = -1;
            }

            if (mTitleCount < 2) {
                mTitles[mTitleCount] = title;
            }
            mTitleCount++;
        }
    }

    private void updateNotification(Collection<DownloadInfo> downloads) {
        updateActiveNotification(downloads);
        updateCompletedNotification(downloads);
    }

    /**
     * Folds every active, visible download into one notification whose id is the first matching
     * download's id. When nothing matches, nothing is posted or cancelled here.
     */
    private void updateActiveNotification(Collection<DownloadInfo> downloads) {
        NotificationItem item = null;

        for (DownloadInfo download : downloads) {
            if (isActiveAndVisible(download)) {
                long total = download.mTotalBytes;
                long current = download.mCurrentBytes;
                long id = download.mId;
                String title = download.mTitle;

                if (item != null) {
                    item.addItem(title, current, total);
                    continue;
                }

                item = new NotificationItem();
                item.mId = (int) id;
                item.addItem(title, current, total);
            }
        }

        if (item != null) {
            Notification n = new Notification();
            n.icon = mNotiDownload.iconDownload;
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            RemoteViews contentView = new RemoteViews(
                    getPackageName(), mNotiDownload.rvLayoutID);

            // With titles A, B and C this gives "A,B..." and badge number 3. With a single title
            // there is neither a comma nor a number.
            StringBuilder title = new StringBuilder(item.mTitles[0]);
            if (item.mTitleCount > 1) {
                title.append(',');
                title.append(item.mTitles[1]);
                n.number = item.mTitleCount;

                if (item.mTitleCount > 2) {
                    title.append("...");
                }
            }

            contentView.setTextViewText(mNotiDownload.rvTitleID, title);
            // A total of -1 makes the bar indeterminate. The bar counts in percent, so totals over
            // 2 GB do not overflow an int.
            contentView.setProgressBar(mNotiDownload.rvProgressBarID,
                    100, (int) (item.mTotalCurrent * 100 / item.mTotalTotal), item.mTotalTotal == -1);
            contentView.setTextViewText(mNotiDownload.rvProgressTextID,
                    getDownloadingText(item.mTotalTotal, item.mTotalCurrent));
            contentView.setImageViewResource(mNotiDownload.rvAppIconID,
                    mNotiDownload.iconDownload);
            n.contentView = contentView;

            Intent intent = new Intent(getApplicationContext(), mNotiDownload.classIntent);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
            n.contentIntent = pendingIntent;
            mSystemFacade.postNotification(item.mId, n);
        }

    }

    private String getDownloadingText(long totalBytes, long currentBytes) {
        String text = "";

        // A total of 0 or less, which includes the -1 "unknown" marker, gives empty text.
        if (totalBytes <= 0) {
            text = "";
        } else {
            // Integer division truncates: 1 of 3 bytes gives "33%".
            long progress = currentBytes * 100 / totalBytes;

            StringBuilder sb = new StringBuilder();
            sb.append(progress);
            sb.append("%");
            text = sb.toString();
        }

        return text;
    }

    /**
     * Posts one notification per completed, visible download, under that download's id, on every
     * pass; an error status swaps in the failed icon and text.
     */
    private void updateCompletedNotification(Collection<DownloadInfo> downloads) {
        String text;

        for (DownloadInfo download : downloads) {
            if (isCompleteAndVisible(download)) {
                Notification n = new Notification();
                n.icon = mNotiDownload.iconComplete;
                text = mNotiDownload.completeText;

                if (Downloads.isStatusError(download.mStatus)) {
                    n.icon = mNotiDownload.iconFailed;
                    text = mNotiDownload.failedText;
                }

                n.when = download.mLastMod;
                Intent intent = new Intent(getApplicationContext(), mNotiDownload.classIntent);
                intent.putExtra("taskID", download.mId);
                // The id as request code keeps each download's taskID extra in its own PendingIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) download.mId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                n.setLatestEventInfo(this, download.mTitle, text, contentIntent);

                Intent openHiden = new Intent("cylalix.intent.action.DOWNLOAD_HIDE");
                openHiden.setData(Uri.parse("cylalix://" + download.mId));
                openHiden.putExtra("taskID", download.mId);
                n.deleteIntent = PendingIntent.getBroadcast(this,
                        0, openHiden, 0);
                mSystemFacade.postNotification(download.mId, n);
            }
        }

    }

    private class KasReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starting the service leads to `onStartCommand`, which schedules an update pass.
            context.startService(new Intent(context, DownloadService.class));
        }
    }

    private boolean isActiveAndVisible(DownloadInfo download) {
        // This status range ends where `isCompleteAndVisible` begins at 200, so no download passes
        // both tests.
        return 100 <= download.mStatus && download.mStatus < 200
                && download.mVisibility != 2
                && download.mControl == 0;
    }

    private boolean isCompleteAndVisible(DownloadInfo download) {
        return download.mStatus >= 200
                && download.mVisibility == 1;
    }
}
