/*
 * Keeps calls and contacts in one SQLite database with no file, so unlike Android's providers
 * nothing outlasts this provider.
 */
package com.dordevo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the phone's own call-log and contacts providers, which Robolectric does not have.
 * One in-memory SQLite database serves the authorities "call_log" and "com.android.contacts":
 * CallLog.Calls (query, insert, delete), Contacts (query, insert), Phone data (query, insert) and
 * RawContacts (delete by CONTACT_ID, removing the contact and its numbers). Selections and
 * arguments go to SQLite as given. Register it with
 * Robolectric.setupContentProvider(PhoneProviderStub.class, "call_log;com.android.contacts").
 */
public class PhoneProviderStub extends ContentProvider {
	private static final int CALLS = 1, CONTACTS = 2, PHONES = 3, RAW_CONTACTS = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("call_log", "calls", CALLS);
		MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
		MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
		MATCHER.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
	}
	// the table written and the view read for each kind of URI
	private static final String[] TABLES = { null, "calls", "contacts", "phones" };
	private static final String[] VIEWS = { null, "calls", "contact_view", "phone_view" };

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER,"
						+ " duration INTEGER, type INTEGER, name TEXT, new INTEGER)");
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
						+ " data1 TEXT, data2 INTEGER)");
				db.execSQL("CREATE VIEW contact_view AS SELECT _id, display_name, 'key' || _id AS lookup,"
						+ " EXISTS (SELECT 1 FROM phones WHERE contact_id = contacts._id) AS has_phone_number"
						+ " FROM contacts");
				db.execSQL("CREATE VIEW phone_view AS SELECT phones._id AS _id, display_name, data1,"
						+ " data2, display_name AS sort_key, 0 AS photo_id, contact_id"
						+ " FROM phones JOIN contacts ON contacts._id = contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(VIEWS[MATCHER.match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(TABLES[MATCHER.match(uri)], null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) == RAW_CONTACTS) {
			// The selection sees only a contact_id column, and matching rows go at once, where
			// Android's provider only marks raw contacts deleted for callers that are not sync
			// adapters.
			String ids = "SELECT contact_id FROM (SELECT _id AS contact_id FROM contacts) WHERE " + selection;
			db.delete("phones", "contact_id IN (" + ids + ")", selectionArgs);
			return db.delete("contacts", "_id IN (" + ids + ")", selectionArgs);
		}
		return db.delete(TABLES[MATCHER.match(uri)], selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(TABLES[MATCHER.match(uri)], values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null, while Android's providers return the URI's MIME type.
		return null;
	}
}
