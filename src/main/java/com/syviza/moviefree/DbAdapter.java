package com.syviza.moviefree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The movie collection's store (My Movies). Callers read rows by column position, so every
 * query that returns whole rows returns COLUMNS in this order:
 * 0 _id, 1 name, 2 puid, 3 category, 4 rating, 5 date_created, 6 last_update, 7 note,
 * 8 watched, 9 barcode, 10 loaned, 11 int1, 12 int2, 13 text1, 14 int3, 15 text2, 16 text3,
 * 17 text4.
 * category, int2 (format) and int3 (rated) are positions in R.array.categories, formats and
 * ratings; int1 is the running time in minutes and watched the times watched, -1 meaning unknown;
 * text1 is the region, text2 the location, text3 the cover URL and text4 the summary.
 * Dates are in seconds.
 */
public class DbAdapter {
	private static final String DATABASE_NAME = "movies";
	private static final String DATABASE_TABLE = "movies";
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE = "create table movies (_id integer primary key autoincrement, "
			+ "name text not null, puid text, category integer default 0, rating real default 0, "
			+ "date_created integer default 0, last_update integer default 0, note text default '', "
			+ "watched integer default -1, barcode text default '', loaned text default '', "
			+ "int1 integer default -1, int2 integer default 0, text1 text default '', int3 integer default 0, "
			+ "text2 text default '', text3 text default '', text4 text default '');";

	private static final String[] COLUMNS = { "_id", "name", "puid", "category", "rating", "date_created",
			"last_update", "note", "watched", "barcode", "loaned", "int1", "int2", "text1", "int3", "text2",
			"text3", "text4" };

	private static final String BY_NAME = "name collate nocase";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// only version 1 so far
		}
	}

	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private ContentValues values(String name, int category, float rating, String note, int watched,
			String barcode, String loaned, int int1, int int2, String text1, int int3, String text2,
			String text3, String text4) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("category", category);
		v.put("rating", rating);
		v.put("note", note);
		v.put("watched", watched);
		v.put("barcode", barcode);
		v.put("loaned", loaned);
		v.put("int1", int1);
		v.put("int2", int2);
		v.put("text1", text1);
		v.put("int3", int3);
		v.put("text2", text2);
		v.put("text3", text3);
		v.put("text4", text4);
		return v;
	}

	/** Adds a movie created now; returns its row id, or -1 on failure. */
	public long createNote(String name, String puid, int category, float rating, String note, int watched,
			String barcode, String loaned, int int1, int int2, String text1, int int3, String text2,
			String text3, String text4) {
		int now = now();
		return createNote(name, puid, category, rating, now, now, note, watched, barcode, loaned, int1, int2,
				text1, int3, text2, text3, text4);
	}

	/** Adds a movie with its dates given (restore). */
	public long createNote(String name, String puid, int category, float rating, int dateCreated, int lastUpdate,
			String note, int watched, String barcode, String loaned, int int1, int int2, String text1, int int3,
			String text2, String text3, String text4) {
		ContentValues v = values(name, category, rating, note, watched, barcode, loaned, int1, int2, text1, int3,
				text2, text3, text4);
		v.put("puid", puid);
		v.put("date_created", dateCreated);
		v.put("last_update", lastUpdate);
		return mDb.insert(DATABASE_TABLE, null, v);
	}

	public boolean updateNote(long rowId, String name, int category, float rating, String note, int watched,
			String barcode, String loaned, int int1, int int2, String text1, int int3, String text2,
			String text3, String text4) {
		ContentValues v = values(name, category, rating, note, watched, barcode, loaned, int1, int2, text1, int3,
				text2, text3, text4);
		v.put("last_update", now());
		return mDb.update(DATABASE_TABLE, v, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/** Updates the movie with this puid (restore), keeping the backup's last update time. */
	public boolean updateNote(String puid, int lastUpdate, String name, int category, float rating, String note,
			int watched, String barcode, String loaned, int int1, int int2, String text1, int int3, String text2,
			String text3, String text4) {
		ContentValues v = values(name, category, rating, note, watched, barcode, loaned, int1, int2, text1, int3,
				text2, text3, text4);
		v.put("last_update", lastUpdate);
		return mDb.update(DATABASE_TABLE, v, "puid=?", new String[] { puid }) > 0;
	}

	/** Sets the times watched. */
	public boolean updateWatched(long rowId, int watched) {
		ContentValues v = new ContentValues();
		v.put("watched", watched);
		v.put("last_update", now());
		return mDb.update(DATABASE_TABLE, v, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public boolean deleteNote(long rowId) {
		return mDb.delete(DATABASE_TABLE, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public Cursor fetchNote(long rowId) {
		return mDb.query(DATABASE_TABLE, COLUMNS, "_id=?", new String[] { String.valueOf(rowId) }, null, null, null);
	}

	/** last_update of the movie with this puid, 0 when there is none. */
	public int lastUpdated(String puid) {
		int last = 0;
		Cursor c = mDb.query(DATABASE_TABLE, new String[] { "last_update" }, "puid=?", new String[] { puid },
				null, null, null);
		if (c.moveToFirst())
			last = c.getInt(0);
		c.close();
		return last;
	}

	/** One row: 0 the number of movies. */
	public Cursor getCount() {
		return mDb.rawQuery("select count(*) from movies", null);
	}

	/** One row: 0 the number of movies with this barcode. */
	public Cursor getCountBarcode(String barcode) {
		return mDb.rawQuery("select count(*) from movies where barcode=?", new String[] { barcode });
	}

	public Cursor getItems() {
		return mDb.query(DATABASE_TABLE, COLUMNS, null, null, null, null, null);
	}

	public Cursor getItemsAsc() {
		return mDb.query(DATABASE_TABLE, COLUMNS, null, null, null, null, BY_NAME);
	}

	/** sort is the position in R.array.sort_prefs. */
	public Cursor getItemsSorted(int sort) {
		String order;
		switch (sort) {
		case 0: order = "date_created desc, _id desc"; break;			// Newest First
		case 1: order = "date_created, _id"; break;						// Oldest First
		case 2: order = "rating desc, " + BY_NAME; break;				// Highest Rated
		case 3: order = "rating asc, " + BY_NAME; break;				// Lowest Rated
		case 4: order = BY_NAME + " desc"; break;						// Title (Z-A)
		case 6: order = "category, " + BY_NAME; break;					// Category
		case 7: order = "int2, " + BY_NAME; break;						// Format
		case 8: order = "last_update desc, _id desc"; break;			// Recently Updated
		default: order = BY_NAME; break;								// 5 Title (A-Z)
		}
		return mDb.query(DATABASE_TABLE, COLUMNS, null, null, null, null, order);
	}

	/** Movies whose title contains search. */
	public Cursor getItemsSearch(String search) {
		return mDb.query(DATABASE_TABLE, COLUMNS, "name like ?", new String[] { "%" + search + "%" },
				null, null, BY_NAME);
	}

	public Cursor getItemsBarcode(String barcode) {
		return mDb.query(DATABASE_TABLE, COLUMNS, "barcode=?", new String[] { barcode }, null, null, BY_NAME);
	}

	public Cursor getItemsLoaned() {
		return mDb.query(DATABASE_TABLE, COLUMNS, "loaned!=''", null, null, null, BY_NAME);
	}

	public Cursor getItemsLocation(String location) {
		return mDb.query(DATABASE_TABLE, COLUMNS, "text2=?", new String[] { location }, null, null, BY_NAME);
	}

	/** Movies whose title (ignoring case) is in the collection more than once. */
	public Cursor getDuplicates() {
		return mDb.query(DATABASE_TABLE, COLUMNS,
				"lower(name) in (select lower(name) from movies group by lower(name) having count(*)>1)",
				null, null, null, BY_NAME);
	}

	public Cursor getItemsFormat(String format) {
		return mDb.query(DATABASE_TABLE, COLUMNS, "int2=?", new String[] { format }, null, null, BY_NAME);
	}

	public Cursor getItemsCategory(String category) {
		return mDb.query(DATABASE_TABLE, COLUMNS, "category=?", new String[] { category }, null, null, BY_NAME);
	}

	public Cursor getItemsCategoryFormat(String category, String format) {
		return mDb.query(DATABASE_TABLE, COLUMNS, "category=? and int2=?", new String[] { category, format },
				null, null, BY_NAME);
	}

	/** Each location once: _id, location (for the Filter spinner). */
	public Cursor getLocations() {
		return mDb.rawQuery("select min(_id) as _id, text2 as location from movies where text2!='' "
				+ "group by text2 order by text2 collate nocase", null);
	}

	/** One row: 0 the average rating. */
	public Cursor getAverage() {
		return mDb.rawQuery("select avg(rating) from movies", null);
	}

	/** 0 name, 1 loaned to. */
	public Cursor getLoaned() {
		return mDb.rawQuery("select name, loaned from movies where loaned!='' order by " + BY_NAME, null);
	}

	/** 0 name, 1 times watched: the ten most watched. */
	public Cursor getWatched() {
		return mDb.rawQuery("select name, watched from movies where watched>0 order by watched desc, " + BY_NAME
				+ " limit 10", null);
	}

	/** 0 category, 1 count. */
	public Cursor getTop() {
		return mDb.rawQuery("select category, count(*) from movies group by category order by count(*) desc", null);
	}

	/** 0 average rating, 1 category. */
	public Cursor getCategoryAverage() {
		return mDb.rawQuery("select avg(rating), category from movies group by category order by avg(rating) desc",
				null);
	}

	/** 0 format, 1 count. */
	public Cursor getFormat() {
		return mDb.rawQuery("select int2, count(*) from movies group by int2 order by count(*) desc", null);
	}

	/** 0 location, 1 count. */
	public Cursor getLocation() {
		return mDb.rawQuery("select text2, count(*) from movies where text2!='' group by text2 order by count(*) desc",
				null);
	}

	/** 0 rated, 1 count. */
	public Cursor getRating() {
		return mDb.rawQuery("select int3, count(*) from movies group by int3 order by count(*) desc", null);
	}
}
