/*
 * Opens a version-1 SQLite database under the given name and creates table t_test2 the first time
 * the file is created; onUpgrade does nothing.
 */
package com.braberen.yctsyncsdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class MyOpenHelper extends SQLiteOpenHelper {
    public MyOpenHelper(@Nullable Context context, String dbPath) {
        super(context, dbPath, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id autoincrements, so the _id ranges used by DataBaseManager follow insertion order.
        db.execSQL("create table if not exists t_test2(_id INTEGER PRIMARY KEY AUTOINCREMENT, seq INTEGER, a TEXT, state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }
}
