package com.syviza.moviefree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The wish list's store, in its own database file. Table order (getItemsAsc, read by index in Backup):
 * 0 _id, 1 name, 2 puid, 3 category, 4 rating, 5 date_created, 6 last_update, 7 note,
 * 8 barcode, 9 int1, 10 int2, 11 text1, 12 text3 (cover URL), 13 text4 (summary).
 * getItemsSorted's order (Wishlist) leaves out 9 to 11, so the cover is 9 there. Dates are in seconds.
 */
public class WishDb {
	private static final String DATABASE_NAME = "wishdata";
	private static final String DATABASE_TABLE = "wish";
	private static final int DATABASE_VERSION = 1;
	private static final String[] COLUMNS = {"_id", "name", "puid", "category", "rating",
		"date_created", "last_update", "note", "barcode", "text3", "text4"};
	// ORDER BY for each position of R.array.sort_prefs (the wish list has no format: 7 sorts by title)
	private static final String[] SORTS = {"date_created desc, _id desc", "date_created, _id",
		"rating desc", "rating", "name desc", "name", "category, name", "name", "last_update desc"};

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
				+ "name text default '', puid text default '', category integer default 0, "
				+ "rating real default 0, date_created integer default 0, last_update integer default 0, "
				+ "note text default '', barcode text default '', int1 integer default 0, int2 integer default 0, "
				+ "text1 text default '', text3 text default '', text4 text default '')");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public WishDb(Context ctx) {
		this.mCtx = ctx;
	}

	public WishDb open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	// new movie from WishEdit: created and updated now
	public long createNote(String name, String puid, int category, float rating, String note,
			String barcode, String coverUrl, String summary) {
		long now = System.currentTimeMillis() / 1000;
		return createNote(name, puid, category, rating, now, now, note, barcode, coverUrl, summary);
	}

	// restored movie: dates come from the backup
	public long createNote(String name, String puid, int category, float rating, long dateCreated,
			long lastUpdate, String note, String barcode, String coverUrl, String summary) {
		ContentValues values = values(name, category, rating, note, barcode, coverUrl, summary);
		values.put("puid", puid);
		values.put("date_created", dateCreated);
		values.put("last_update", lastUpdate);
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	public boolean updateNote(long rowId, String name, int category, float rating, String note,
			String barcode, String coverUrl, String summary) {
		ContentValues values = values(name, category, rating, note, barcode, coverUrl, summary);
		values.put("last_update", System.currentTimeMillis() / 1000);
		return mDb.update(DATABASE_TABLE, values, "_id=?", new String[] {String.valueOf(rowId)}) > 0;
	}

	// restore: the row with this puid takes the backup's values and its last_update
	public boolean updateNote(String puid, int lastUpdate, String name, int category, float rating,
			String note, String barcode, String coverUrl, String summary) {
		ContentValues values = values(name, category, rating, note, barcode, coverUrl, summary);
		values.put("last_update", lastUpdate);
		return mDb.update(DATABASE_TABLE, values, "puid=?", new String[] {puid}) > 0;
	}

	private ContentValues values(String name, int category, float rating, String note,
			String barcode, String coverUrl, String summary) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("category", category);
		values.put("rating", rating);
		values.put("note", note);
		values.put("barcode", barcode);
		values.put("text3", coverUrl);
		values.put("text4", summary);
		return values;
	}

	public boolean deleteNote(long rowId) {
		return mDb.delete(DATABASE_TABLE, "_id=?", new String[] {String.valueOf(rowId)}) > 0;
	}

	public Cursor fetchNote(long rowId) {
		return mDb.query(DATABASE_TABLE, COLUMNS, "_id=?", new String[] {String.valueOf(rowId)}, null, null, null);
	}

	// one row, column 0 = number of wish list movies
	public Cursor getCount() {
		return mDb.rawQuery("select count(*) from " + DATABASE_TABLE, null);
	}

	public Cursor getItemsAsc() {
		return mDb.query(DATABASE_TABLE, null, null, null, null, null, "name");
	}

	// sort is a position of R.array.sort_prefs
	public Cursor getItemsSorted(int sort) {
		return mDb.query(DATABASE_TABLE, COLUMNS, null, null, null, null, SORTS[sort]);
	}

	// last_update of the row with this puid, 0 when there is none
	public int lastUpdated(String puid) {
		Cursor c = mDb.query(DATABASE_TABLE, new String[] {"last_update"}, "puid=?", new String[] {puid}, null, null, null);
		int lastUpdate = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return lastUpdate;
	}
}
