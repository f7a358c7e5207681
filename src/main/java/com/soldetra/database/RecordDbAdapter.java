/*
 * Wraps the record table defined in SqliteHelper with insert, delete, query and update calls for
 * entries holding title, date, weight, blood, heart, a photo count and a path. open must run
 * before any other method, because each of them uses mSqliteDatabase, which stays null until open
 * assigns it; close releases that handle. createDiary and updateDiary both stamp created with the
 * local clock, so the column holds the time of the latest write.
 */
package com.soldetra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Calendar;

public class RecordDbAdapter {
	private static final String TAG = "RecordDbAdapter";
	
	private Context mContext = null;
	private SqliteHelper mSqliteHelper = null;
	private SQLiteDatabase mSqliteDatabase = null;
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DATE = "date";
	public static final String KEY_WEIGHT = "weight";
	public static final String KEY_BLOOD = "blood";
	public static final String KEY_BABYHEART = "heart";
	public static final String KEY_IMG_COUNT = "count";
	public static final String KEY_IMG_PATH  = "path";
	public static final String KEY_CREATED = "created";
	public static final String KEY_TYPE = "type";
	
	public RecordDbAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * type 1 asks for a writable handle and any other value asks for a readable one. If opening
	 * throws SQLiteException, it falls back to getReadableDatabase. Each call builds a fresh
	 * SqliteHelper.
	 */
	public void open(int type){
		Log.d(TAG, "open SqliteHelper ");
		mSqliteHelper = new SqliteHelper(mContext);
		try {
			if(type == 1){
				mSqliteDatabase = mSqliteHelper.getWritableDatabase();
				Log.d(TAG, "open getWritableDatabase");
			}else{
				mSqliteDatabase = mSqliteHelper.getReadableDatabase();
				Log.d(TAG, "open getReadableDatabase");
			}
		} catch (SQLiteException e) {
			mSqliteDatabase = mSqliteHelper.getReadableDatabase();
			Log.d(TAG, "open getReadableDatabase");
		}
	}
	
	public void close(){
		 mSqliteDatabase.close();
	}
	
	public long createDiary(String title, String date, String weight, String blood, String heart, int count, String path){
		ContentValues content = new ContentValues();
		content.put(KEY_TITLE, title);
		content.put(KEY_DATE, date);
		content.put(KEY_WEIGHT, weight);
		content.put(KEY_BLOOD, blood);
		content.put(KEY_BABYHEART, heart);
		content.put(KEY_IMG_COUNT, count);
		content.put(KEY_IMG_PATH, path);
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so January yields 0 and the +1 turns it into 1. The
		// pattern pads to a four-digit year and two-digit month, day, hour and minute, with two
		// spaces before the time.
		String created = String.format("%1$04d/%2$02d/%3$02d  %4$02d:%5$02d",
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE));
		content.put(KEY_CREATED, created);
		Log.d(TAG, title + " " +date + " " + weight + " " + blood + " " + heart + " " +count+ " " + path);
		// insert returns the new _id, or -1 when the row is rejected. That happens, for example,
		// when title, date, weight, blood or heart is null, since the record schema declares those
		// columns not null.
		return mSqliteDatabase.insert(SqliteHelper.DATABASE_RECORDTABLE, null, content);
	}
	
	public boolean deleteDiary(long rowId){
		// The id is concatenated into the where clause. Because _id is the primary key, at most
		// one row matches, so the result is true only when that row existed.
		String whereString = KEY_ROWID + "=" + rowId;
		return mSqliteDatabase.delete(SqliteHelper.DATABASE_RECORDTABLE, whereString, null) > 0;
	}
	
	public Cursor getAllNotes(){
		String[] columns = new String[]{
				KEY_ROWID, KEY_TITLE, KEY_DATE, KEY_WEIGHT, KEY_BLOOD, KEY_BABYHEART, KEY_IMG_COUNT,KEY_IMG_PATH, KEY_CREATED};
		// No selection or ordering is given, so every row comes back in SQLite's default order.
		// Unlike getDiary, count and path are included.
		return mSqliteDatabase.query(SqliteHelper.DATABASE_RECORDTABLE, columns, null, null, null, null, null);
	}
	
	public Cursor getDiary(long rowId) throws SQLException {
		String[] columns = new String[] {
				KEY_ROWID, KEY_TITLE, KEY_DATE, KEY_WEIGHT, KEY_BLOOD, KEY_BABYHEART, KEY_CREATED };
		String whereString = KEY_ROWID + "=" + rowId;
		Cursor cursor = mSqliteDatabase.query(true, SqliteHelper.DATABASE_RECORDTABLE, columns, whereString,
				null, null, null, null, null);
		// moveToFirst places the cursor on the matching row so callers can read columns right
		// away. When no row has that id, the cursor is empty and moveToFirst leaves it
		// unpositioned.
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Rewrites the five text fields, the photo count and path, and stamps created with the current
	 * time.
	 */
	public boolean updateDiary(long rowId, String title, String date, String weight, String blood, String heart, int count, String path) {
		// The count and path columns are written here, although getDiary does not read them back.
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		values.put(KEY_DATE, date);
		values.put(KEY_WEIGHT, weight);
		values.put(KEY_BLOOD, blood);
		values.put(KEY_BABYHEART, heart);
		values.put(KEY_IMG_COUNT, count);
		values.put(KEY_IMG_PATH, path);
		Calendar cal = Calendar.getInstance();
		String created = String.format("%1$04d/%2$02d/%3$02d  %4$02d:%5$02d",
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE));
		values.put(KEY_CREATED, created);
		String whereString = KEY_ROWID + "=" + rowId;
		// update returns the number of rows changed, so an id with no row gives 0 and false.
		int num = mSqliteDatabase.update(SqliteHelper.DATABASE_RECORDTABLE, values, whereString, null);
		Log.d(TAG, "updateDiary num=" + num);
		return num > 0;
	}
}
