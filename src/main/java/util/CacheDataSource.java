/*
 * Stores cached URL responses, with their time stamp and expiry strings, in the SQLite table
 * defined by SQLiteHelper and maps rows to CachedUrl objects. open() must run before any method
 * that touches mDatabase; getAllUrls alone checks for this and returns an empty list if it has
 * not. createUrl looks the URL up with getEntry and either rewrites the existing row through
 * updateUrl or inserts a new one and reads it back. updateUrl and deleteUrl close the database
 * after writing, so open() is needed again before further queries.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.domainobjects.CachedUrl;

import java.sql.SQLException;
import java.util.ArrayList;

public class CacheDataSource {
	private SQLiteDatabase mDatabase;
	private SQLiteHelper mDbHelper;
	/**
	 * Every query returns these columns; cursorToComment finds each one by name, so their order
	 * here does not matter.
	 */
	private String[] mAllColumns = { SQLiteHelper.COLUMN_ID, SQLiteHelper.COLUMN_URL,
			SQLiteHelper.COLUMN_TIME_STAMP, SQLiteHelper.COLUMN_EXPIRES, SQLiteHelper.COLUMN_RESPONSE };

	private Context mContext;
	public CacheDataSource(Context context) {
		mContext = context;
		mDbHelper = new SQLiteHelper(context);
	}

	public void open() throws SQLException {
		Logg.e("CONTEXT: " + mContext);
		// On first use this creates the database file and runs SQLiteHelper.onCreate; until then
		// mDatabase is null.
		mDatabase = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Keyed on URL: a URL already stored returns its entry with the same id and new values,
	 * otherwise a new row is inserted, so a URL never gets a second row through this method.
	 */
	public CachedUrl createUrl(String url, String timeStamp, String response, String expires) {
		CachedUrl entry = getEntry(url);
		if (entry != null) {
			entry.setUrl(url);
			entry.setTimeStamp(timeStamp);
			entry.setExpires(expires);
			entry.setResponse(response);
			updateUrl(entry);
		} else {
			ContentValues values = new ContentValues();
			values.put(SQLiteHelper.COLUMN_URL, url);
			values.put(SQLiteHelper.COLUMN_TIME_STAMP, timeStamp);
			values.put(SQLiteHelper.COLUMN_EXPIRES, expires);
			values.put(SQLiteHelper.COLUMN_RESPONSE, response);
			// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails; with -1 the
			// read-back finds no row and null is returned.
			long insertId = entry == null ? mDatabase.insert(SQLiteHelper.TABLE_CACHE, null, values) : entry
					.getId();
			// Reading the row back gives the returned entry its generated id.
			Cursor cursor = mDatabase.query(SQLiteHelper.TABLE_CACHE, mAllColumns, SQLiteHelper.COLUMN_ID
					+ " = " + insertId, null, null, null, null);
			cursor.moveToFirst();
			entry = cursorToComment(cursor);
			cursor.close();
		}
		return entry;
	}

	private void updateUrl(CachedUrl entry) {
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.COLUMN_URL, entry.getUrl());
		values.put(SQLiteHelper.COLUMN_TIME_STAMP, entry.getTimeStamp());
		values.put(SQLiteHelper.COLUMN_EXPIRES, entry.getExpires());
		values.put(SQLiteHelper.COLUMN_RESPONSE, entry.getResponse());
		// The id is bound as an argument, so only the row with that primary key changes.
		mDatabase.update(SQLiteHelper.TABLE_CACHE, values, SQLiteHelper.COLUMN_ID + " = ?",
				new String[] { String.valueOf(entry.getId()) });
		// After this, open() must run again before this object can query.
		mDatabase.close();
	}

	public void deleteUrl(CachedUrl cache) {
		long id = cache.getId();
		System.out.println("Comment deleted with id: " + id);
		mDatabase.delete(SQLiteHelper.TABLE_CACHE, SQLiteHelper.COLUMN_ID + " = " + id, null);
		mDatabase.close();
	}

	public ArrayList<CachedUrl> getAllUrls() {
		ArrayList<CachedUrl> caches = new ArrayList<CachedUrl>();
		// The list is empty if open() has not been called or the table has no rows.
		if (mDatabase != null) {
			Cursor cursor = mDatabase.query(SQLiteHelper.TABLE_CACHE, mAllColumns, null, null, null, null,
					null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CachedUrl cache = cursorToComment(cursor);
				caches.add(cache);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return caches;
	}

	/**
	 * Returns the first row whose url equals the argument, or null when none does; the URL is
	 * bound as a parameter, so its characters need no escaping.
	 */
	public CachedUrl getEntry(String url) {
		Cursor cursor = mDatabase.query(SQLiteHelper.TABLE_CACHE, mAllColumns,
				SQLiteHelper.COLUMN_URL + " = ?", new String[] { url }, null, null, null);
		final CachedUrl cachedUrl;

		if (cursor != null) {
			cursor.moveToFirst();
		}

		if (cursor.getCount() > 0) {
			cachedUrl = cursorToComment(cursor);
			cursor.close();
		} else {
			cursor.close();
			cachedUrl = null;
		}
		return cachedUrl;
	}

	/**
	 * Maps the row at the cursor's current position, so the caller must move the cursor first; an
	 * empty cursor yields null.
	 */
	private CachedUrl cursorToComment(Cursor cursor) {
		CachedUrl cache = new CachedUrl();
		if (cursor.getCount() > 0) {
			cache.setId(cursor.getLong(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_ID)));
			cache.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_URL)));
			cache.setTimeStamp(cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_TIME_STAMP)));
			cache.setExpires(cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_EXPIRES)));
			cache.setResponse(cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_RESPONSE)));
		} else {
			cache = null;
		}
		return cache;
	}
}
