/*
 * Runs read queries for search screens against the shared database from SQLiteHelper, returning
 * raw Cursors or, for movies, a copied string array. The constructor stores the helper in a static
 * field, so the static search methods work only after at least one instance has been built; before
 * that, each returns null because the resulting exception is caught. Each SearchOn method wraps
 * its argument as %term% for a LIKE substring match and binds it as a parameter. Returned cursors
 * stay open and belong to the caller, and only fetchLastBroadcast uses the instance's database
 * field, which open sets.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class SearchDataSource {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Static, yet assigned by the constructor; each new instance reassigns it to the same object,
	 * because getInstance returns one helper.
	 */
	private static SQLiteHelper dbHelper;

	/**
	 * Listed in create-table order, so in the returned cursor index 0 is _id and index 2 is title.
	 */
	private String[] allHistoryChannelColumns = {
			SQLiteHelper.HISTORY_COL_ID,
	        SQLiteHelper.HISTORY_COL_CATEGORY,
	        SQLiteHelper.HISTORY_COL_TITLE,
	        SQLiteHelper.HISTORY_COL_URL,
	        SQLiteHelper.HISTORY_COL_CHANNEL_NAME,
	        SQLiteHelper.HISTORY_COL_CHANNEL_NUMBER,
	        SQLiteHelper.HISTORY_COL_CHANNEL_IMAGE,
	        SQLiteHelper.HISTORY_COL_EXTRA_1,
	        SQLiteHelper.HISTORY_COL_EXTRA_2
	};
	
	public SearchDataSource(Context context) {
	    dbHelper = SQLiteHelper.getInstance(context);
	}

	/**
	 * Must be called before fetchLastBroadcast, which dereferences database directly. The first
	 * getWritableDatabase call may create or upgrade the file.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		
	}
    
    /**
     * Copies six chosen columns of every movie into a rows-by-six array. For example, 3 movies
     * give String[3][6], with [i][0] the thumb and [i][5] the streamer. Returns null when the
     * table is empty or an exception occurs.
     */
    public String[][] SelectAllMoviesData() {
        Cursor Query;
        try {
	        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
	        String selectQuery = "select thumb, title, plot, genre, link, streamer from " + SQLiteHelper.TABLE_MOVIES + ";";
	        Query = sqliteDatabase.rawQuery(selectQuery, null);
	        String[][] finalResult = null;
	        if (Query!=null ){
	            if (Query.moveToFirst()){
	                // getColumnCount is 6 because of the select list, so the six fixed indexes
	                // below fill each row exactly.
	                String[][] DataArray = new String[Query.getCount()][Query.getColumnCount()];
	                int count = 0;
	                do {
	                    DataArray[count][0] = Query.getString(0);
	                    DataArray[count][1] = Query.getString(1);
	                    DataArray[count][2] = Query.getString(2);
	                    DataArray[count][3] = Query.getString(3);
	                    DataArray[count][4] = Query.getString(4);
	                    DataArray[count][5] = Query.getString(5);
	
	                    count++;
	                }while (Query.moveToNext());
	                finalResult = DataArray;
	            }
	        }
	        Query.close();
	        return finalResult;
        } catch(Exception e) {
        	return null;
        }
    }

    /**
     * Returns every movies row with all columns, or null on error; the caller must close the
     * cursor.
     */
    public Cursor SelectAllData() {
        Cursor Query;
        try {
	        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
	        String selectQuery = "select * from " + SQLiteHelper.TABLE_MOVIES + ";";
	        Query = sqliteDatabase.rawQuery(selectQuery, null);
	        return Query;
        } catch(Exception e) {
        	return null;
        }
    }
    
	/**
	 * Returns a cursor with at most one row: the history entry with the highest _id among those
	 * whose category is exactly 'channel'.
	 */
	public Cursor fetchLastBroadcast() {
		if(!database.isOpen()) open();
		String selection = SQLiteHelper.HISTORY_COL_CATEGORY + " = 'channel'";
		// query places this string after ORDER BY, so the trailing limit 1 works as the LIMIT
		// clause while query's own limit argument stays null.
		String orderBy = "_id DESC limit 1";
		Cursor query = database.query(SQLiteHelper.TABLE_HISTORY, allHistoryChannelColumns, selection, null, null, null, orderBy);
		return query;
	}
    
	/**
	 * A movie matches when the term appears anywhere in its title, plot, actors or directors, so
	 * 'ann' matches the title 'Hannah' as well as the actor 'Ann'. SQLite's LIKE ignores ASCII
	 * case, and a % or _ inside the term acts as a wildcard because nothing is escaped.
	 */
	public static Cursor SearchOnMoviesData(String searchTerm) {
        Cursor Query;
        try {
	        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
	        String pattern = "%" + searchTerm + "%";
	        String selectQuery = "select * from " + SQLiteHelper.TABLE_MOVIES + " where " + SQLiteHelper.MOVIE_COL_TITLE + " like ? "
		        + " or " + SQLiteHelper.MOVIE_COL_PLOT + " like ?"
		        + " or " + SQLiteHelper.MOVIE_COL_ACTORS + " like ?"
		        + " or " + SQLiteHelper.MOVIE_COL_DIRECTORS + " like ?;";
	        // The same pattern is bound once for each of the four placeholders, in order.
	        Query = sqliteDatabase.rawQuery(selectQuery, new String[] {pattern, pattern, pattern, pattern});
	        return Query;
        } catch(Exception e) {
        	return null;
        }
    }
	
	/**
	 * Matches the term anywhere in the channel name, for example 'new' against 'News 24'.
	 */
	public static Cursor SearchOnChannelsData(String searchTerm) {
        Cursor Query;
        try {
	        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
	        String selectQuery = "select * from " + SQLiteHelper.TABLE_CHANNELS + " where " + SQLiteHelper.CHANNEL_COL_CHAN_NAME + " like ?;";
	        Query = sqliteDatabase.rawQuery(selectQuery, new String[] {"%" + searchTerm + "%"});
	        return Query;
        } catch(Exception e) {
        	return null;
        }
    }
	
	/**
	 * prodid is selected twice, the second time under the alias channelname, so callers reading
	 * channelname get the same value as prodid.
	 */
	public static Cursor SearchOnRecordingsData(String searchTerm) {
        Cursor Query;
        try {
	        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
	        String pattern = "%" + searchTerm + "%";
	        String selectQuery = "select "
	        + SQLiteHelper.TABLE_RECORDINGS + "." + SQLiteHelper.RECORDINGS_COL_ID
	        + ", " + SQLiteHelper.RECORDINGS_COL_PRODID 
	        + ", " + SQLiteHelper.RECORDINGS_COL_TITLE 
	        + ", " + SQLiteHelper.RECORDINGS_COL_DESCR 
	        + ", " + SQLiteHelper.RECORDINGS_COL_START 
	        + ", " + SQLiteHelper.RECORDINGS_COL_END
	        + ", " + SQLiteHelper.RECORDINGS_COL_FILE + ", "
	        + SQLiteHelper.RECORDINGS_COL_PRODID + " as channelname from "
	        + SQLiteHelper.TABLE_RECORDINGS + " "
	        + " where " + SQLiteHelper.RECORDINGS_COL_TITLE + " like ? "
	        + " or " + SQLiteHelper.RECORDINGS_COL_DESCR + " like ?;";
	        Query = sqliteDatabase.rawQuery(selectQuery, new String[] {pattern, pattern});
	        // getCount makes the query run here rather than when the caller first moves the
	        // cursor.
	        System.out.println("SearchOnRecordingsData: " + selectQuery + " size: " + Query.getCount());
	        return Query;
        } catch(Exception e) {
        	return null;
        }
    }

    /**
     * An inner join on programs.chan = channels.id pairs each matching program with its channel,
     * and programs with no channel row are left out. mixedName puts the channel id and name
     * together with a space, so chan '12' and name 'News' give '12 News'. progtime reads start as
     * milliseconds: 90000 becomes 90 seconds past the Unix epoch, shown in local time.
     */
    public static Cursor SearchOnProgramsData(String searchTerm) {
        Cursor Query;
        try {
	        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
	        // _id, pgid and pid exist in both tables, so the columns that must come from one table
	        // carry that table's prefix to avoid ambiguity.
	        String selectQuery = "select "
	        + SQLiteHelper.TABLE_PROGRAMS + "." + SQLiteHelper.PROGRAM_COL_ID + ", "
	        + SQLiteHelper.PROGRAM_COL_TITLE + ", " 
	        + SQLiteHelper.PROGRAM_COL_DESC + ", " 
	        + SQLiteHelper.PROGRAM_COL_CHAN + ", " 
	        + SQLiteHelper.PROGRAM_COL_CHAN + " ||' ' ||channels.name as mixedName, "
	        + " datetime(" + SQLiteHelper.PROGRAM_COL_START + "/1000, 'unixepoch', 'localtime') as progtime, "
	        + SQLiteHelper.PROGRAM_COL_SERIESID + ", " 
	        + SQLiteHelper.TABLE_CHANNELS + "." + SQLiteHelper.CHANNEL_COL_CHAN_NAME + ", " 
	        + SQLiteHelper.TABLE_CHANNELS + "." + SQLiteHelper.CHANNEL_COL_CHAN_STREAMER + ", "
	        + SQLiteHelper.PROGRAM_COL_START + ", "
	        + SQLiteHelper.PROGRAM_COL_END + ", "
	        + SQLiteHelper.PROGRAM_COL_PTYP + ", "
	        + SQLiteHelper.TABLE_CHANNELS + "." + SQLiteHelper.CHANNEL_COL_CHAN_PGID + ", "
	        + SQLiteHelper.PROGRAM_COL_CAT + ", "
	        + SQLiteHelper.PROGRAM_COL_EPNO + ", "
	        + SQLiteHelper.TABLE_CHANNELS + "." + SQLiteHelper.CHANNEL_COL_CHAN_PID
	        + " from " + SQLiteHelper.TABLE_PROGRAMS + " "
	        + " inner join " + SQLiteHelper.TABLE_CHANNELS + " on " + SQLiteHelper.TABLE_PROGRAMS + "." + SQLiteHelper.PROGRAM_COL_CHAN + " = " + SQLiteHelper.TABLE_CHANNELS + "." + SQLiteHelper.CHANNEL_COL_CHAN_ID
	        + " where " + SQLiteHelper.PROGRAM_COL_TITLE + " like ? ;";
	        Query = sqliteDatabase.rawQuery(selectQuery, new String[] {"%" + searchTerm + "%"});
	        return Query;
        } catch(Exception e) {
        	return null;
        }
    }
    
	/**
	 * This is a substring match on categ, so categID '1' also matches rows whose categ contains
	 * '12' or '21'.
	 */
	public static Cursor SearchOnAllDataForCategory(String categID) {
        Cursor Query;
        try {
	        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
	        String selectQuery = "select * from " + SQLiteHelper.TABLE_MOVIES + " where " + SQLiteHelper.MOVIE_COL_CATEG + " like ?;";
	        Log.d("SearchOnAllDataForCategory", "SQL: " + selectQuery);
	        Query = sqliteDatabase.rawQuery(selectQuery, new String[] {"%" + categID + "%"});
	        return Query;
        } catch(Exception e) {
        	return null;
        }
    }
    
	/**
	 * For mcats ['3','7'], the built SQL is select * from movies where categ like ? OR categ like
	 * ?, with args '%3%' and '%7%'. An empty or null list leaves nothing valid after where, so an
	 * exception is caught and null is returned.
	 */
	public static Cursor moviesFromSubCategoriesID(ArrayList<String> mcats) {
        Cursor Query;
        try {
	        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
	        StringBuilder selectQuery = new StringBuilder();
	        String[] args = new String[mcats.size()];
			selectQuery.append("select * from ").append(SQLiteHelper.TABLE_MOVIES).append(" where").append("  ");
			// one "categ like" condition per sub category, joined with OR
			for(int i = 0; i < mcats.size(); i++) {
				args[i] = "%" + mcats.get(i) + "%";
				// Every condition except the last ends in OR, so no OR is left dangling before the
				// semicolon.
				if(i < mcats.size() - 1) {
					selectQuery.append(" ").append(SQLiteHelper.MOVIE_COL_CATEG).append("  like ? OR");
				} else {
					selectQuery.append(" ").append(SQLiteHelper.MOVIE_COL_CATEG).append("  like ?");
				}
			}
			selectQuery.append(";");
	        Log.d("MoviesFromSubCategories", "SQL: " + selectQuery.toString());
	        Query = sqliteDatabase.rawQuery(selectQuery.toString(), args);
	        return Query;
        } catch(Exception e) {
        	return null;
        }
    }
	
	/**
	 * Exact match on the pID column, unlike the LIKE searches above. A null pID becomes the text
	 * 'null' through String.valueOf, so it matches only a row holding that text.
	 */
	public static Cursor getMovieDetailsFromSTB(String pID) {
        Cursor Query;
        try {
	        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
	        String selectQuery = "select * from " + SQLiteHelper.TABLE_MOVIES 
	        		+ " where " + SQLiteHelper.MOVIE_COL_PID + " = ?;";
	        Log.d("getMovieDetailsFromSTB", "SQL: " + selectQuery);
	        Query = sqliteDatabase.rawQuery(selectQuery, new String[] {String.valueOf(pID)});
	        return Query;
        } catch(Exception e) {
        	return null;
        }
    }

}
