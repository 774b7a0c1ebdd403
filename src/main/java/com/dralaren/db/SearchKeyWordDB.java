/*
 * Records search keywords with a time in the search_keyword table of the shared MapShopUser
 * database and lists them newest first. Deleting rows with the same name before insertHistory
 * keeps one entry per keyword. queryHistory appends a trailing clear-all entry whenever the
 * history is not empty.
 */
package com.dralaren.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜索历史记录
 */
public class SearchKeyWordDB {

	private static final String TAG = "SearchKeyWordDB";
	
	private MySqliteHelper sqlite;

	public SearchKeyWordDB(Context context) {
		sqlite = new MySqliteHelper(context, "MapShopUser", null, 1);
	}

	/***
	 * 添加到搜索历史
	 * @param name
	 * @param time
	 */
	public long insertHistory(String name,String time) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("time", time);
		// A null nullColumnHack is enough here, because values always holds the name and time
		// keys.
		long id = db.insert("search_keyword",null,values);
		db.close();
		return id;
	}
	
	/**
	 * Removes every row whose name matches and returns how many. Calling it before insertHistory
	 * moves a repeated keyword to the top of queryHistory.
	 */
	public int delHistoryRepeat(String name) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		// 删除语句
		String whereClause = "name=?";
		String[] whereArgs = { name+"" };
		int deleteCount = db.delete("search_keyword", whereClause, whereArgs);
		db.close();
		return deleteCount;
	}
	
	/**
	 * 删除搜索历史中的一条记录
	 * @param id
	 */
	public int delHistory(String id) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		// 删除语句
		String whereClause = "id=?";
		String[] whereArgs = { id+"" };
		int deleteCount = db.delete("search_keyword", whereClause, whereArgs);
		db.close();
		return deleteCount;
	}
	
	/**
	 * 删除所有历史记录
	 */
	public void deleteAll() {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		String sql = "delete from search_keyword"; 
		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * 查询搜索历史记录条数
	 */
	public int queryCount() {
		int count = 0;
		SQLiteDatabase db = sqlite.getReadableDatabase();
		// Counts by loading all rows; the ordering does not change the count.
		Cursor cursor = db.query("search_keyword", null, null, null, null, null, " id desc");
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		db.close();
		return count;
	}
	
	public ArrayList<HashMap<String, Object>> queryHistory() {
		ArrayList<HashMap<String, Object>> keyword = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query("search_keyword", null, null, null, null, null, " id desc");
		int size = cursor.getCount();

		// 集合中获取的是指针默认在第一条数据的上一条中。必须移动指针
		if (size > 0) {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cursor.getInt(cursor.getColumnIndex("id")));
				map.put("name", cursor.getString(cursor.getColumnIndex("name")));
				map.put("type", "data");
				keyword.add(map);
			}
			
			// 添加底部清除历史记录
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Data rows carry an Integer id while this footer carries the String "delId", so
			// readers should check type before casting id.
			map.put("id", "delId");
			map.put("name", "清除历史记录");
			map.put("type", "delHistory");
			keyword.add(map);
		}
		cursor.close();
		db.close();
		return keyword;
	}

}
