/*
 * Opens a second word database, "ky_ex", with the same columns as DBHelper plus year, section and
 * type. Its create statement is public and uses "if not exists", so running it against a database
 * that already holds a word table leaves that table untouched instead of failing.
 */
package com.cylalix.word.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelperEx extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "ky_ex";
    private static final int DATABASE_VERSION = 1;

    public static final String SQL_STRING = "CREATE TABLE  if not exists word ("
        + DBHelperEx.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
        + DBHelperEx.WORD + " TEXT, "
        + DBHelperEx.SYMBOL + " text,"
        + DBHelperEx.PRON + " text,"
        + DBHelperEx.MEANING + " text,"
        + DBHelperEx.EXAMPLE + " text,"
        + DBHelperEx.LEVEL + " text,"
        + DBHelperEx.POS + " text,"
        + DBHelperEx.TIMES +" text,"
        + DBHelperEx.DATE +","
        + DBHelperEx.YEAR + " text,"
        + DBHelperEx.SECTION + " text,"
        + DBHelperEx.TYPE + " text"
        + ");";


    /**
     * The database opens lazily: onCreate runs only when a caller first asks for a readable or
     * writable database and no file exists yet.
     */
    public DBHelperEx(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_STRING);
    }

    /**
     * No migration steps, so a version change keeps the old schema.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * Shares the table name "word" with DBHelper, but the two tables live in different database
     * files.
     */
    public static final String TABLE_NAME = "word";
        
    public static final String ID = "_id";
    public static final String WORD = "word";
    public static final String SYMBOL = "symbol";

    public static final String LEVEL = "level";
    
    public static final String POS = "pos";
    
    public static final String TIMES = "times";

    public static final String YEAR = "year";

    public static final String SECTION = "section";

    public static final String TYPE = "type";

    public static final String DATE = "date";
        
    public static final String PRON = "pron";
    
    public static final String  MEANING = "meaning";
    
    public static final String  EXAMPLE = "example";

    
}
