/*
 * Serves a content provider over one SQLite database holding a mood-analysis table (music_square)
 * and four DLNA tables. Incoming URIs are mapped to integer codes by URI_MATCHER, and each
 * ContentProvider method switches on that code to pick a table. All methods share the single mDB
 * handle opened in onCreate, so onCreate must run before any other call. Changes go through
 * insert, bulkInsert, update or delete, which notify the URI so cursors registered in query are
 * refreshed. The cell_update URI routes update to a regrouping step that sorts analyzed songs into
 * a square grid and writes each song's cell number into mood_cell and year_cell.
 */
package com.sec.android.mmapp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sec.android.mmapp.R;
import com.sec.android.mmapp.library.iLog;
import com.sec.android.mmapp.framework.music.MusicContents;

import java.util.ArrayList;
import java.util.List;

public class MusicProvider extends ContentProvider {

	private static final String CLASSNAME = MusicProvider.class
			.getSimpleName();

	/**
	 * Opens music_player.db at schema version 1 and hands both creation and upgrade to
	 * updateDatabase.
	 */
	class MusicDBHelper extends SQLiteOpenHelper {
		public MusicDBHelper(Context context) {
			super(context, "music_player.db", null, 1);
			iLog.d("MusicDBHelper", "()");
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			iLog.d("MusicDBHelper", "onCreate");
			// Passing 0 as the old version makes updateDatabase take its fromVersion < 1 branch
			// and build every table.
			MusicProvider.updateDatabase(db, 0, 1);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			iLog.d("MusicDBHelper", "onUpgrade");
			MusicProvider.updateDatabase(db, oldVersion, newVersion);
		}
	}

	/**
	 * Accepts only a target version of 1 and throws IllegalArgumentException for any other target
	 * or for a downgrade. A call from 1 to 1 passes both checks and changes nothing.
	 */
	private static void updateDatabase(SQLiteDatabase db, int fromVersion,int toVersion) {
		iLog.d(CLASSNAME, "updateDatabase");
		if (toVersion != 1) {
			iLog.e(CLASSNAME,
				"Illegal update request. Got " + toVersion + ", expected 1");
			throw new IllegalArgumentException();
		}

		if (fromVersion > toVersion) {
			iLog.e(CLASSNAME, "Illegal update request: can't downgrade from "
				+ fromVersion + " to " + toVersion
				+ ". Did you forget to wipe data?");
			throw new IllegalArgumentException();
		}

		// Each table is dropped before being created, so this branch also rebuilds tables left
		// over from an earlier schema, discarding their rows.
		if (fromVersion < 1) {
			db.execSQL("DROP TABLE IF EXISTS music_square");
			db.execSQL("CREATE TABLE music_square ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "title_key TEXT, "
				+ "mood_exciting INTEGER, "
				+ "mood_cheerful INTEGER, "
				+ "mood_violent INTEGER, "
				+ "mood_brightness INTEGER, "
				+ "mood_cell INTEGER, "
				+ "year_cell INTEGER, "
				+ "year_name INTEGER, "
				+ "_data TEXT, "
				+ "is_analyzed INTEGER);");

			db.execSQL("DROP TABLE IF EXISTS dlna_dms_contents_table");
			db.execSQL("CREATE TABLE dlna_dms_contents_table ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "provider_id TEXT, "
				+ "provider_name TEXT, "
				+ "artist TEXT, "
				+ "album TEXT, "
				+ "album_id INTEGER, "
				+ "title TEXT, "
				+ "_data TEXT, "
				+ "album_art TEXT, "
				+ "mime_type TEXT, "
				+ "duration INTEGER, "
				+ "file_size LONG, "
				+ "extension TEXT, "
				+ "seed TEXT, "
				+ "genre_name TEXT);");

			db.execSQL("DROP TABLE IF EXISTS dlna_open_intent_table");
			db.execSQL("CREATE TABLE dlna_open_intent_table ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "provider_id TEXT, "
				+ "provider_name TEXT, "
				+ "artist TEXT, "
				+ "album TEXT, "
				+ "album_id INTEGER, "
				+ "title TEXT, "
				+ "_data TEXT, "
				+ "album_art TEXT, "
				+ "mime_type TEXT, "
				+ "duration INTEGER, "
				+ "file_size LONG, "
				+ "extension TEXT, "
				+ "seed TEXT, "
				+ "genre_name TEXT);");

			db.execSQL("DROP TABLE IF EXISTS dlna_dms_table");
			db.execSQL("CREATE TABLE dlna_dms_table ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "provider_id TEXT, "
				+ "provider_name TEXT, "
				+ "album_art TEXT, "
				+ "nic_id TEXT);");

			db.execSQL("DROP TABLE IF EXISTS dlna_dmr_table");
			db.execSQL("CREATE TABLE dlna_dmr_table ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "avplayer_id TEXT, "
				+ "avplayer_name TEXT, "
				+ "album_art TEXT, "
				+ "nic_id TEXT, "
				+ "is_seekable_on_paused INTEGER,  "
				+ "is_wha INTEGER);");
		}
	}

	// =========================================
	// ContentProvider methods
	// =========================================

	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Codes returned by URI_MATCHER; query, delete, update and insertInternal each switch on them,
	 * and a code a method does not list falls to its default branch.
	 */
	private static final int MUSIC_SQUARE = 2;
	private static final int CELL_UPDATE = 3;
	private static final int MUSIC_SQUARE_EXCITING = 101;
	private static final int MUSIC_SQUARE_CALM = 102;
	private static final int MUSIC_SQUARE_PASSIONATE = 103;
	private static final int MUSIC_SQUARE_JOYFUL = 104;

	private static final int DLNA_DMS_CONTENTS = 4;
	private static final int DLNA_DMS_CONTENTS_ID = 5;
	private static final int DLNA_DMS = 6;
	private static final int DLNA_DMR = 7;
	private static final int DLNA_OPEN_INTENT = 8;
	private static final int DLNA_OPEN_INTENT_ID = 9;
	private static final int DLNA_ALL = 10;


	static {
		// All URIs use the authority com.sec.android.music; the "#" segments match only a numeric
		// row id.
		URI_MATCHER.addURI("com.sec.android.music", "music_square", MUSIC_SQUARE);
		URI_MATCHER.addURI("com.sec.android.music", "cell_update", CELL_UPDATE);
		URI_MATCHER.addURI("com.sec.android.music", "music_square/exciting", MUSIC_SQUARE_EXCITING);
		URI_MATCHER.addURI("com.sec.android.music", "music_square/calm", MUSIC_SQUARE_CALM);
		URI_MATCHER.addURI("com.sec.android.music", "music_square/passionate", MUSIC_SQUARE_PASSIONATE);
		URI_MATCHER.addURI("com.sec.android.music", "music_square/joyful", MUSIC_SQUARE_JOYFUL);

		URI_MATCHER.addURI("com.sec.android.music", "dlna_dms_contents_table", DLNA_DMS_CONTENTS);
		URI_MATCHER.addURI("com.sec.android.music", "dlna_dms_contents_table/#", DLNA_DMS_CONTENTS_ID);
		URI_MATCHER.addURI("com.sec.android.music", "dlna_dms_table", DLNA_DMS);
		URI_MATCHER.addURI("com.sec.android.music", "dlna_dmr_table", DLNA_DMR);
		URI_MATCHER.addURI("com.sec.android.music", "dlna_open_intent_table", DLNA_OPEN_INTENT);
		URI_MATCHER.addURI("com.sec.android.music", "dlna_open_intent_table/#", DLNA_OPEN_INTENT_ID);
		URI_MATCHER.addURI("com.sec.android.music", "dlna_all_table", DLNA_ALL);
	}

	/**
	 * Opened once in onCreate and shared by every query, insert, update and delete below.
	 */
	private SQLiteDatabase mDB;

	@Override
	public boolean onCreate() {
		iLog.d(CLASSNAME, "onCreate");
		MusicDBHelper helper = new MusicDBHelper(getContext());
		synchronized (helper) {
			// getWritableDatabase runs the helper's onCreate or onUpgrade when the file is new or
			// at an older version.
			mDB = helper.getWritableDatabase();
			return true;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		iLog.d(CLASSNAME, "query uri : " + uri.toString());
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		String having = null;
		// An optional limit query parameter is passed straight to the builder; without it the
		// result is unlimited.
		String limit = uri.getQueryParameter("limit");
		List<String> prependArgs = new ArrayList<String>();
		int match = URI_MATCHER.match(uri);
		Cursor c = null;
		switch (match) {

		case MUSIC_SQUARE:
			qb.setTables("music_square");
			break;
		case MUSIC_SQUARE_EXCITING:
		case MUSIC_SQUARE_CALM:
		case MUSIC_SQUARE_PASSIONATE:
			qb.setTables("music_square");
			String cellIds =  getCellIds(match);
			// For the mood URIs the caller's selection is replaced, not combined, so only the cell
			// filter applies.
			selection = "mood_cell IN (" + cellIds + ")";
			break;
		case MUSIC_SQUARE_JOYFUL:
			qb.setTables("music_square");
			// Same cell lists as the joyful case of getCellIds: the last two columns of a 5-column
			// grid, else the last column of a 3-by-3 grid.
			int columnnum = getContext().getResources().getInteger(R.integer.music_square_column_num);
			String ids = "";
			if (columnnum == 5){
				ids = "3,4,8,9,13,14,18,19,23,24";
			} else {
				ids = "2,5,8";
			}
			selection = "mood_cell IN (" + ids + ")";
			break;	
		case DLNA_ALL:
			// The rows that a delete of this URI clears, by the columns the three tables share.
			qb.setTables("(SELECT _id, album_art FROM dlna_dms_contents_table UNION ALL SELECT _id, album_art FROM dlna_dms_table"
					+ " UNION ALL SELECT _id, album_art FROM dlna_dmr_table)");
			break;
		case DLNA_DMS_CONTENTS:
			qb.setTables("dlna_dms_contents_table");
			break;
		case DLNA_DMS_CONTENTS_ID:
			qb.setTables("dlna_dms_contents_table");
			qb.appendWhere("_id=?");
			// Path segment 1 is the numeric row id matched by "#", bound as the first argument of
			// the appended _id=? clause.
			prependArgs.add(uri.getPathSegments().get(1));
			break;
		case DLNA_DMS:
			qb.setTables("dlna_dms_table");
			break;
		case DLNA_DMR:
			qb.setTables("dlna_dmr_table");
			break;
		case DLNA_OPEN_INTENT:
			qb.setTables("dlna_open_intent_table");
			break;
		case DLNA_OPEN_INTENT_ID:
			qb.setTables("dlna_open_intent_table");
			qb.appendWhere("_id=?");
			prependArgs.add(uri.getPathSegments().get(1));
			break;

		default:
			break;
		}
		// combine puts the id argument ahead of the caller's arguments, matching the order in
		// which the builder places the appended clause before the caller's selection.
		c = qb.query(mDB, projection, selection, combine(prependArgs, selectionArgs), groupBy, having, sortOrder, limit);

		if (c != null) {
			// Registering the request URI lets the notifyChange calls in insert, bulkInsert,
			// update and delete refresh this cursor.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}
	/**
	 * Returns a comma-separated list of mood_cell numbers for one mood. Cells are numbered row by
	 * row across a square grid, so with 5 columns the grid is 0 to 24: exciting takes the first
	 * two rows (0 to 9), calm the last two (15 to 24), passionate the first two columns of each
	 * row, joyful the last two. Any other column count uses a 3-by-3 grid (0 to 8) with one row or
	 * column per mood. An unlisted code returns an empty string.
	 */
	private String getCellIds(int match) {
		int columnnum = getContext().getResources().getInteger(R.integer.music_square_column_num);
		String cellids = "";
		switch(match) {
		case MUSIC_SQUARE_EXCITING:
			if (columnnum == 5){
				cellids = "0,1,2,3,4,5,6,7,8,9";
			}else {
				cellids = "0,1,2";
			} 
			break;
		case MUSIC_SQUARE_CALM:
			if (columnnum == 5){
				cellids = "15,16,17,18,19,20,21,22,23,24";
			}else {
				cellids = "6,7,8";
			}
			break;
		case MUSIC_SQUARE_PASSIONATE:
			if (columnnum == 5){
				cellids = "0,1,5,6,10,11,15,16,20,21";
			}else {
				cellids = "0,3,6";
			}
			break;
		case MUSIC_SQUARE_JOYFUL:
			if (columnnum == 5){
				cellids = "3,4,8,9,13,14,18,19,23,24";
			}else {
				cellids = "2,5,8";
			}
		}
		return cellids;
	}	

	/**
	 * Returns the caller's array itself, possibly null, when nothing is prepended. Otherwise
	 * prepended values come first; for example prepend ["7"] with userArgs ["x"] gives ["7", "x"],
	 * and null userArgs gives just ["7"].
	 */
	private String[] combine(List<String> prepend, String[] userArgs) {
		int presize = prepend.size();
		if (presize == 0) {
			return userArgs;
		}

		int usersize = (userArgs != null) ? userArgs.length : 0;
		String[] combined = new String[presize + usersize];
		for (int i = 0; i < presize; i++) {
			combined[i] = prepend.get(i);
		}
		for (int i = 0; i < usersize; i++) {
			combined[presize + i] = userArgs[i];
		}
		return combined;
	}

	@Override
	public String getType(Uri uri) {
		iLog.d(CLASSNAME, "getType uri : " + uri.toString());
		String result = null;
		int match = URI_MATCHER.match(uri);

		switch (match) {
			case MUSIC_SQUARE:
				result = "vnd.music.cursor.dir/MUSIC_SQUARE";
				break;

			default:
				break;
		}
		iLog.d(CLASSNAME, "getType result : " + result);
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		iLog.d(CLASSNAME, "insert uri : " + uri.toString());
		final int match = URI_MATCHER.match(uri);
		Uri newUri = insertInternal(uri, match, initialValues);

		// SQLiteDatabase.insert returns -1 on failure, which insertInternal turns into a null URI,
		// so observers are notified only when a row was added.
		if (newUri != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return newUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		iLog.d(CLASSNAME, "bulkInsert uri : " + uri.toString() + " values lenth : " + values.length);
		int numInserted = 0;
		final int match = URI_MATCHER.match(uri);
		// All rows go in one transaction, so an exception such as the
		// UnsupportedOperationException from an unmatched URI rolls back every row already
		// inserted in this call.
		mDB.beginTransaction();
		try {
			final int len = values.length;
			for (int i = 0; i < len; i++) {
				// Null entries are skipped without failing the batch.
				if (values[i] != null) {
					insertInternal(uri, match, values[i]);
				}
			}
			// The count is the array length, so skipped null entries and rows whose insert
			// returned -1 are still counted.
			numInserted = len;
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;
	}

	/**
	 * Counts the analyzed songs that have both mood values and, if there is at least one, regroups
	 * them into mood and year cells. aRowSongs and aCellSongs only feed the log line below.
	 */
	private void updateMusicSquareGroupInfo() {
		Cursor c  = mDB.query("music_square", new String[] { "count(*)" }, 
			"is_analyzed='1' AND mood_exciting IS NOT NULL AND " 
			+ "mood_brightness IS NOT NULL", null, null, null, null);
		c.moveToFirst();
		int allSong = c.getInt(0);
		c.close();

		// With no analyzed songs the existing mood_cell and year_cell values are left untouched.
		if (allSong == 0)
			return;

		// Rows and columns are both read from music_square_column_num, so the grid is always
		// square, for example 5 by 5 giving cells 0 to 24.
		int row = getContext().getResources().getInteger(R.integer.music_square_column_num); 
		int column = getContext().getResources().getInteger(R.integer.music_square_column_num);
		int aRowSongs = Math.round(allSong/row);
		int aCellSongs = Math.round(aRowSongs/column);
		if (aCellSongs == 0)
			aCellSongs = 1;

		iLog.d(CLASSNAME, "updateMusicSquareGroupInfo row : " + row + " column : " + column
			+ " aRowSongs : " + aRowSongs + " aCellSongs : " + aCellSongs);
		insertMoodCellGroupValue(row, column, allSong);
		insertYearCellGroupValue(row, column, allSong);
	}

	/**
	 * Takes songs ordered by mood_exciting descending, gives each grid row the next slice,
	 * re-sorts that slice by mood_brightness then mood_exciting, and splits it across the row's
	 * cells left to right, writing cellId into mood_cell. cellId runs from 0 through row * column
	 * - 1 across all rows, which is the numbering getCellIds relies on.
	 */
	private void insertMoodCellGroupValue(int row, int column, int allSong) {
		int aRowSongs = 0;
		int aCellSongs = Math.round(aRowSongs/column);
		if (aCellSongs == 0)
			aCellSongs = 1;
		int remainRowSongs = allSong;
		int offset = 0;
		int cellId = 0;
		iLog.d(CLASSNAME, "insertMoodCellGroupValue row : " + row + " column : " + column
			+ " aRowSongs : " + aRowSongs + " aCellSongs : " + aCellSongs);

		for (int i = 0; i < row; i++) {
			// Each row takes the integer quotient of the songs still unassigned over the rows
			// left, so later rows absorb the remainder: 23 songs over 5 rows give slices of 4, 4,
			// 5, 5 and 5.
			String limit = Integer.toString(Math.round(remainRowSongs/(row - i)));
			remainRowSongs -= Integer.parseInt(limit);
			// LIMIT and OFFSET select this row's slice from the exciting-descending order; the
			// outer ORDER BY only reorders within that slice.
			Cursor c = mDB.rawQuery(
					"SELECT _id, mood_exciting, mood_brightness FROM (SELECT _id, mood_exciting, mood_brightness " 
					+ "FROM music_square  WHERE is_analyzed=1 AND mood_exciting IS NOT NULL AND mood_brightness IS " 
					+ "NOT NULL ORDER BY mood_exciting DESC LIMIT ? OFFSET ?) ORDER BY mood_brightness,mood_exciting;",
					new String[]{limit, Integer.toString(offset)});
			if (c == null)
				break;
			// offset advances by the slice size so the next row starts where this one ended.
			offset += Integer.parseInt(limit);

			int cellCount = Integer.parseInt(limit);
			int cellSongs  = 0;			
			for (int k = 0; k < column; k++) {
				// The same remainder rule splits a row across cells: a slice of 7 over 5 cells
				// gives 1, 1, 1, 2 and 2, and a slice of 4 gives 0, 1, 1, 1 and 1.
				cellSongs = Math.round(cellCount / (column - k));
				cellCount -= cellSongs;
				StringBuilder sb = new StringBuilder();
				int songCount = 0;
				// moveToNext also stops the loop if the cursor runs out before the cell's share is
				// reached.
				while (songCount < cellSongs && c.moveToNext()) {
					if (songCount != 0) 
						sb.append(",");
					sb.append(c.getString(c.getColumnIndex("_id")));
					songCount++;
				}
				iLog.d(CLASSNAME, "insertMoodCellGroupValue cellId : " + cellId + " ids.toString() : " + sb.toString());
				ContentValues values = new ContentValues();
				// cellId advances for every cell, even one that received no ids, so numbering
				// stays tied to grid position.
				values.put("mood_cell", cellId++);
				mDB.update("music_square", values, "_id IN (" + sb.toString() + ")", null);				
			}
			c.close();
		}
	}

	/**
	 * Builds the same slices as insertMoodCellGroupValue, ordered by mood_exciting descending, but
	 * sorts each slice by year_name before splitting it, and writes the result into year_cell.
	 */
	private void insertYearCellGroupValue(int row, int column, int allSong) {
		int aRowSongs = 0;
		int aCellSongs = Math.round(aRowSongs/column);
		if (aCellSongs == 0)
			aCellSongs = 1;
		int remainRowSongs = allSong;
		int offset = 0;
		int cellId = 0;
		iLog.d(CLASSNAME, "insertYearCellGroupValue row : " + row + " column : " + column
			+ " aRowSongs : " + aRowSongs + " aCellSongs : " + aCellSongs);

		for (int i = 0; i < row; i++) {
			String limit = Integer.toString(Math.round(remainRowSongs/(row - i)));
			remainRowSongs -= Integer.parseInt(limit);
			Cursor c = mDB.rawQuery(
					"SELECT _id, mood_exciting, year_name FROM (SELECT _id, mood_exciting, year_name FROM music_square "
						+ "WHERE is_analyzed=1 AND mood_exciting IS NOT NULL AND mood_brightness IS NOT NULL ORDER BY "
						+ "mood_exciting DESC LIMIT ? OFFSET ?) ORDER BY year_name,mood_exciting;",
					new String[]{limit, Integer.toString(offset)});
			if (c == null)
				break;
			offset += Integer.parseInt(limit);

			int cellCount = Integer.parseInt(limit);
			int cellSongs  = 0;			
			for (int k = 0; k < column; k++) {
				cellSongs = Math.round(cellCount / (column - k));
				cellCount -= cellSongs;
				StringBuilder sb = new StringBuilder();
				int songCount = 0;
				while (songCount < cellSongs && c.moveToNext()) {
					if (songCount != 0) 
						sb.append(",");
					sb.append(c.getString(c.getColumnIndex("_id")));
					songCount++;
				}
				iLog.d(CLASSNAME, "insertYearCellGroupValue cellId : " + cellId + " ids.toString() : " + sb.toString());
				ContentValues values = new ContentValues();
				values.put("year_cell", cellId++);
				mDB.update("music_square", values, "_id IN (" + sb.toString() + ")", null);				
			}
			c.close();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		iLog.d(CLASSNAME, "delete uri : " + uri.toString() + " selection : " + selection);
		if (selectionArgs != null) {
			for (int i = 0; i < selectionArgs.length; i++) {
				iLog.d(CLASSNAME, "selectionArgs [" + i + "] : " + selectionArgs[i]);
			}
		}
		int count = 0;
		int match = URI_MATCHER.match(uri);
		switch (match) {
		
		case MUSIC_SQUARE:
			count = mDB.delete("music_square", selection, selectionArgs);
			break;
		// Clears the contents, DMS and DMR tables with the same selection and returns the summed
		// count; dlna_open_intent_table is not touched here.
		case DLNA_ALL:
			count += mDB.delete("dlna_dms_contents_table", selection, selectionArgs);
			count += mDB.delete("dlna_dms_table", selection, selectionArgs);
			count += mDB.delete("dlna_dmr_table", selection, selectionArgs);
			break;
		case DLNA_DMS_CONTENTS:
			count = mDB.delete("dlna_dms_contents_table", selection, selectionArgs);
			break;
		case DLNA_DMS:
			count = mDB.delete("dlna_dms_table", selection, selectionArgs);
			break;
		case DLNA_DMR:
			count = mDB.delete("dlna_dmr_table", selection, selectionArgs);
			break;
		case DLNA_OPEN_INTENT:
			count = mDB.delete("dlna_open_intent_table", selection, selectionArgs);
			break;
		default:
			break;
		}
		// Observers are notified even when nothing was deleted or the URI was unmatched, in which
		// case the count stays 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		iLog.d(CLASSNAME, "update uri : " + uri.toString());
		int count = 0;
		int match = URI_MATCHER.match(uri);
		switch (match) {
		// Ignores values and selection, recomputes every mood_cell and year_cell, and returns 0.
		case CELL_UPDATE:
			updateMusicSquareGroupInfo();
			break;

		case MUSIC_SQUARE:
			count = mDB.update("music_square", values, selection, selectionArgs);
			break;
		case DLNA_DMS_CONTENTS:
			count = mDB.update("dlna_dms_contents_table", values,selection, selectionArgs);
			break;
		case DLNA_DMS:
			count = mDB.update("dlna_dms_table", values, selection,selectionArgs);
			break;
		case DLNA_DMR:
			count = mDB.update("dlna_dmr_table", values, selection,selectionArgs);
			break;
		case DLNA_OPEN_INTENT:
			count = mDB.update("dlna_open_intent_table", values, selection,selectionArgs);
			break;

		default:
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Inserts into the table chosen by match and returns the new row's URI under the matching
	 * MusicContents base, or null when the insert fails.
	 */
	private Uri insertInternal(Uri uri, int match, ContentValues initialValues) {
		Uri newUri = null;
		long rowId;
		switch (match) {

		case MUSIC_SQUARE:
			rowId = mDB.insert("music_square", null, initialValues);
			// A non-positive rowId means the insert failed, since SQLiteDatabase.insert returns -1
			// on error.
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(MusicContents.getMusicSquareContentUri(), rowId);
			} 
			break;
		case DLNA_DMS_CONTENTS:
			rowId = mDB.insert("dlna_dms_contents_table", null, initialValues);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(MusicContents.getDlnaDmsContentsUri(), rowId);
			} 
			break;
		case DLNA_DMS:
			rowId = mDB.insert("dlna_dms_table", null, initialValues);
			if (rowId > 0) {
					newUri = ContentUris.withAppendedId(MusicContents.getDlnaDmsUri(), rowId);
			} 
			break;
		case DLNA_DMR:
			rowId = mDB.insert("dlna_dmr_table", null, initialValues);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(MusicContents.getDlnaDmrUri(), rowId);
			} 
			break;
		case DLNA_OPEN_INTENT:
			rowId = mDB.insert("dlna_open_intent_table", null, initialValues);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(MusicContents.getDlnaOpenIntentUri(), rowId);
			} 
			break;

		default:
			// Row-id URIs, the mood URIs, cell_update and dlna_all_table all land here, because
			// only plain table URIs accept inserts.
			throw new UnsupportedOperationException("Invalid URI " + uri);
		}
		return newUri;
	}
}
