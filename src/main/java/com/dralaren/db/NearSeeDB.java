/*
 * Keeps a list of shops in the near_see table of the shared MapShopUser database and reads it back
 * in pages of 50, newest first. Each method opens a connection through its own MySqliteHelper,
 * runs one statement and closes the connection. Deletion addresses shops by their shopId string.
 * Paging and ordering use the autoincrement id.
 */
package com.dralaren.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我附近的店铺信息数据库
 */
public class NearSeeDB {
	private static final String TAG = "NearSeeDB";

	//数据库操作对象
	private MySqliteHelper sqlite;
	
	/**
	 * Every statement here uses this name, so it must match the near_see table created in
	 * MySqliteHelper.onCreate.
	 */
	private String TABLE_NAME = "near_see" ; 

	public NearSeeDB(Context context) {
		sqlite = new MySqliteHelper(context, "MapShopUser", null, 1);
	}

	/***
	 * 保存店铺的信息
	 * @param shopName
	 * @param shopType
	 * @param shopAddress
	 * @param shopImage
	 * @param shopTel
	 * @param shopId
	 */
	public long insert(String shopName,String shopType,String shopAddress,String shopImage,String shopTel,String shopId) {
		// There is no uniqueness check: saving one shopId twice leaves two rows, and
		// delete(shopId) then removes both. Returns the row id or -1 on failure.
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("shopName", shopName);
		values.put("shopType", shopType);
		values.put("shopAddress", shopAddress);
		values.put("shopImage", shopImage);
		values.put("shopTel", shopTel);
		values.put("shopId", shopId);
		long id = db.insert(TABLE_NAME, "shopId",values);
		db.close();
		return id;
	}

	/**
	 *  删除店铺信息
	 * @param shopId
	 */
	public int delete(String shopId) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		// 删除语句
		String whereClause = "shopId=?";
		String[] whereArgs = { shopId + "" };
		int deleteCount = db.delete(TABLE_NAME, whereClause, whereArgs);
		db.close();
		return deleteCount;
	}
	
	/**
	 * Runs the same delete as delete, removing every row with this shopId, not only the first.
	 */
	public int deleteFirstData(String shopId) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		// 删除语句
		String whereClause = "shopId=?";
		String[] whereArgs = { shopId + "" };
		int deleteCount = db.delete(TABLE_NAME, whereClause, whereArgs);
		db.close();
		return deleteCount;
	}

	/**
	 * 删除所有记录
	 */
	public void deleteAll() {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		String sql = "delete from "+TABLE_NAME; 
		db.execSQL(sql);
		db.close();
	}

	/**
	 * 查询保存过的店铺信息，从 startCount 开始最多 50 条
	 * 
	 * @param startCount
	 */
	public ArrayList<HashMap<String, Object>> query(int startCount) {
		ArrayList<HashMap<String, Object>> shopInfo = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = sqlite.getReadableDatabase();
		// The limit string "offset,count" skips startCount rows and returns at most 50. For
		// example, 0 gives the 50 newest, 50 gives rows 51 to 100, and an offset past the end
		// gives an empty list.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, " id desc", startCount+",50");
		// 集合中获取的是指针默认在第一条数据的上一条中。必须移动指针
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("shopId", cursor.getString(cursor.getColumnIndex("shopId")));
			map.put("shopName", cursor.getString(cursor.getColumnIndex("shopName")));
			// shopType is returned under the key shopScore, so readers of this list must use that
			// key.
			map.put("shopScore", cursor.getString(cursor.getColumnIndex("shopType")));
			map.put("shopAddress", cursor.getString(cursor.getColumnIndex("shopAddress")));
			map.put("shopTel", cursor.getString(cursor.getColumnIndex("shopTel")));
			map.put("shopImage", cursor.getString(cursor.getColumnIndex("shopImage")));
			shopInfo.add(map);
		}
		cursor.close();
		db.close();
		return shopInfo;
	}
	
	public int queryCount() {
		int count = 0;
		SQLiteDatabase db = sqlite.getReadableDatabase();
		// Counts by loading every row; the ordering has no effect on the result.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, " id desc");
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		db.close();
		return count;
	}

	public void update(int id) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("title", "a");
		contentValues.put("content", "b");
		String where = "id=?";
		String[] whereValue = { id + "" };
		db.update(TABLE_NAME, contentValues, where, whereValue);
		db.close();
	}
}
