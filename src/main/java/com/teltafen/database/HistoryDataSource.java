/*
 * Returns the newest history row of each item in one category. An item is a channel number or a
 * URL, depending on the caller. The database is opened on first use.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * The viewing history, newest first: the latest row of each channel, movie or recording watched.
 * The caller owns and closes the cursors.
 */
public class HistoryDataSource {

	private final SQLiteHelper dbHelper;
	private SQLiteDatabase database;

	public HistoryDataSource(Context context) {
		dbHelper = SQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/** One row per item of the category (its latest), newest first; all history columns. */
	public Cursor fetchLastHistoryList(String category, String itemColumn) {
		if (database == null) {
			open();
		}
		// itemColumn is placed into the SQL as a column name, so it must be one; the three methods
		// below pass fixed ones. Example: rows 1 (channel 5), 2 (channel 7) and 3 (channel 5) keep
		// 3 and 2, in that order.
		return database.rawQuery("SELECT * FROM history WHERE _id IN (SELECT MAX(_id) FROM history WHERE category = ?"
				+ " GROUP BY " + itemColumn + ") ORDER BY _id DESC", new String[] {category});
	}

	public Cursor fetchLastChannelsHistoryList() {
		return fetchLastHistoryList("channel", "channumb");
	}

	/**
	 * Movies and recordings both group by url and differ only in category.
	 */
	public Cursor fetchLastMOvieHistoryList() {
		return fetchLastHistoryList("movie", "url");
	}

	public Cursor fetchLastRecordingsHistoryList() {
		return fetchLastHistoryList("recording", "url");
	}
}
