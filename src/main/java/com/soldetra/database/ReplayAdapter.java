/*
 * Wraps the request table from SqliteHelper. createDiary inserts a row, getAllNotes,
 * getAllQuestion and getDiary read rows back, and updateReplay and updateDiary change them. open
 * must run before any other method, since they all use mSqliteDatabase, which starts null and is
 * only set there. updateReplay finds rows by code, while getDiary, deleteDiary and updateDiary
 * find them by _id.
 */
package com.soldetra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class ReplayAdapter {
	private static final String TAG = "RecordDbAdapter";
	
	private Context mContext = null;
	private SqliteHelper mSqliteHelper = null;
	private SQLiteDatabase mSqliteDatabase = null;
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USER = "user";
	public static final String KEY_CODE = "code";
	public static final String KEY_TIME = "time";
	public static final String KEY_REQUEST = "request";
	public static final String KEY_COUNT = "count";
	public static final String KEY_PATH = "path";
	public static final String KEY_STATUS = "status";
	public static final String KEY_DESCRIBE = "describe";
	public static final String KEY_REPLAY = "reply";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DECTOR = "dector";
	
	public ReplayAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * type 1 requests a writable handle and other values a readable one. A SQLiteException falls
	 * back to getReadableDatabase. A new SqliteHelper is built on every call.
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
	
	/**
	 * user, code, time, request, count and status must be non-null, because the request schema
	 * marks them not null; otherwise insert returns -1. path, describe, type, doctor and reply may
	 * be null.
	 */
	public long createDiary(String user, String code, String time, String request, String count, String path,
			String status, String describe, String type, String doctor, String reply){
		ContentValues content = new ContentValues();
		content.put(KEY_USER, user);
		content.put(KEY_CODE, code);
		content.put(KEY_TIME, time);
		content.put(KEY_REQUEST, request);
		content.put(KEY_COUNT, count);
		content.put(KEY_PATH, path);
		content.put(KEY_STATUS, status);
		content.put(KEY_DESCRIBE, describe);
		content.put(KEY_TYPE, type);
		content.put(KEY_DECTOR, doctor);
		content.put(KEY_REPLAY, reply);
		
		Log.d(TAG, user + " " + code + " "  + request + " " + status
				+ " " + describe);
		return mSqliteDatabase.insert(SqliteHelper.DATABASE_REQUEST, null, content);
	}
	
	public boolean deleteDiary(long rowId){
		// The id is concatenated into the where clause. _id is the primary key, so at most one row
		// is removed and the result is true only if it existed.
		String whereString = KEY_ROWID + "=" + rowId;
		return mSqliteDatabase.delete(SqliteHelper.DATABASE_REQUEST, whereString, null) > 0;
	}
	
	public Cursor getAllNotes(){
		String[] columns = new String[]{
				KEY_ROWID, KEY_USER, KEY_CODE, KEY_TIME, KEY_REQUEST, KEY_COUNT, KEY_PATH, KEY_STATUS, KEY_DESCRIBE, KEY_TYPE, KEY_DECTOR, KEY_REPLAY};
		// Returns every request row with all twelve columns, including type and dector, with no
		// filter or ordering.
		return mSqliteDatabase.query(SqliteHelper.DATABASE_REQUEST, columns, null, null, null, null, null);
	}
	
	public Cursor getAllQuestion(){
		// Unlike getAllNotes, type and dector are not requested here.
		String[] columns = new String[]{
				KEY_ROWID, KEY_USER, KEY_CODE, KEY_TIME, KEY_REQUEST, KEY_COUNT, KEY_PATH, KEY_STATUS, KEY_DESCRIBE, KEY_REPLAY};
		// status has text affinity, so SQLite compares the literal 2 as the text '2'. Only rows
		// stored with status "2" are returned.
		String whereString = KEY_STATUS + "=" + 2;
		return mSqliteDatabase.query(SqliteHelper.DATABASE_REQUEST, columns, whereString, null, null, null, null);
	}
	
	public Cursor getDiary(long rowId) throws SQLException {
		String[] columns = new String[] {
				KEY_ROWID, KEY_USER, KEY_CODE, KEY_TIME, KEY_REQUEST, KEY_COUNT, KEY_PATH, KEY_STATUS, KEY_DESCRIBE, KEY_REPLAY};
		String whereString = KEY_ROWID + "=" + rowId;
		Cursor cursor = mSqliteDatabase.query(true, SqliteHelper.DATABASE_REQUEST, columns, whereString,
				null, null, null, null, null);
		// Puts the cursor on the matching row. If no row has that id, the cursor is empty.
		if (cursor != null){
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public boolean updateReplay(String code, String status, String describe, String type, String doctor, String reply) {
		// The code is bound as a ? argument rather than concatenated. Every row sharing that code
		// is updated, so num can exceed 1.
		String whereStr = KEY_CODE + "=?";
		
		String[] ss = {"status","describe","dector","reply"};
		// Only status, describe, type, dector and reply change; user, time, request, count and
		// path keep their stored values.
		ContentValues content = new ContentValues();
		content.put(KEY_STATUS, status);
		content.put(KEY_DESCRIBE, describe);
		content.put(KEY_TYPE, type);
		content.put(KEY_DECTOR, doctor);
		content.put(KEY_REPLAY, reply);
		Log.d(TAG, "updateDiary status=" + status + 
				"dis" + describe + "reply =" + reply);
		int num = mSqliteDatabase.update(SqliteHelper.DATABASE_REQUEST, content, whereStr,
				new String[] { String.valueOf(code) });
		Log.d(TAG, "updateDiary num=" + num);
		// True when at least one row carried the given code.
		return num > 0;
	}
	
	public boolean updateDiary(long rowId, String user, String code, String time, String request, int count, String path,
			boolean status, String describe, String reply) {
		// Rewrites every column except type and dector for the row with rowId.
		ContentValues values = new ContentValues();
		values.put(KEY_USER, user);
		values.put(KEY_CODE, code);
		values.put(KEY_TIME, time);
		values.put(KEY_REQUEST, request);
		values.put(KEY_COUNT, count);
		values.put(KEY_PATH, path);
		values.put(KEY_STATUS, status);
		values.put(KEY_DESCRIBE, describe);
		values.put(KEY_REPLAY, reply);
		String whereString = KEY_ROWID + "=" + rowId;
		int num = mSqliteDatabase.update(SqliteHelper.DATABASE_REQUEST, values, whereString, null);
		Log.d(TAG, "updateDiary num=" + num);
		// True only if a row with rowId exists, since _id matches at most one row.
		return num > 0;
	}
}
