/*
 * SQLite helper that caches the last known subscription status as the text "true" or "false" in a
 * single-column table checkdata. Convert.check inserts a row the first time, updates after that,
 * and reads the cache when the billing query fails.
 */
package com.torrilia.mediaeditor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBCheck extends SQLiteOpenHelper {

    private static final String DB_NAME = "DBCheck";

    public DBCheck(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS checkdata (value VARCHAR(5))";
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Returns the value in the last row, or null when the table is empty; the database itself is
     * left open.
     */
    public String read() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM checkdata", null);
        if (c.moveToLast()) {
            String value = c.getString(0);
            c.close();
            return value;
        }
        c.close();
        return null;
    }

    public void insert(String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        db.insert("checkdata", null, cv);
        db.close();
    }

    public void update(String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        // A null where clause updates every row, so all stored values are overwritten together.
        db.update("checkdata", cv, null, new String[]{});
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS checkdata");
        onCreate(db);
    }
}
