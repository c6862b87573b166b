/*
 * Wraps a single-table SQLite database of beacons keyed by an id the caller supplies. open must
 * run before the other methods, since they all use the db it sets. Add and update share one column
 * mapping, and disableAllBeacons clears the enabled flag on every row without deleting any.
 */
package com.zenvevik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons table, synced with the configuration by AppsBuilderApplication.beacons.
 */
public class DBBeaconsAdapter {
    private static final String DATABASE_NAME = "beacons.db";
    private static final String TABLE = "beacons";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public DBBeaconsAdapter(Context context) {
        // Version 1 with an empty onUpgrade: the schema comes only from onCreate, which runs when
        // the file is first created.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL, "
                        + "message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public DBBeaconsAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        // ContentValues stores a boolean as the integer 1 or 0 in the enabled column.
        values.put("enabled", false);
        // A null where clause updates every row, so rows that are not re-enabled afterwards stay
        // in the table as disabled.
        db.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        // Ordered by _id ascending; the caller owns the cursor and closes it.
        return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance,
            int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        values.put("_id", id);
        // Returns the new row id, or -1 when the insert fails, for instance when that _id already
        // exists.
        return db.insert(TABLE, null, values);
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance,
            int timeout) {
        // Returns the number of rows changed, 0 when no row has that id; _id itself is not
        // rewritten.
        return db.update(TABLE, values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout), "_id = ?",
                new String[] { String.valueOf(id) });
    }

    private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl,
            String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
