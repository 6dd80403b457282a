/*
 * Defines the schema of the local word table and opens the "ky" database through Android's
 * SQLiteOpenHelper, which calls onCreate once, when the database file is first made. The public
 * column-name constants are the names other code uses in its queries; for example, DbMgr's updates
 * match rows on WORD.
 */
package com.cylalix.word.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "ky";
    private static final int DATABASE_VERSION = 1;

    /**
     * Every column except the autoincrement key is text, including the times count and the date
     * stamp.
     */
    private static final String SQL_STRING = "CREATE TABLE word ("
        + DBHelper.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
        + DBHelper.WORD + " TEXT, "
        + DBHelper.SYMBOL + " text,"
        + DBHelper.PRON + " text,"
        + DBHelper.MEANING + " text,"
        + DBHelper.EXAMPLE + " text,"
        + DBHelper.LEVEL + " text,"
        + DBHelper.POS + " text,"
        + DBHelper.TIMES +" text,"
        + DBHelper.DATE +" text);";


    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_STRING);
    }

    /**
     * Empty, so raising DATABASE_VERSION would leave an existing table unchanged.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    public static final String TABLE_NAME = "word";
    
    
    public static final String ID = "_id";
    public static final String WORD = "word";
    public static final String SYMBOL = "symbol";

    public static final String LEVEL = "level";
    
    public static final String POS = "pos";
    
    public static final String TIMES = "times";

    public static final String DATE = "date";
        
    public static final String PRON = "pron";
    
    public static final String  MEANING = "meaning";
    
    public static final String  EXAMPLE = "example";

    
}
