/*
 * Records word events by rewriting columns of matching rows in the word table. Each write runs on
 * a background AsyncTask, so callers return at once. readWord stamps the date with the current
 * minute, deleteWord sets the date to "-1", and addFav stamps the date and sets pron to "1". The
 * caller supplies the database already opened, and a null word makes each method do nothing.
 */
package com.cylalix.word.db;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class DbMgr {

    private static DbMgr instance;
    
    public static DbMgr getInstance() {
        if (instance == null) {
            instance = new DbMgr();
        }
        return instance;
    }
    
    class UpdateAsyncTask extends AsyncTask<Object, Void, Object> {

        private SQLiteDatabase db;
        private ContentValues values;
        private String word;

        UpdateAsyncTask(SQLiteDatabase db, ContentValues values, String word) {
            this.db = db;
            this.values = values;
            this.word = word;
        }

        protected Object doInBackground(Object... params) {
            updateDb(db, values, word);
            return null;
        }
    }

    /**
     * Every row whose word column equals the argument is updated, so duplicate rows all change. A
     * null or closed database skips the write without raising an error.
     */
    private void updateDb(SQLiteDatabase db, ContentValues values, String word) {
        String whereClause = DBHelper.WORD + "= ?";
        if (db != null && db.isOpen()) {
            db.update(DBHelper.TABLE_NAME, values, whereClause, new String[] {
                word
            });
        }
    }

    public void readWord(SQLiteDatabase db, String word) {
        if (word != null) {
            ContentValues values = new ContentValues();
            Date date = new Date();

            // The stamp has minute precision, so two reads in the same minute store identical
            // values.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            String time = df.format(date);
            values.put("date", time);
            new UpdateAsyncTask(db, values, word).execute();
        }
    }

    public void deleteWord(SQLiteDatabase db, String word) {
        if (word != null) {
            ContentValues values = new ContentValues();
            values.put("date", "-1");
            new UpdateAsyncTask(db, values, word).execute();
        }
    }

    public void addFav(SQLiteDatabase db, String word) {
        if (word != null) {
            ContentValues values = new ContentValues();
            Date date = new Date();

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            String time = df.format(date);
            values.put("date", time);
            values.put("pron", "1");
            new UpdateAsyncTask(db, values, word).execute();
        }
    }

    

    public static void unInit() {
        instance = null;
    }
}
