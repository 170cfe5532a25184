/*
 * Opens the app's SQLite database and, on first creation, makes a config table of item and value
 * text pairs keyed by an autoincrement id.
 */
package com.fentelix.safebox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS config ( id integer primary key autoincrement,item varchar,value varchar) ");
    }

    /**
     * Empty, so raising the version leaves the existing schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
