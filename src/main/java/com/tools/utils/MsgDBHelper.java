/*
 * Keeps scan records in one SQLite table in history.db at schema version 1, all calls sharing the
 * helper's single cached connection. query() opens a transaction that stays open until
 * setTransaction() marks it successful and ends it, so each query() needs a matching
 * setTransaction() once its cursor has been read.
 */
package com.tools.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The scan history table. query() gives the columns _id, time, msg, type in insert order inside a
 * transaction that setTransaction() ends.
 */
public class MsgDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "history.db";
	private static final String TABLE = "msg";

	/**
	 * The connection query() began its transaction on; setTransaction() uses it, so it must not
	 * run before a query().
	 */
	private SQLiteDatabase mReadDb;

	public MsgDBHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, msg TEXT, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query() {
		mReadDb = getWritableDatabase();
		mReadDb.beginTransaction();
		return mReadDb.query(TABLE, new String[] { "_id", "time", "msg", "type" }, null, null, null, null, "_id");
	}

	public void setTransaction() {
		mReadDb.setTransactionSuccessful();
		mReadDb.endTransaction();
	}

	public long insert(ContentValues values) {
		return getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * Removes every row carrying this exact time value, so records sharing a time go together;
	 * returns the number of rows removed.
	 */
	public int del(long time) {
		return getWritableDatabase().delete(TABLE, "time=?", new String[] { String.valueOf(time) });
	}
}
