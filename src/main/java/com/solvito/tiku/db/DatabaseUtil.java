package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database: one row per recorded lesson, keyed by its vod id.
 */
public class DatabaseUtil extends SQLiteOpenHelper {
    private static final String TABLE = "livevod";

    public DatabaseUtil(Context context) {
        super(context, "tiku.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The row for that id; a LiveVod whose fields are "" when there is none. */
    public LiveVod queryByVodId(String vodId) {
        LiveVod vod = new LiveVod();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT status, localPath FROM " + TABLE + " WHERE vodId = ?", new String[]{vodId})) {
            if (c.moveToFirst()) {
                vod.status = c.getString(0);
                vod.localPath = c.getString(1);
            }
        }
        return vod;
    }

    /** Writes the bean's fields to the row for that id, creating the row when there is none. */
    public void UpdateVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("vodId", vodId);
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
