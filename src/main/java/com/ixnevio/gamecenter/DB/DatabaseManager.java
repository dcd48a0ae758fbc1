/*
 * Keeps one SQLite row per resource file, keyed by file path, with a hash and an integer version,
 * behind a process-wide singleton. Callers look up a file's hash, replace or delete its row, wipe
 * the table, or read every row as a JSON array.
 */
package com.ixnevio.gamecenter.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源文件记录表：每个文件一行（file, hash, v）
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "gamecenter_res.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "res_file";
    /**
     * The single instance is built from the application context, so an Activity passed to
     * getInstance is not held by it.
     */
    private static DatabaseManager instance;

    private DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so two threads calling at once cannot create two helpers.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (file TEXT PRIMARY KEY, hash TEXT, v INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored record and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * 文件记录的hash，没有记录时返回null
     */
    public String SelectHash(String file) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"hash"},
                "file = ?", new String[]{file}, null, null, null);
        try {
            // Because file is the primary key, at most one row matches; no matching row gives
            // null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void delete(String file) {
        getWritableDatabase().delete(TABLE, "file = ?", new String[]{file});
    }

    /**
     * values: file, hash, v（同名文件的旧记录被替换）
     */
    public void insert(ContentValues values) {
        // CONFLICT_REPLACE removes any row with the same file before inserting. Inserting file
        // "a.bundle" twice leaves one row holding the second hash and v.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * 所有记录，toString()即JSON数组 [{"file":..,"hash":..,"v":..}, ...]
     */
    public JSONArray SelectAll() {
        JSONArray rows = new JSONArray();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"file", "hash", "v"},
                null, null, null, null, null);
        try {
            // Rows come in the table's scan order. A JSONException stops the loop, and the rows
            // gathered so far are returned.
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("file", cursor.getString(0));
                row.put("hash", cursor.getString(1));
                row.put("v", cursor.getInt(2));
                rows.put(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return rows;
    }
}
