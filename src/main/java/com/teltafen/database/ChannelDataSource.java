/*
 * Joins channels to their programs and keeps only the program on air at the time of the call. All
 * queries share the ON_AIR condition and bind the current time into both of its placeholders. The
 * database is opened on first use, so open need not be called first.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Channels with the program on air now (start <= now < end, times in ms). The caller owns and
 * closes the cursors.
 */
public class ChannelDataSource {

	/**
	 * Casting start and end to integers compares them as numbers rather than text. Example: start
	 * 1000, end 2000; now 1500 is on air, and now 2000 is not, since end is excluded.
	 */
	private static final String ON_AIR = "CAST(p.start AS INTEGER) <= ? AND CAST(p.end AS INTEGER) > ?";

	private final SQLiteHelper dbHelper;
	private SQLiteDatabase database;

	public ChannelDataSource(Context context) {
		dbHelper = SQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Opens lazily, so every query works even when open was never called.
	 */
	private SQLiteDatabase db() {
		if (database == null) {
			open();
		}
		return database;
	}

	/**
	 * Called once per placeholder, so each query reads the clock afresh.
	 */
	private static String now() {
		return Long.toString(System.currentTimeMillis());
	}

	/** Every channel, in channel order, with _id, id, name, chan (the channel number), title, start, end of its program on air (null when none). */
	public Cursor fetchChannelProgramsData() {
		// The on-air test sits in the LEFT JOIN's ON clause, so it drops programs, never channels.
		// Channel ids are sorted as numbers, so 9 comes before 10.
		return db().rawQuery("SELECT c._id AS _id, c.id AS id, c.name AS name, c.id AS chan, p.title AS title,"
				+ " p.start AS start, p.end AS end FROM channels c LEFT JOIN programs p ON p.chan = c.id AND " + ON_AIR
				+ " ORDER BY CAST(c.id AS INTEGER)", new String[] {now(), now()});
	}

	/** As fetchChannelProgramsData, for the channels whose name contains the given text. */
	public Cursor fetchChannelProgramsData(String name) {
		// The name is wrapped in % wildcards. The arguments follow the placeholder order: the two
		// times first, then the name pattern.
		return db().rawQuery("SELECT c._id AS _id, c.id AS id, c.name AS name, c.id AS chan, p.title AS title,"
				+ " p.start AS start, p.end AS end FROM channels c LEFT JOIN programs p ON p.chan = c.id AND " + ON_AIR
				+ " WHERE c.name LIKE ? ORDER BY CAST(c.id AS INTEGER)", new String[] {now(), now(), "%" + name + "%"});
	}

	/** The program on air on a channel: title, start, endc. */
	public Cursor fetchHistoryChannelCurrentTitleData(String channelNumber) {
		// End is returned as endc. The channel number comes first among the arguments because its
		// placeholder comes first.
		return db().rawQuery("SELECT p.title AS title, p.start AS start, p.end AS endc FROM programs p"
				+ " WHERE p.chan = ? AND " + ON_AIR, new String[] {channelNumber, now(), now()});
	}

	/** The program on air on a channel: _id, id, name, title, start, end. */
	public Cursor fetchChannelCurrentTitleData(String channelNumber) {
		// An inner join, so a channel with nothing on air gives an empty cursor rather than a row
		// with nulls.
		return db().rawQuery("SELECT c._id AS _id, c.id AS id, c.name AS name, p.title AS title, p.start AS start,"
				+ " p.end AS end FROM channels c JOIN programs p ON p.chan = c.id WHERE c.id = ? AND " + ON_AIR,
				new String[] {channelNumber, now(), now()});
	}
}
