/*
 * Provides a process-wide entry point for a download engine. `initialize` builds the single
 * instance, and `instance` returns it. The constructor creates a `Handler` and passes it to the
 * `DataModel`, which receives every task call made here. Status messages posted to that handler
 * come back through `handleMessage` as calls on the registered `KasDownloadListener`. A broadcast
 * receiver turns "notification hidden" broadcasts into the same message path. `release`
 * unregisters that receiver and clears the static instance, so `initialize` must run again before
 * `instance()` is used.
 */
package com.cylalix.kdm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class DownloadManager {
    private static final boolean DC = false;

    private static final String TAG = "KasDownloadManager";

    private static final boolean D = true;

    /**
     * Set only by `initialize` and cleared only by `release`; `DownloadService.onCreate` reads the
     * model through it, so the service must not be started before `initialize`.
     */
    private static DownloadManager mMyInstance = null;

    private Context mContext = null;

    private DataModel mKasModel = null;

    private KasHandler mHandler = null;

    private KasDownloadListener mListener = null;

    private DeleteReceiver mReceiver = null;

    /**
     * The two constants are distinct bits, so `NETWORK_MOBILE | NETWORK_WIFI` gives 3 for the
     * `allowNetwork` argument of `addTask`.
     */
    public static final int NETWORK_MOBILE = 1;

    public static final int NETWORK_WIFI = 1 << 1;

    public static void initialize(Context appContext) {
        // The assert only checks when Java assertions are enabled; without them, a second call
        // silently replaces the instance.
        assert mMyInstance == null;
        mMyInstance = new DownloadManager(appContext);
    }

    public static DownloadManager instance() {
        assert mMyInstance != null;
        return mMyInstance;
    }

    public DataModel getModel() {
        assert mKasModel != null;
        return mKasModel;
    }

    public DownloadManager(Context appContext) {
        mContext = appContext;
        // The handler is created before the model because the model is constructed with it. A
        // `Handler` built without a `Looper` binds to the calling thread's `Looper`, so every
        // listener callback runs on the thread that called `initialize`, and that thread must have
        // a `Looper`.
        mHandler = new KasHandler();
        mKasModel = new DataModel(appContext, mHandler);

        mReceiver = new DeleteReceiver();
        IntentFilter iFilter = new IntentFilter("cylalix.intent.action.DOWNLOAD_HIDE");
        iFilter.addDataScheme("cylalix");
        mContext.registerReceiver(mReceiver, iFilter);
    }

    /**
     * Holds the icons, texts, target activity and `RemoteViews` layout and view ids that
     * `DownloadService` reads when it builds the progress and completion notifications.
     */
    public static class KasNotification {
        public int iconDownload;
        public int iconFailed;
        public int iconComplete;
        public String failedText;

        public String completeText;
        public Class<?> classIntent;
        public PendingIntent contentIntent;

        public int rvLayoutID;
        public int rvProgressBarID;
        public int rvAppIconID;
        public int rvTitleID;
        public int rvProgressTextID;
        public int rvDescriptionID;
    }

    /**
     * Static, so `setNotification` affects every reader. The service copies this value at creation
     * and again on each update pass where it is non-null.
     */
    public static KasNotification mKasNotification = null;

    public void setNotification(KasNotification notifyDownload) {
        mKasNotification = notifyDownload;
    }

    public void setKasListener(KasDownloadListener listener) {
        mListener = listener;
    }

    /**
     * Returns the id produced by `DataModel.addTask`. That same id later comes back in listener
     * callbacks and in the `taskID` extra.
     */
    public long addTask(String uri, String filePath, String title, String description, int allowNetwork) {
        return mKasModel.addTask(uri, filePath, title, description, allowNetwork);
    }

    public long addTask(String uri, String userAgent, String filePath, String title, String description,
            int allowNetwork) {
        return mKasModel.addTask(uri, userAgent, filePath, title, description, allowNetwork);
    }

    public void pauseTask(long id) {
        mKasModel.pauseTask(id);
    }

    public void pauseTask() {
        mKasModel.pauseTask();
    }

    public void resumeTask(long id) {
        mKasModel.resumeTask(id);
    }

    public void removeTask(long id) {
        mKasModel.removeTask(id);
    }

    public void removeTask() {
        mKasModel.removeTask();
    }

    public static interface KasDownloadListener {
        public abstract void onTaskBegin(long id, String filePath);

        public abstract void onTaskProcessChanged(long id, long curBytes, long totalBytes);

        public abstract void onTaskFinish(long id, String filePath);

        public abstract void onTaskFailed(long id, String filePath);

        public abstract void onTaskPaused(long id, String filePath);

        public abstract void onTaskCanceled(long id, String filePath);

        public abstract void onTaskCleard(long id);
    }

    /**
     * Message payload for the handler. The path constructor serves begin, finish, failed, paused,
     * canceled and cleared events, leaving the byte counts at 0. The byte constructor serves
     * progress events, leaving `filePath` null.
     */
    public static class KasData {
        long id;
        String filePath;
        long curBytes;
        long totalBytes;

        public KasData(long _id, String _filePath) {
            id = _id;
            filePath = _filePath;
        }

        public KasData(long _id, long _curBytes, long _totalBytes) {
            id = _id;
            curBytes = _curBytes;
            totalBytes = _totalBytes;
        }
    }

    private class KasHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // `msg.obj` must be a `KasData` for every handled code. When no listener is set, the
            // message is dropped without any record being kept.
            switch (msg.what) {

                case 3: // task begin
                    if (mListener != null) {
                        KasData kdData = (KasData) msg.obj;
                        mListener.onTaskBegin(kdData.id, kdData.filePath);
                    }
                    break;

                case 1: // progress changed
                    if (mListener != null) {
                        KasData kdData = (KasData) msg.obj;
                        Log.d(TAG, "onTaskProcessChanged : id=" + kdData.id + ", curbytes=" + kdData.curBytes
                                + ", totablBytes=" + kdData.totalBytes);
                        mListener.onTaskProcessChanged(kdData.id, kdData.curBytes, kdData.totalBytes);
                    }
                    break;

                case 0: // finished
                    if (mListener != null) {
                        KasData kdData = (KasData) msg.obj;
                        mListener.onTaskFinish(kdData.id, kdData.filePath);

                    }
                    break;

                case 2: // failed
                    if (mListener != null) {
                        KasData kdData = (KasData) msg.obj;
                        mListener.onTaskFailed(kdData.id, kdData.filePath);

                    }
                    break;

                case 4: // paused
                    if (mListener != null) {
                        KasData kdData = (KasData) msg.obj;
                        mListener.onTaskPaused(kdData.id, kdData.filePath);
                    }
                    break;

                case 6: // canceled
                    if (mListener != null) {
                        KasData kdData = (KasData) msg.obj;
                        mListener.onTaskCanceled(kdData.id, kdData.filePath);
                    }
                    break;

                case 7: // notification cleared
                    if (mListener != null) {
                        KasData kdData = (KasData) msg.obj;
                        mListener.onTaskCleard(kdData.id);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unregisters before `mContext` is nulled, because the context is needed to do it. After this,
     * `instance()` returns null until `initialize` is called again.
     */
    public void release() {
        mKasNotification = null;
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
        mContext = null;
        mMyInstance = null;
    }

    private class DeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of -1 means a broadcast without a `taskID` extra is ignored; id 0 is
            // still accepted. The resulting code-7 message reaches `onTaskCleard`.
            long id = intent.getLongExtra("taskID", -1);
            if (id >= 0 && mHandler != null) {
                KasData data = new DownloadManager.KasData(id, null);
                mHandler.sendMessage(mHandler.obtainMessage(7, data));
            }

        }
    }
}
