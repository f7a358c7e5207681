package com.soldetra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Calendar;

/**
 * Wraps the "diary" table of the SqliteHelper database. Call open before any other method and
 * close when done.
 */
public class DiaryDbAdapter {
	private static final String TAG = "DiaryDbAdapter";
	
	private Context mContext = null;
	private SqliteHelper mSqliteHelper = null;
	private SQLiteDatabase mSqliteDatabase = null;
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_CREATED = "created";
	
	public DiaryDbAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * A type of 1 asks for a writable database and any other value for a readable one.
	 */
	public void open(int type){
		Log.d(TAG, "open SqliteHelper ");
		mSqliteHelper = new SqliteHelper(mContext);
		try {
			if(type == 1){
				mSqliteDatabase = mSqliteHelper.getWritableDatabase();
			}else{
				mSqliteDatabase = mSqliteHelper.getReadableDatabase();
			}
		} catch (SQLiteException e) {
			mSqliteDatabase = mSqliteHelper.getReadableDatabase();
		}
	}
	
	public void close(){
		 mSqliteDatabase.close();
	}
	
	private String created(){
		Calendar cal = Calendar.getInstance();
		return String.format("%1$04d/%2$02d/%3$02d  %4$02d:%5$02d",
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE));
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long createDiary(String title, String body){
		ContentValues content = new ContentValues();
		content.put(KEY_TITLE, title);
		content.put(KEY_BODY, body);
		content.put(KEY_CREATED, created());
		return mSqliteDatabase.insert(SqliteHelper.DATABASE_TABLE, null, content);
	}
	
	public boolean deleteDiary(long rowId){
		return mSqliteDatabase.delete(SqliteHelper.DATABASE_TABLE, KEY_ROWID + "=?",
				new String[]{String.valueOf(rowId)}) > 0;
	}
	
	public Cursor getAllNotes(){
		String[] columns = new String[]{KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_CREATED};
		return mSqliteDatabase.query(SqliteHelper.DATABASE_TABLE, columns, null, null, null, null, null);
	}
	
	/**
	 * Rewrites title and body and stamps created with the current time.
	 */
	public boolean updateDiary(long rowId, String title, String body){
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		values.put(KEY_BODY, body);
		values.put(KEY_CREATED, created());
		int num = mSqliteDatabase.update(SqliteHelper.DATABASE_TABLE, values, KEY_ROWID + "=?",
				new String[]{String.valueOf(rowId)});
		Log.d(TAG, "updateDiary num=" + num);
		return num > 0;
	}
}
