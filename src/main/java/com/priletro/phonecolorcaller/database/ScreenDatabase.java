/*
 * Stores screen records (name, video URL, image URL, file size) in one SQLite table whose table
 * and column names come from ConstantInterface, and maps its rows to and from ScreenModel. The
 * name column is the lookup key: containsScreen tests for it and updateScreen matches on it, so
 * callers choose between insertScreen and updateScreen with a containsScreen check. The schema
 * gives uniqueness only to the id column, so one row per name holds only while callers follow that
 * pattern. getAllScreens returns every row, highest id first.
 */
package com.priletro.phonecolorcaller.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priletro.phonecolorcaller.model.ScreenModel;
import com.common.data.constant.ConstantInterface;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenDatabase extends SQLiteOpenHelper {
    public ScreenDatabase(Context context) {
        // The name and version come from ConstantInterface; raising the version makes
        // SQLiteOpenHelper call onUpgrade, which discards the stored rows.
        super(context, ConstantInterface.Companion.getDatabaseName(),  null, ConstantInterface.Companion.getDatabaseVersion());
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    /**
     * Returns the row id that SQLiteDatabase.insert assigns, or -1 when the insert fails. The id
     * column is left out, so SQLite chooses the id.
     */
    public final long insertScreen(ScreenModel screenModel) {
        Intrinsics.checkParameterIsNotNull(screenModel, "screenModel");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ConstantInterface.Companion.getColName(), screenModel.getName());
        values.put(ConstantInterface.Companion.getColVideoUrl(), screenModel.getVideoUrl());
        values.put(ConstantInterface.Companion.getColImageUrl(), screenModel.getImageUrl());
        values.put(ConstantInterface.Companion.getColFileSize(), screenModel.getFileSize());


        long row = db.insert(ConstantInterface.Companion.getTableName(), null, values);
        // Closing here means the next getWritableDatabase call on this helper opens a fresh
        // connection.
        db.close();
        return row;
    }

    public final ArrayList<ScreenModel> getAllScreens() {
        ArrayList list = new ArrayList();
        SQLiteDatabase db = this.getWritableDatabase();
        // Sorts on the column literally named id, descending, so rows inserted later usually come
        // first in the returned list.
        String selectQuery = String.format("SELECT  * FROM %s  order by id DESC", ConstantInterface.Companion.getTableName());

        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst is false on an empty table, so the method then returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                ScreenModel screenModel = new ScreenModel();
                screenModel.setScreenId(cursor.getInt(cursor.getColumnIndex(ConstantInterface.Companion.getColId())));
                String value = cursor.getString(cursor.getColumnIndex(ConstantInterface.Companion.getColName()));
                // This check throws if the column holds SQL NULL; rows written through
                // insertScreen get non-null strings from ScreenModel.
                Intrinsics.checkExpressionValueIsNotNull(value, "cursor.getString(cursor.…stantInterface.COL_NAME))");
                screenModel.setName(value);
                value = cursor.getString(cursor.getColumnIndex(ConstantInterface.Companion.getColVideoUrl()));
                Intrinsics.checkExpressionValueIsNotNull(value, "cursor.getString(cursor.…Interface.COL_VIDEO_URL))");
                screenModel.setVideoUrl(value);
                value = cursor.getString(cursor.getColumnIndex(ConstantInterface.Companion.getColImageUrl()));
                Intrinsics.checkExpressionValueIsNotNull(value, "cursor.getString(cursor.…Interface.COL_IMAGE_URL))");
                screenModel.setImageUrl(value);
                // File size is stored as TEXT and read back unchanged as a string.
                value = cursor.getString(cursor.getColumnIndex(ConstantInterface.Companion.getColFileSize()));
                Intrinsics.checkExpressionValueIsNotNull(value, "cursor.getString(cursor.…Interface.COL_FILE_SIZE))");
                screenModel.setFileSize(value);

                list.add(screenModel);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return (ArrayList) list;
    }

    public final boolean containsScreen(String screenName) {
        Intrinsics.checkParameterIsNotNull(screenName, "name");
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = String.format("SELECT  * FROM %s where  %s=? ", ConstantInterface.Companion.getTableName(), ConstantInterface.Companion.getColName());
        Intrinsics.checkExpressionValueIsNotNull(selectQuery, "java.lang.String.format(format, *args)");
        // The name is bound to the ? placeholder rather than pasted into the SQL, so quotes in a
        // name cannot alter the query.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{screenName});
        boolean exists = false;
        // moveToFirst succeeds only when at least one row has this exact name, and exists becomes
        // true in that case.
        if (cursor.moveToFirst()) {
            Intrinsics.checkExpressionValueIsNotNull(cursor, "cursor");
            if (cursor.getCount() > 0) {
                exists = true;
            }
        }

        cursor.close();
        return exists;
    }

    /**
     * Rewrites the video URL, image URL and file size of every row whose name equals the model's
     * name; the name itself and the id stay as they were. If no row matches, nothing changes and
     * no row is added.
     */
    public final void updateScreen(ScreenModel screenModel) {
        Intrinsics.checkParameterIsNotNull(screenModel, "screenModel");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ConstantInterface.Companion.getColVideoUrl(), screenModel.getVideoUrl());
        values.put(ConstantInterface.Companion.getColImageUrl(), screenModel.getImageUrl());
        values.put(ConstantInterface.Companion.getColFileSize(), screenModel.getFileSize());
        db.update(ConstantInterface.Companion.getTableName(), values, ConstantInterface.Companion.getColName() + "=?", new String[]{screenModel.getName()});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        // id is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and is filled in automatically;
        // every other column is TEXT.
        db.execSQL("CREATE TABLE " + ConstantInterface.Companion.getTableName() + "(" + ConstantInterface.Companion.getColId() + " INTEGER PRIMARY KEY," + ConstantInterface.Companion.getColName() + " TEXT," + ConstantInterface.Companion.getColVideoUrl() + " TEXT," + ConstantInterface.Companion.getColImageUrl() + " TEXT," + ConstantInterface.Companion.getColFileSize() + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        // Whatever the old and new versions are, the table is dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + ConstantInterface.Companion.getTableName());
        this.onCreate(db);
    }
}
