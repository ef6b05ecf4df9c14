/*
 * Defines the schema of a local SQLite database with seven tables (channels, categories, movies,
 * programs, recordings, history and connected devices) and hands out one shared helper that opens
 * it. Column names are public constants, so query code elsewhere builds SQL from the same strings
 * the CREATE statements use. The platform calls onCreate when the database file is first created
 * and onUpgrade when the stored version differs from DATABASE_VERSION. Upgrade drops every table
 * and rebuilds it, so no rows survive a version change. Every column except the autoincrement _id
 * is declared text.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper{

	public static final String TAG = "SQLiteHelper";
	
	/**
	 * The platform opens this file in the app's private databases directory; changing the name
	 * starts a new, empty database rather than renaming the old one.
	 */
	public static final String DATABASE_NAME = "ianywhere.db";
	/**
	 * Raising this number, say from 14 to 15, makes the next getWritableDatabase or
	 * getReadableDatabase call run onUpgrade(db, 14, 15), which wipes and recreates all seven
	 * tables.
	 */
	public static final int DATABASE_VERSION = 14;
	
	/**
	 * Created lazily in getInstance, so every caller shares the same SQLiteOpenHelper and the
	 * database object it caches.
	 */
	private static SQLiteHelper dbInstance;
	
	// Channels table
	public static final String TABLE_CHANNELS = "channels";
	/**
	 * Each table's _id is the local integer row key that Android's CursorAdapter expects; the
	 * separate id column is a text value compared as a string.
	 */
	public static final String CHANNEL_COL_ID = "_id";
	/**
	 * The join in SearchDataSource.SearchOnProgramsData matches this against programs.chan, so
	 * both must hold the same text for a program to appear.
	 */
	public static final String CHANNEL_COL_CHAN_ID = "id";
	public static final String CHANNEL_COL_CHAN_SID = "sid";
	public static final String CHANNEL_COL_CHAN_PGID = "pgid";
	public static final String CHANNEL_COL_CHAN_STREAMER = "streamer";
	public static final String CHANNEL_COL_CHAN_MENC = "menc";
	public static final String CHANNEL_COL_CHAN_NAME = "name";
	public static final String CHANNEL_COL_CHAN_PID = "pid";
	public static final String CHANNEL_COL_CHAN_URL = "url";
	public static final String CHANNEL_COL_CHAN_ENC = "enc";
	
	// Categories table
	public static final String TABLE_CATEGORIES = "categories";
	public static final String CATEGORIE_COL_ID = "_id";
	public static final String CATEGORIE_COL_CAT_ID = "id";
	public static final String CATEGORIE_COL_DESC = "desc";
	public static final String CATEGORIE_COL_PARENT = "parent";
	
	// VOD Movies table
	public static final String TABLE_MOVIES = "movies";
	public static final String MOVIE_COL_ID = "_id";
	public static final String MOVIE_COL_MOVIE_ID = "id";
	public static final String MOVIE_COL_TITLE = "title";
	public static final String MOVIE_COL_PID = "pID";
	public static final String MOVIE_COL_STREAMER = "streamer";
	public static final String MOVIE_COL_GENRE = "genre";
	public static final String MOVIE_COL_PG = "pg";
	public static final String MOVIE_COL_DUR = "dur";
	public static final String MOVIE_COL_YR = "yr";
	public static final String MOVIE_COL_MCAT = "mcat";
	public static final String MOVIE_COL_RENT = "rent";
	public static final String MOVIE_COL_DIRECTORS = "directors";
	public static final String MOVIE_COL_ACTORS = "actors";
	public static final String MOVIE_COL_RESELLING = "reselling";
	public static final String MOVIE_COL_SID = "sid";
	public static final String MOVIE_COL_SPID = "spid";
	public static final String MOVIE_COL_SPIDALT = "spidalt";
	public static final String MOVIE_COL_COIN = "coin";
	public static final String MOVIE_COL_IX = "ix";
	public static final String MOVIE_COL_TRLURL = "trlurl";
	public static final String MOVIE_COL_COST = "cost";
	public static final String MOVIE_COL_LST = "lst";
	public static final String MOVIE_COL_NEW = "new";
	public static final String MOVIE_COL_NPG = "npg";
	public static final String MOVIE_COL_IPG = "ipg";
	public static final String MOVIE_COL_CATEG = "categ";
	public static final String MOVIE_COL_PLOT = "plot";
	public static final String MOVIE_COL_LINK = "link";
	public static final String MOVIE_COL_THUMB = "thumb";
	
	// Programs table
	public static final String TABLE_PROGRAMS = "programs";
	public static final String PROGRAM_COL_ID = "_id";
	public static final String PROGRAM_COL_CHAN = "chan";
	public static final String PROGRAM_COL_CAT = "cat";
	public static final String PROGRAM_COL_PGID = "pgid";
	public static final String PROGRAM_COL_NPG = "npg";
	public static final String PROGRAM_COL_SERIESID = "seriesid";
	public static final String PROGRAM_COL_PID = "pid";
	public static final String PROGRAM_COL_EPNO = "epNo";
	public static final String PROGRAM_COL_TITLE = "title";
	public static final String PROGRAM_COL_PG = "pg";
	public static final String PROGRAM_COL_START = "start";
	public static final String PROGRAM_COL_PTYP = "ptyp";
	public static final String PROGRAM_COL_FR = "fr";
	public static final String PROGRAM_COL_DESC = "descr";
	public static final String PROGRAM_COL_EPGID = "epgid";
	public static final String PROGRAM_COL_END = "end";
	
	
	// Recordings table
	public static final String TABLE_RECORDINGS = "recordings";
	public static final String RECORDINGS_COL_ID = "_id";
	public static final String RECORDINGS_COL_PRODID = "prodid";
	public static final String RECORDINGS_COL_SERIES_ID = "serid";
	public static final String RECORDINGS_COL_TITLE = "title";
	public static final String RECORDINGS_COL_DESCR = "descr";
	public static final String RECORDINGS_COL_IMAGE_URL = "image";
	public static final String RECORDINGS_COL_START = "start";
	public static final String RECORDINGS_COL_END = "end";
	public static final String RECORDINGS_COL_FILE = "file";
	
	// History query table
	public static final String TABLE_HISTORY = "history";
	/**
	 * This is not a declared column: SQLite gives every row an implicit rowid, and because _id is
	 * declared integer primary key, it holds the same value as _id.
	 */
	public static final String HISTORY_COL_ROWID = "rowid";
	public static final String HISTORY_COL_ID = "_id";
	public static final String HISTORY_COL_CATEGORY = "category";
	public static final String HISTORY_COL_TITLE = "title";
	public static final String HISTORY_COL_URL = "url";
	public static final String HISTORY_COL_CHANNEL_NAME = "channame";
	public static final String HISTORY_COL_CHANNEL_NUMBER = "channumb";
	public static final String HISTORY_COL_CHANNEL_IMAGE = "img";
	public static final String HISTORY_COL_EXTRA_1 = "extra1";
	public static final String HISTORY_COL_EXTRA_2 = "extra2";

	// Connected devices to the STB table
	public static final String TABLE_CONNECTED_DEVICES = "connecteddevices";

	/**
	 * SQLite applies only type affinity, so these text columns accept any value without type
	 * checks.
	 */
	private static final String CREATE_TABLE_CHANNELS = 
			"CREATE TABLE " + TABLE_CHANNELS + " ("
			+ CHANNEL_COL_ID			+ " integer primary key autoincrement, "
			+ CHANNEL_COL_CHAN_ID 		+ " text, "
			+ CHANNEL_COL_CHAN_SID		+ " text, "
			+ CHANNEL_COL_CHAN_PGID		+ " text, "
			+ CHANNEL_COL_CHAN_STREAMER + " text, "
			+ CHANNEL_COL_CHAN_MENC		+ " text, "
			+ CHANNEL_COL_CHAN_NAME		+ " text, "
			+ CHANNEL_COL_CHAN_PID		+ " text, "
			+ CHANNEL_COL_CHAN_URL 		+ " text, "
			+ CHANNEL_COL_CHAN_ENC		+ " text"
			+ ");";

	private static final String CREATE_TABLE_CATEGORIES = 
			"CREATE TABLE " + TABLE_CATEGORIES + " ("
			+ CATEGORIE_COL_ID			+ " integer primary key autoincrement, "
			+ CATEGORIE_COL_CAT_ID 		+ " text, "
			+ CATEGORIE_COL_DESC		+ " text, "
			+ CATEGORIE_COL_PARENT		+ " text"
			+ ");";

	/**
	 * Columns are created in a different order from the constants above, so callers using select *
	 * should read cursors by column name with getColumnIndex, not by position.
	 */
	private static final String CREATE_TABLE_MOVIES = 
			"CREATE TABLE " + TABLE_MOVIES + " ("
			+ MOVIE_COL_ID			+ " integer primary key autoincrement, "
			+ MOVIE_COL_GENRE		+ " text, "
			+ MOVIE_COL_STREAMER	+ " text, "
			+ MOVIE_COL_NPG			+ " text, "
			+ MOVIE_COL_LINK		+ " text, "
			+ MOVIE_COL_IPG			+ " text, "
			+ MOVIE_COL_CATEG		+ " text, "
			+ MOVIE_COL_PLOT		+ " text, "
			+ MOVIE_COL_MOVIE_ID	+ " text, "
			+ MOVIE_COL_TITLE		+ " text, "
			+ MOVIE_COL_PID			+ " text, "
			+ MOVIE_COL_MCAT		+ " text, "
			+ MOVIE_COL_RENT		+ " text, "
			+ MOVIE_COL_ACTORS		+ " text, "
			+ MOVIE_COL_RESELLING	+ " text, "
			+ MOVIE_COL_SID			+ " text, "
			+ MOVIE_COL_SPID		+ " text, "
			+ MOVIE_COL_SPIDALT		+ " text, "
			+ MOVIE_COL_COIN		+ " text, "
			+ MOVIE_COL_IX			+ " text, "
			+ MOVIE_COL_TRLURL		+ " text, "
			+ MOVIE_COL_COST		+ " text, "
			+ MOVIE_COL_LST			+ " text, "
			+ MOVIE_COL_NEW			+ " text, "
			+ MOVIE_COL_PG			+ " text, "
			+ MOVIE_COL_DUR			+ " text, "
			+ MOVIE_COL_YR			+ " text, "
			+ MOVIE_COL_DIRECTORS	+ " text, "
			+ MOVIE_COL_THUMB		+ " text"
			+ ");";

	/**
	 * start and end are text, but SearchOnProgramsData divides start by 1000 and reads it as Unix
	 * seconds, so a stored value must be a millisecond count written as digits.
	 */
	private static final String CREATE_TABLE_PROGRAMS = 
			"CREATE TABLE " + TABLE_PROGRAMS + " ("
			+ PROGRAM_COL_ID		+ " integer primary key autoincrement, "
			+ PROGRAM_COL_CHAN		+ " text, "
			+ PROGRAM_COL_CAT		+ " text, "
			+ PROGRAM_COL_PGID		+ " text, "
			+ PROGRAM_COL_NPG		+ " text, "
			+ PROGRAM_COL_SERIESID	+ " text, "
			+ PROGRAM_COL_PID		+ " text, "
			+ PROGRAM_COL_EPNO		+ " text, "
			+ PROGRAM_COL_TITLE		+ " text, "
			+ PROGRAM_COL_PG		+ " text, "
			+ PROGRAM_COL_START		+ " text, "
			+ PROGRAM_COL_PTYP		+ " text, "
			+ PROGRAM_COL_FR		+ " text, "
			+ PROGRAM_COL_DESC		+ " text, "
			+ PROGRAM_COL_EPGID		+ " text, "
			+ PROGRAM_COL_END		+ " text"
			+ ");";

	private static final String CREATE_TABLE_RECORDINGS = 
			"CREATE TABLE " + TABLE_RECORDINGS + " ("
			+ RECORDINGS_COL_ID				+ " integer primary key autoincrement, "
			+ RECORDINGS_COL_PRODID			+ " text, "
			+ RECORDINGS_COL_TITLE			+ " text, "
			+ RECORDINGS_COL_DESCR			+ " text, "
			+ RECORDINGS_COL_START			+ " text, "
			+ RECORDINGS_COL_END			+ " text, "
			+ RECORDINGS_COL_FILE			+ " text"
			+ ");";

	/**
	 * fetchLastBroadcast takes the row with the highest _id as the newest one, which relies on
	 * autoincrement never reusing or lowering an id.
	 */
	private static final String CREATE_TABLE_HISTORY =
			"CREATE TABLE " + TABLE_HISTORY + " ("
					+ HISTORY_COL_ID + " integer primary key autoincrement, "
					+ HISTORY_COL_CATEGORY + " text, "
					+ HISTORY_COL_TITLE + " text, "
					+ HISTORY_COL_URL + " text, "
					+ HISTORY_COL_CHANNEL_NAME + " text, "
					+ HISTORY_COL_CHANNEL_NUMBER + " text, "
					+ HISTORY_COL_CHANNEL_IMAGE + " text, "
					+ HISTORY_COL_EXTRA_1 + " text, "
					+ HISTORY_COL_EXTRA_2 + " text"
					+ ");";

	/**
	 * These column names are literals with no matching constants, so queries on this table must
	 * repeat them exactly; SQLite's tokenizer ignores the extra spaces around assetid.
	 */
	private static final String CREATE_TABLE_CONNECTED_DEVICES =
			"CREATE TABLE " + TABLE_CONNECTED_DEVICES + " ( "
					+ "_id" + " integer primary key autoincrement, "
					+ " assetid " + " text, "
					+ "status" + " text, "
					+ "stbid" + " text, "
					+ "description" + " text, "
					+ "devicetype" + " text, "
					+ "uuid" + " text"
					+ ");";

	
	/**
	 * Private so that getInstance is the only way to get a helper; the null cursor factory makes
	 * queries return the default cursor type.
	 */
	private SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * synchronized so two threads calling at once cannot each build a helper. The application
	 * context is stored instead of the caller's, so an Activity passed in is not kept alive by
	 * this static field. The context argument has no effect after the first call.
	 */
	public static synchronized SQLiteHelper getInstance(Context context) {
		if(dbInstance == null) {
			dbInstance = new SQLiteHelper(context.getApplicationContext());
		}
		return dbInstance;
	}

	/**
	 * The platform runs this inside the transaction it opens when it first creates the database,
	 * and then records DATABASE_VERSION.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// If any statement throws SQLException, the catch swallows it and the tables after it are
		// not created. Because onCreate still returns normally, the version is recorded, and
		// onCreate is not run again for this file.
		try {			
			db.execSQL(CREATE_TABLE_CHANNELS);
			Log.d("CREATE TABLE", "Table CHANNELS created successfully.");
			db.execSQL(CREATE_TABLE_CATEGORIES);
			Log.d("CREATE TABLE", "Table CATEGORIES created successfully.");
			db.execSQL(CREATE_TABLE_MOVIES);
			Log.d("CREATE TABLE", "Table MOVIES created successfully.");
			db.execSQL(CREATE_TABLE_PROGRAMS);
			Log.d("CREATE TABLE", "Table PROGRAMS created successfully.");
			db.execSQL(CREATE_TABLE_RECORDINGS);
			Log.d("CREATE TABLE", "Table RECORDINGS created successfully.");
			db.execSQL(CREATE_TABLE_HISTORY);
			Log.d("CREATE TABLE", "Table HISTORY created successfully.");
			db.execSQL(CREATE_TABLE_CONNECTED_DEVICES);
			Log.d("CREATE TABLE", "Table CONNECTEDDEVICES created successfully.");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * oldVersion and newVersion are used only for logging. Any version change, from any stored
	 * version, drops all seven tables and rebuilds them through onCreate, so every cached row is
	 * lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", recreating the Database");
		// IF EXISTS lets each drop succeed even when that table is absent, for example when an
		// earlier onCreate stopped partway.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOVIES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROGRAMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDINGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONNECTED_DEVICES);
		Log.d("UPGRADE TABLES", "All Tables Upgraded to latest Version Successfully.");
		// This must come after the drops, because CREATE TABLE fails on a table that still exists,
		// and onCreate's catch would hide that failure.
		onCreate(db);
	}
}
