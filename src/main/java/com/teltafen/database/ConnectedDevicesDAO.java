/*
 * Lists the stored set-top boxes and renames them by stbid. open must run first, since database is
 * null until then; close does nothing.
 */
package com.teltafen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * The account's set-top boxes, as device validation stored them in connecteddevices.
 */
public class ConnectedDevicesDAO {

	private final SQLiteHelper dbHelper;
	private SQLiteDatabase database;

	public ConnectedDevicesDAO(Context context) {
		dbHelper = SQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/** The helper keeps its one connection open for the whole app. */
	public void close() {
	}

	/** All boxes: _id, assetid, status, stbid, description, devicetype, uuid; the caller owns the cursor. */
	public Cursor getAllDevices() {
		// The rows come back in _id order with every column of the table.
		return database.rawQuery("SELECT * FROM connecteddevices ORDER BY _id", null);
	}

	/** Renames a box; returns the number of rows changed. */
	public int updateEntry(String stbId, String newName) {
		// Only the description column is written; all other columns keep their values.
		ContentValues values = new ContentValues();
		values.put("description", newName);
		// Every row with this stbid is renamed. A stbid that matches nothing changes 0 rows and is
		// not an error.
		return database.update("connecteddevices", values, "stbid = ?", new String[] {stbId});
	}
}
