/*
 * Defines the single cache table and opens or creates its database file, and its column constants
 * are the names CacheDataSource uses in every query. The table holds an autoincrement id plus four
 * text columns, none of which accepts null.
 */
package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralranex.fuelfinder_lib.Logg;

public class SQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_CACHE = "cache_url";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_TIME_STAMP = "time";
	public static final String COLUMN_EXPIRES = "expires";
	public static final String COLUMN_RESPONSE = "response";
	private static final String DATABASE_NAME = "cache_url.db";
	/**
	 * Raising this runs onUpgrade on existing databases, which deletes every cached row.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Since each data column is not null, an insert with any null value fails.
	 */
	private static final String DATABASE_CREATE =
			"create table "
			+ TABLE_CACHE + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_URL
			+ " text not null,"+COLUMN_TIME_STAMP+" text not null,"+COLUMN_EXPIRES+" text not null,"+COLUMN_RESPONSE+" text not null" + ");";

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logg.e("Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// The table is dropped with no migration, then rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
		onCreate(db);
	}

}
