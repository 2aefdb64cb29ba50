/*
 * Caches tip types in an SQLite database, one row per type, with the type's value as the primary
 * key. init creates a single instance, whose constructor opens a writable database. replace writes
 * a TipType's fields as a row, and get reads one row back into a TipType by value.
 */
package com.dorralio.livesafesdk.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorralio.livesafesdk.common.Table;
import com.dorralio.livesafesdk.tip.TipType;

/**
 * Local table of the tip types the server knows, keyed by their value.
 */
public final class TipTypeTable extends Table {
    private static TipTypeTable INSTANCE;

    private static final String TIP_TYPE_TABLE = "tipTypeTable";
    /**
     * The value is stored in the "_id" column, so it is both the row id and the primary key that
     * replace matches on.
     */
    private static final String VALUE = "_id";
    private static final String NAME = "name";
    private static final String ICON = "icon";
    private static final String MAP_ICON = "mapIcon";
    private static final String HINT_TEXT = "hintText";
    private static final String CHAT_TEXT = "chatText";
    private static final String IS_ANONYMOUS_DISABLED = "isAnonymousDisabled";
    private static final String VISIBLE = "visible";

    class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // This is schema version 1. Raising the number makes onUpgrade run on existing
            // installs.
            super(context, "com.dorralio.livesafesdk.tiptype.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(String.format("CREATE TABLE %s (%s integer PRIMARY KEY, %s string, %s string, %s string, %s string, %s string, %s integer, %s integer);",
                    TIP_TYPE_TABLE, VALUE, NAME, ICON, MAP_ICON, HINT_TEXT, CHAT_TEXT, IS_ANONYMOUS_DISABLED, VISIBLE));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops every cached tip type and recreates an empty table.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", TIP_TYPE_TABLE));
            onCreate(db);
        }
    }

    private TipTypeTable(Context context) {
        // getWritableDatabase creates the database file and calls onCreate the first time the
        // database is opened.
        database = new DatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Only the first call opens the table; later calls return the same instance.
     */
    public static TipTypeTable init(Context context) {
        if (INSTANCE == null) INSTANCE = new TipTypeTable(context);
        return INSTANCE;
    }

    /**
     * @return the stored tip type with this value, or null when there is none.
     */
    public final TipType get(int value) {
        // Because the value is the primary key, at most one row matches, and moveToFirst alone
        // decides the result.
        Cursor cursor = database.query(TIP_TYPE_TABLE, null, VALUE + " = ?", new String[]{Integer.toString(value)}, null, null, null);
        TipType tipType = null;
        if (cursor.moveToFirst()) {
            // The arguments follow the constructor's order: value, name, icon, mapIcon, hintText,
            // chatText, isAnonymousDisabled, visible. Swapping two would put one column's text
            // into another field.
            tipType = new TipType(getInt(cursor, VALUE),
                    getString(cursor, NAME),
                    getString(cursor, ICON),
                    getString(cursor, MAP_ICON),
                    getString(cursor, HINT_TEXT),
                    getString(cursor, CHAT_TEXT),
                    getBoolean(cursor, IS_ANONYMOUS_DISABLED),
                    getBoolean(cursor, VISIBLE));
        }
        // The cursor is closed on both paths, found and not found.
        cursor.close();
        return tipType;
    }

    /**
     * Inserts the tip type, or replaces the stored one with the same value.
     */
    public final void replace(TipType tipType) {
        ContentValues values = new ContentValues();
        values.put(VALUE, tipType.value);
        values.put(NAME, tipType.name);
        values.put(ICON, tipType.icon);
        values.put(MAP_ICON, tipType.mapIcon);
        values.put(HINT_TEXT, tipType.hintText);
        values.put(CHAT_TEXT, tipType.chatText);
        // The booleans go into the integer columns as 1 or 0.
        values.put(IS_ANONYMOUS_DISABLED, tipType.isAnonymousDisabled);
        values.put(VISIBLE, tipType.visible);
        // SQLite REPLACE deletes the row with the same _id and inserts the new one. Two replaces
        // of value 5 leave one row, holding the later fields.
        database.replace(TIP_TYPE_TABLE, null, values);
    }
}
