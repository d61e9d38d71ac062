/*
 * Wraps the SDK's SQLite file: the first open creates bg_cfg, and singleQuery runs raw SQL and
 * returns a Cursor that the caller closes through closeQuery.
 */
package org.zaltarix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's own SQLite database. bg_cfg holds the settings, one row a key.
 */
public class DB extends SQLiteOpenHelper {
    private static final String NAME = "zaltarix.db";
    private static final int VERSION = 1;

    public DB(Context ctx) {
        super(ctx, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // k is UNIQUE, so inserting a key that already exists fails instead of adding a second
        // row.
        db.execSQL("CREATE TABLE bg_cfg (id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT UNIQUE, v TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor singleQuery(String sql) {
        return getWritableDatabase().rawQuery(sql, null);
    }

    public void closeQuery(Cursor c) {
        c.close();
    }
}
