/*
 * Keeps one SQLite table of downloads behind a shared helper. insertOrReplaceItem writes whole
 * rows and updateItemProgresss writes only progress. The three list methods read rows back newest
 * first through one query routine that fills SongItem fields by column position.
 */
package com.mp3downloader.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yyxu.download.services.SongItem;

import java.util.ArrayList;

/**
 * The downloads, stored in SQLite. A progress of 100 is a finished download, -1 a failed one.
 */
public class DbManager extends SQLiteOpenHelper {
	private static final String TABLE = "downloads";
	private static DbManager sInstance;
	private final Context mContext;

	/**
	 * Holds the application context, never an activity. A call with a different application
	 * context from the cached helper's builds a new helper in its place.
	 */
	public static synchronized DbManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new DbManager(app);
		}
		return sInstance;
	}

	private DbManager(Context context) {
		super(context, "downloads.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This column order is the one query reads by index 0 to 7, so adding or moving a column
		// means moving those indexes too.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, name TEXT, singer TEXT, album TEXT,"
				+ " url_window TEXT, url_direct TEXT, progress INTEGER, date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertOrReplaceItem(SongItem item) {
		ContentValues values = new ContentValues();
		values.put("_id", item._id);
		values.put("name", item._name);
		values.put("singer", item._singer);
		values.put("album", item._album);
		values.put("url_window", item._urlDownloadWindow);
		values.put("url_direct", item._urlDownloadDirect);
		values.put("progress", item._progress);
		values.put("date", item._date);
		// A row with the same _id is replaced whole, so every column takes the item's values;
		// _hasView is not stored at all.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateItemProgresss(SongItem item) {
		ContentValues values = new ContentValues();
		values.put("progress", item._progress);
		// Changes nothing when no row has the item's _id.
		getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { String.valueOf(item._id) });
	}

	/** Downloads not finished yet (progress 0 to 99). */
	public ArrayList<SongItem> getDownloadingItemList() {
		return query("progress >= 0 AND progress < 100");
	}

	public ArrayList<SongItem> getAllItemList() {
		return query(null);
	}

	public ArrayList<SongItem> getDownloadedItemList() {
		return query("progress = 100");
	}

	private ArrayList<SongItem> query(String selection) {
		ArrayList<SongItem> list = new ArrayList<SongItem>();
		// A null projection returns all columns in table order, and "date DESC" puts the newest
		// row first; a null selection returns every row, failed ones included.
		Cursor c = getReadableDatabase().query(TABLE, null, selection, null, null, null, "date DESC");
		while (c.moveToNext()) {
			SongItem item = new SongItem();
			item._id = c.getInt(0);
			item._name = c.getString(1);
			item._singer = c.getString(2);
			item._album = c.getString(3);
			item._urlDownloadWindow = c.getString(4);
			item._urlDownloadDirect = c.getString(5);
			item._progress = c.getInt(6);
			item._date = c.getLong(7);
			list.add(item);
		}
		c.close();
		return list;
	}
}
