/*
 * Defines the four tables of the MapShopUser database that ChatDB, NearSeeDB and SearchKeyWordDB
 * read and write.
 */
package com.dralaren.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqliteHelper extends SQLiteOpenHelper {

	private static final String TAG = "MySqliteHelper";

	public MySqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 仅在创建的时候就调用
		db.execSQL("create table chat(id INTEGER PRIMARY KEY AUTOINCREMENT,fromeUser text,toUser text,content text,image text,userIton text,shopIton text,expression text,recordStr text,level text,isRead text,relation text,msgType text,sendDateStr text)");
		// SQLiteOpenHelper calls onCreate only when the database file does not exist yet, so
		// schema changes here never reach an existing file except through onUpgrade.
		db.execSQL("create table chatuser(id INTEGER PRIMARY KEY AUTOINCREMENT,toUser text,unReadMsgCount integer,shopIton text,otherName text,user text)");
		db.execSQL("create table near_see(id INTEGER PRIMARY KEY AUTOINCREMENT,shopName text,shopType text,shopAddress text,shopImage text,shopTel text,shopId text)");
		db.execSQL("create table search_keyword(id INTEGER PRIMARY KEY AUTOINCREMENT,name text,time text)");
	}

	/**
	 * Runs only when a caller passes a higher version than the stored one; the three DB classes
	 * all pass 1, and this body does nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
