/*
 * Base for SQLite table wrappers: subclasses hold a database handle and read typed values from the
 * current cursor row by column name, with booleans stored as integers.
 */
package com.dorralio.livesafesdk.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Table {
	protected SQLiteDatabase database;

	protected static String getString(Cursor cursor, String key) {
		return cursor.getString(cursor.getColumnIndex(key));
	}

	protected static long getLong(Cursor cursor, String key) {
		return cursor.getLong(cursor.getColumnIndex(key));
	}

	protected static int getInt(Cursor cursor, String key) {
		return cursor.getInt(cursor.getColumnIndex(key));
	}

	/**
	 * Any nonzero stored integer reads as true, so 1 and -1 both give true and only 0 gives false.
	 */
	protected static boolean getBoolean(Cursor cursor, String key) {
		return cursor.getInt(cursor.getColumnIndex(key)) != 0;
	}

	protected static double getDouble(Cursor cursor, String key) {
		return cursor.getDouble(cursor.getColumnIndex(key));
	}
}
