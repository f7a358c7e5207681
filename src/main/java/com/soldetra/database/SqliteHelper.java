/*
 * Defines the notepad.db schema that both adapters open. onCreate builds the diary, record and
 * request tables the first time the file is opened. onUpgrade drops and rebuilds all three
 * whenever DATABASE_VERSION rises, so stored rows are lost on any version change.
 */
package com.soldetra.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SqliteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "notepad.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
	 * the data in all three tables.
	 */
	private static final int DATABASE_VERSION = 6;

	public static final String DATABASE_TABLE = "diary";
	public static final String DATABASE_RECORDTABLE = "record";
	public static final String DATABASE_REQUEST = "request";

	private static final String DATABASE_CREATE = "create table "
			+ DATABASE_TABLE
			+ "(_id integer primary key autoincrement, "
			+ "title text not null, body text not null, "
			+ "created text not null);";

	/**
	 * path is the only nullable column here; every other record column rejects null.
	 */
	private static final String DATABASE_CREATE_RECORD = "create table "
			+ DATABASE_RECORDTABLE + "(_id integer primary key autoincrement, "
			+ "title text not null, date text not null," + "weight text not null" +
			",blood text not null,heart text not null, " 
			+ "count integer not null," + "path text,"
			+ "created text not null);";
	
	/**
	 * In request, path, describe, type, dector and reply may be null; the remaining columns are
	 * not null.
	 */
	private static final String DATABASE_CREATE_REQUEST = "create table " + DATABASE_REQUEST +
			"(_id integer primary key autoincrement, user text not null, code text not null," +
					"time text not null,request text not null,count integer not null," +
					"path text, status text not null," +
					"describe text,type text,dector text, reply text);";

	public SqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("Database", "onCreate0");
		db.execSQL(DATABASE_CREATE);
		db.execSQL(DATABASE_CREATE_RECORD);
		db.execSQL(DATABASE_CREATE_REQUEST);
		Log.e("Database", "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersions, int newVersions) {
		// The old and new version numbers are ignored. The tables are dropped first because
		// onCreate's create table statements would fail on tables that already exist.
		db.execSQL("DROP TABLE IF EXISTS diary");
		db.execSQL("DROP TABLE IF EXISTS record");
		db.execSQL("DROP TABLE IF EXISTS request");
		onCreate(db);
	}

}
