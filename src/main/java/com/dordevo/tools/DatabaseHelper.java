/*
 * Stores typed text entries, each with a version string, in a single SQLite table named msg that
 * is created on first open. Callers choose the database name and version, and rows are added, read
 * and removed by their integer type.
 */
package com.dordevo.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/** 按类型保存服务器下发的信息（如公告）及其版本 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "msg";

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (type INTEGER, version TEXT, string TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void delete(int type) {
		getWritableDatabase().delete(TABLE, "type=?", new String[] { String.valueOf(type) });
	}

	/**
	 * Adds a row without touching older rows of the same type, so keeping one row per type
	 * requires calling delete first.
	 */
	public void insert(int type, String version, String string) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("version", version);
		values.put("string", string);
		getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * Rows come back in no defined order, and the caller must close the cursor.
	 */
	public Cursor getCursor(int type) {
		return getReadableDatabase().query(TABLE, new String[] { "version", "string" },
				"type=?", new String[] { String.valueOf(type) }, null, null, null);
	}
}
