/*
 * Reads the category tree from the categories table by parent id, sorted by description. open must
 * be called before either fetch, since the database stays null until then.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * The movie categories: the top level (parent "-1") and the sub-categories of a category. Cursors
 * hold _id, id, desc, parent; the caller owns them.
 */
public class CategoriesDAO {

	/**
	 * Parent value of the top-level categories; fetchCategoriesList passes it as the parent.
	 */
	public static final String TOP_LEVEL = "-1";

	private final SQLiteHelper dbHelper;
	private SQLiteDatabase database;

	public CategoriesDAO(Context context) {
		dbHelper = SQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public Cursor fetchCategoriesList() {
		return fetchSubCategoriesList(TOP_LEVEL);
	}

	/**
	 * The parent id is bound as a parameter, so any string is compared as a value; an unknown id
	 * gives an empty cursor.
	 */
	public Cursor fetchSubCategoriesList(String parentId) {
		return database.rawQuery("SELECT _id, id, desc, parent FROM categories WHERE parent = ? ORDER BY desc",
				new String[] {parentId});
	}
}
