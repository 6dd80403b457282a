/*
 * Keeps download tasks as rows of one SQLite table, opened through the nested SQLiteOpenHelper.
 * Callers add, pause, resume, remove and finish tasks by inserting, updating or deleting rows, and
 * most of these methods then start DownloadService so it can react to the change. Progress, begin
 * and completion updates can also post a message with a DownloadManager.KasData payload to an
 * optional Handler, which stays null with the one-argument constructor or after clearHandler. The
 * read methods return raw cursors that are left open for the caller to consume and close.
 */
package com.cylalix.kdm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

/**
 * kasdl data model
 *  <p>
 *  <li><b>_id</b> : task id, primary key, auto increased
 *  <li><b>uri</b> : uri of this task
 *  <li><b>path</b> : local file name
 *  <li><b>userAgent</b> : user agent
 *  <li><b>mimetype</b> : task mimetype
 *  <li><b>visibility</b> : task visibility
 *  <li><b>control</b> : task control
 *  <li><b>status</b> : task status
 *  <li><b>numfailed</b> : number of failed attempts
 *  <li><b>etag</b> : etag returned by the server
 *  <li><b>lastmod</b> : last modification time
 *  <li><b>current_bytes</b> : bytes downloaded so far
 *  <li><b>total_bytes</b> : total size of the download
 *  <li><b>title</b> : task title
 *  <li><b>description</b> : task description
 *  <li><b>allowed_network_types</b>: allowed network
 *  <li><b>account</b> : user account if it is necessary for download
 */
class DataModel {
    /**
     * D turns on debug logging; pauseTask logs when either DC or D is true.
     */
    private final static boolean D = true;
    private final static boolean DC = false;
    private final static String TAG = "KasDataModel";  // debug

    /**
     * Starting capacity for the SQL StringBuilders; longer statements just make the builder grow.
     */
    private int DEFAULT_BUFFER_LENGTH = 128;
    static final String DB_NAME = "kas_downloads.db";

    /** download task record name */
    static final String TABLE_NAME = "download";

    /** download database version */
    static final int DB_VERSION = 1;

    private Context mContext = null;
    /**
     * Created in each constructor; it opens or creates the database file on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    private DatabaseHelper mOpenHelper = null;
    /**
     * Receiver for the progress, begin and completion messages; null means those updates only
     * touch the table.
     */
    private Handler mHandler = null;

    public DataModel(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
    }

    public DataModel(Context context, Handler handler) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
        mHandler = handler;
    }

    /**
     * Messages already posted stay in the Handler's queue; only later updates stop posting.
     */
    public void clearHandler() {
        mHandler = null;
    }

    /**
     *  - start service to process download task;
     *
     * @return task id
     */
    public long addTask( String uri, String filename, String title, String description, int type) {
        long id;
        // Columns left out here, such as control, status and the byte counts, stay NULL in the new
        // row.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("path", filename);
        values.put("title", title);
        values.put("description", description);
        values.put("allowed_network_types", type);
        // Visibility 1 is the value DownloadInfo.hasCompletionNotification checks for.
        values.put("visibility", 1);

        // "uri" is the null-column hack, so an all-empty values set can still insert a row; insert
        // returns -1 on failure, and the service is started either way.
        id = db.insert(DataModel.TABLE_NAME, "uri", values);
        mContext.startService(new Intent(mContext, DownloadService.class));

        return id;
    }

    /**
     *  - start service to process download task;
     *
     * @return task id
     */
    public long addTask(String uri, String userAgent, String filename, String title, String description, int type) {
        // Same as the other overload but also stores the user agent, which Reader copies into
        // DownloadInfo.mUserAgent.
        long id;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("userAgent", userAgent);
        values.put("path", filename);
        values.put("title", title);
        values.put("description", description);
        values.put("allowed_network_types", type);
        values.put("visibility", 1);

        id = db.insert(DataModel.TABLE_NAME, "uri", values);

        mContext.startService(new Intent(mContext, DownloadService.class));

        return id;
    }

    /**
     * pause task
     */
    public void pauseTask(long id) {
        // True when either DC or D is true, so with the current constants the id is logged.
        final boolean DT = DC ? true : D;
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        // For id 7 this builds "update download set control=1,status=193 where _id=7";
        // DownloadInfo.isReadyToStart refuses to start any task with control 1.
        sb.append("update ").append(DataModel.TABLE_NAME).
                append(" set ").append("control").append('=').append(1).
                append(',').append("status").append('=').append(193).
                append(" where ").append("_id").append('=').
                append(id);

        runWriteSQL(sb.toString());
        if (DT)
            Log.d(TAG, "pauseTask id=" + id);

        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    public void pauseTask() {
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        // Matches only rows whose control is exactly 0; rows added by addTask keep control NULL
        // until updateTaskBegin sets it, and NULL=0 is not true in SQL, so those rows are left
        // alone.
        sb.append("update ").append(DataModel.TABLE_NAME).
                append(" set ").append("control").append('=').append(1).
                append(',').append("status").append('=').append(193).
                append(" where ").append("control").append("=").
                append(0);

        runWriteSQL(sb.toString());
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    /**
     * resume download task
     */
    public void resumeTask(long id) {
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        // Status 192 is one of the values DownloadInfo.isReadyToStart accepts, so once the service
        // reads the row again the task can start.
        sb.append("update ").append(DataModel.TABLE_NAME).
                append(" set ").append("control").append('=').append(0).
                append(',').append("status").append('=').append(192).
                append(" where ").append("_id").append('=').append(id);

        runWriteSQL(sb.toString());
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    public void resumeTask() {
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        // Resumes every row with control 1, which covers those paused by either pauseTask
        // overload.
        sb.append("update ").append(DataModel.TABLE_NAME).
                append(" set ").append("control").append('=').append(0).
                append(',').append("status").append('=').append(192).
                append(" where ").append("control").append("=").
                append(1);

        runWriteSQL(sb.toString());
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    /**
     * remove task from record
     */
    public void removeTask(long id) {
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        // Deleting an id that is not in the table changes nothing, but the service is still
        // started.
        sb.append("delete from ").append(DataModel.TABLE_NAME).
                append(" where ").append("_id").append('=').
                append(id);

        runWriteSQL(sb.toString());
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    public void removeTask() {
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        // No where clause, so every task row is deleted.
        sb.append("delete from ").append(DataModel.TABLE_NAME);

        runWriteSQL(sb.toString());
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    /**
     * run write sql
     */
    private void runWriteSQL(String sql) {
        // The helper hands back its cached connection after the first open.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     * run write sql with bound arguments
     */
    private void runWriteSQL(String sql, Object[] bindArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // bindArgs fill the ? placeholders in order, so the array must match their count.
        db.execSQL(sql, bindArgs);
    }

    /**
     * run read sql
     */
    private Cursor runReadSQL(String sql) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Null selection arguments, so the SQL must carry no ? placeholders.
        return db.rawQuery(sql, null);
    }

    public Cursor getDownloadAll() {
        // Every column is returned, which is what Reader.updateFromDatabase needs because it looks
        // up each column by name.
        String sql = "select * from download";
        return runReadSQL(sql);
    }
    public Cursor getUnsuccess() {
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        // Only _id is selected; status has integer affinity, so the text literal is compared as
        // the number 200, and a row with status 192 or 193 is not returned.
        sb.append("select ").append("_id").
                append(" from ").append(DataModel.TABLE_NAME).
                append(" where ").
                append("status").append(" >= '200'");

        return runReadSQL(sb.toString());
    }

    public void updateTaskProgress(long id, long currentBytes, long totalBytes) {
        // For id 7 with 512 of 2048 bytes this builds "update download set current_bytes=512,
        // total_bytes=2048 where _id=7".
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        sb.append("update ").append(DataModel.TABLE_NAME).
                append(" set ").
                append("current_bytes").append("=").append(currentBytes).append(", ").
                append("total_bytes").append("=").append(totalBytes).
                append(" where ").append("_id").append("=").append(id);
        DownloadManager.KasData data = new DownloadManager.KasData(id, currentBytes, totalBytes);
        // With the one-argument constructor or after clearHandler, mHandler is null and only the
        // row is written. Message 1 is posted before the update, so a receiver that reads the
        // table may still see the old byte counts.
        if (mHandler != null)
            mHandler.sendMessage(mHandler.obtainMessage(1, data));
        runWriteSQL(sb.toString());
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    public void updateTaskBegin(long id, String finalName, int status) {
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        // Sets control back to 0 along with the new status; unlike most writers here it does not
        // start DownloadService.
        sb.append("update ").append(DataModel.TABLE_NAME).
                append(" set ").
                append("status").append("=").append(status).append(" , ").
                append("control").append("=").append(0).
                append(" where ").append("_id").append("=").append(id);
        DownloadManager.KasData data = new DownloadManager.KasData(id, finalName);
        if (mHandler != null)
            mHandler.sendMessage(mHandler.obtainMessage(3, data));
        runWriteSQL(sb.toString());
    }

    public void updateTaskHeader(long id, String finalName, String etag, String mimeType, long totalBytes) {
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_LENGTH);
        // finalName is not written; only etag, mimetype and total_bytes change.
        sb.append("update ").append(DataModel.TABLE_NAME).
                append(" set ").
                append("etag").append("=?").append(",").
                append("mimetype").append("=?").append(",").
                append("total_bytes").append("=").append(totalBytes).
                append(" where ").append("_id").append("=").append(id);

        // etag and mime type come from the server, so they are bound rather than inlined
        runWriteSQL(sb.toString(), new Object[] {etag, mimeType});
    }


    /**
     * The row is deleted whatever the outcome; uri, mimeType, lastModify and failedConn are not
     * stored, and only id and finalName reach the Handler.
     */
    public void updateTaskComplete(long id, String uri, String finalName, String mimeType, int status, long lastModify, int failedConn) {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from download where _id = " + id);
        int handlerMsg;
        // 193 and 490 are tested before isStatusSuccess, so they get their own codes even if that
        // check would also accept them; for example 490 posts message 6, and any status matched by
        // none of the three branches posts 2.
        if(193 == status) {
            handlerMsg = 4;
        } else if(490 == status) {
            handlerMsg = 6;
        } else if(Downloads.isStatusSuccess(status)) {
            handlerMsg = 0;
        } else {
            handlerMsg = 2;
        }
        DownloadManager.KasData data = new DownloadManager.KasData(id, finalName);
        if (mHandler != null)
            mHandler.sendMessage(mHandler.obtainMessage(handlerMsg, data));
        // The message goes out before the delete, so a receiver that queries the table right away
        // may still find the row.
        runWriteSQL(sb.toString());
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    /**
     * Ties the database file name and version to the schema in CREATE_TABLE.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Stored version 1 keeps its data; any other old version drops the table and rebuilds
            // it empty. While DB_VERSION is 1 no upgrade is ever requested.
            switch(oldVersion) {
                case 1:
                    break;
                default:
                    Log.w(TAG, "Destroying all old data.");
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                    onCreate(db);
            }
        }
    }

    /**
     * The column names here must match the strings used in the SQL above and in
     * DownloadInfo.Reader, since all of them are looked up by name.
     */
    static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uri TEXT, "
                    + "path TEXT, "
                    + "userAgent TEXT, "
                    + "mimetype TEXT, "
                    + "visibility INTEGER, "
                    + "control INTEGER, "
                    + "status INTEGER, "
                    + "numfailed INTEGER, "
                    + "etag TEXT, "
                    + "lastmod BIGINT, "
                    + "current_bytes INTEGER, "
                    + "total_bytes INTEGER, "
                    + "title TEXT, "
                    + "description TEXT, "
                    + "allowed_network_types INTEGER, "
                    + "account TEXT" + ");";
}
