/*
 * Stores chat messages in the chat table and per-contact summaries in the chatuser table of the
 * shared MapShopUser SQLite database. Each query method opens a connection through the helper,
 * runs one statement, copies any rows into HashMaps keyed for display, and closes the connection
 * before returning. No state is kept between calls apart from the helper. Messages are filed by
 * the other party: inserts write the caller's fromeUser into the toUser column, and the
 * chat-record queries filter on that column. queryFromUser combines the two tables by hand,
 * fetching each contact's last message.
 */
package com.dralaren.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatDB {

	private static final String TAG = "ChatDB";

	private MySqliteHelper sqlite;

	public ChatDB(Context context) {
		// The helper opens database file MapShopUser at version 1. NearSeeDB and SearchKeyWordDB
		// open the same file through their own helpers, so all four tables live in one database.
		sqlite = new MySqliteHelper(context, "MapShopUser", null, 1);
	}

	/**
	 * Counts unread notices, meaning rows whose isRead is "0" and whose level is "notify". isRead
	 * is a text column, so the integer status written by updateNoteUnReadCount is stored as text:
	 * 0 becomes "0" and matches here. Returns 0 when no row matches.
	 */
	public int queryUnReadNote() {
		SQLiteDatabase db = sqlite.getReadableDatabase();
		String where = "isRead=? and level=?";
		String[] selectionArgs = { "0", "notify" };
		Cursor cursor = db.query("chat", null, where, selectionArgs, null, null, null);
		int unReadCount = cursor.getCount();
		cursor.close();
		db.close();
		return unReadCount;
	}

	/**
	 * Sets isRead on the chat row with this id; with status 1 the row stops counting in
	 * queryUnReadNote. An id that matches nothing changes nothing and raises no error.
	 */
	public void updateNoteUnReadCount(String noteId, int status) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("isRead", status);
		String where = "id=?";
		String[] whereValue = { noteId };
		db.update("chat", contentValues, where, whereValue);
		db.close();
	}

	/**
	 * Lists notices newest first (id desc). The toUser column becomes the title, and noteShowDel
	 * starts at "-1" on every row. noteRead is "0" only when isRead is exactly "0"; any other
	 * stored value reads as "1".
	 */
	public ArrayList<HashMap<String, Object>> queryUserNoteRecord() {
		ArrayList<HashMap<String, Object>> record = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = sqlite.getReadableDatabase();
		String where = "level=?";
		String[] selectionArgs = { "notify" };
		Cursor cursor = db.query("chat", null, where, selectionArgs, null, null, "id desc");
		while (cursor.moveToNext()) {
			HashMap<String, Object> one = new HashMap<String, Object>();
			one.put("noteId", cursor.getInt(cursor.getColumnIndex("id")));
			one.put("noteTitle", cursor.getString(cursor.getColumnIndex("toUser")));
			one.put("noteContent", cursor.getString(cursor.getColumnIndex("content")));
			one.put("noteImage", cursor.getString(cursor.getColumnIndex("image")));
			one.put("noteTime", cursor.getString(cursor.getColumnIndex("sendDateStr")));
			one.put("noteShowDel", "-1");
			if (cursor.getString(cursor.getColumnIndex("isRead")).equals("0")) {
				one.put("noteRead", "0");
			} else {
				one.put("noteRead", "1");
			}
			record.add(one);
		}
		cursor.close();
		db.close();
		return record;

	}

	/**
	 * Deletes by an id given as a string and returns the number of rows removed, 0 when the id is
	 * absent.
	 */
	public int deleteNote(String id) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		String whereClause = "id=?";
		String[] whereArgs = { id };
		int deleteCount = db.delete("chat", whereClause, whereArgs);
		db.close();
		return deleteCount;
	}

	/**
	 * Shorter insert that leaves userIton, shopIton, expression, recordStr and sendDateStr NULL;
	 * relation also receives fromeUser. Returns the new row id, or -1 if the insert fails.
	 */
	public long insert_stop(String fromeUser, String toUser, String content, String image, String level, String isRead, String msgType) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues values = new ContentValues();
		// fromeUser 与 toUser 互换存储，toUser 列保存对方用户
		values.put("fromeUser", toUser);
		values.put("toUser", fromeUser);
		values.put("content", content);
		values.put("image", image);
		values.put("level", level);
		values.put("isRead", isRead);
		values.put("relation", fromeUser);
		values.put("msgType", msgType);
		long id = db.insert("chat", "toUser", values);
		db.close();
		return id;
	}

	/**
	 * Full message insert. With fromeUser "A" and toUser "B", the row gets fromeUser "B", toUser
	 * "A" and relation "A", so queryUserChatRecord("A") finds it. The record argument goes into
	 * the recordStr column. Returns the row id or -1 on failure.
	 */
	public long insert(String fromeUser, String toUser, String content, String image, String userIton, String shopIton, String expression, String record, String level, String isRead, String msgType, String sendDateStr) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues values = new ContentValues();
		// fromeUser 与 toUser 互换存储，toUser 列保存对方用户
		values.put("fromeUser", toUser);
		values.put("toUser", fromeUser);
		values.put("content", content);
		values.put("image", image);
		values.put("userIton",userIton);
		values.put("shopIton",shopIton);
		values.put("expression",expression);
		values.put("recordStr",record);
		values.put("level", level);
		values.put("isRead", isRead);
		values.put("relation", fromeUser);
		values.put("msgType", msgType);
		values.put("sendDateStr", sendDateStr);
		long id = db.insert("chat", "toUser", values);
		db.close();
		return id;
	}

	/**
	 * Same delete as deleteNote but takes an int; id + "" turns 42 into the bind argument "42".
	 */
	public int delete(int id) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		// 删除语句
		String whereClause = "id=?";
		String[] whereArgs = { id + "" };
		int deleteCount = db.delete("chat", whereClause, whereArgs);
		db.close();
		return deleteCount;
	}

	/**
	 * 删除所有记录
	 */
	public void deleteAll() {
		// Empties only the chat table; chatuser rows, including their unReadMsgCount, stay.
		SQLiteDatabase db = sqlite.getWritableDatabase();
		String sql = "delete from chat";
		db.execSQL(sql);
		db.close();
	}

	/**
	 * 查询未读消息数
	 */
	public int queryUnReadMsg() {
		// Same count as queryUnReadNote but for level "message". Each unread row counts once, so
		// the result counts messages, not contacts.
		SQLiteDatabase db = sqlite.getReadableDatabase();

		String where = "isRead=? and level=?";
		String[] selectionArgs = { "0", "message" };
		Cursor cursor = db.query("chat", null, where, selectionArgs, null, null, null);
		int unReadCount = cursor.getCount();
		cursor.close();
		db.close();
		return unReadCount;
	}

	public ArrayList<HashMap<String, Object>> query() {
		ArrayList<HashMap<String, Object>> shopInfo = new ArrayList<HashMap<String, Object>>();

		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query("chat", null, null, null, null, null, null);

		// 集合中获取的是指针默认在第一条数据的上一条中。必须移动指针
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("shopId", cursor.getString(cursor.getColumnIndex("shopId")));
			map.put("shopName", cursor.getString(cursor.getColumnIndex("shopName")));
			map.put("shopType", cursor.getString(cursor.getColumnIndex("shopType")));
			map.put("shopAddress", cursor.getString(cursor.getColumnIndex("shopAddress")));
			map.put("shopTel", cursor.getString(cursor.getColumnIndex("shopTel")));
			map.put("shopImage", cursor.getString(cursor.getColumnIndex("shopImage")));
			shopInfo.add(map);
		}
		cursor.close();
		db.close();
		return shopInfo;
	}
	/**
	 * Like queryUserChatRecord but returns only content, image and msgType, in the order SQLite
	 * yields them, since no ORDER BY is given.
	 */
	public ArrayList<HashMap<String, Object>> queryUserChatRecord_stop(String user) {
		ArrayList<HashMap<String, Object>> record = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = sqlite.getReadableDatabase();
		String where = "toUser=?";
		String[] selectionArgs = { user };
		Cursor cursor = db.query("chat", null, where, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			HashMap<String, Object> one = new HashMap<String, Object>();
			one.put("content", cursor.getString(cursor.getColumnIndex("content")));
			one.put("image", cursor.getString(cursor.getColumnIndex("image")));
			if (cursor.getString(cursor.getColumnIndex("msgType")).equals("0")) {
				one.put("msgType", "0");
			} else {
				one.put("msgType", "1");
			}
			record.add(one);
		}
		cursor.close();
		db.close();
		return record;

	}

	/**
	 * Returns every message filed under this contact's toUser, in whatever order SQLite returns
	 * them. msgType is normalised to two values: "0" stays "0" and any other stored value becomes
	 * "1".
	 */
	public ArrayList<HashMap<String, Object>> queryUserChatRecord(String user) {
		ArrayList<HashMap<String, Object>> record = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = sqlite.getReadableDatabase();
		String where = "toUser=? ";
		String[] selectionArgs = { user };
		Cursor cursor = db.query("chat", null, where, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			HashMap<String, Object> one = new HashMap<String, Object>();
			one.put("content", cursor.getString(cursor.getColumnIndex("content")));
			one.put("image", cursor.getString(cursor.getColumnIndex("image")));
			one.put("userIton",cursor.getString(cursor.getColumnIndex("userIton")));
			one.put("shopIton", cursor.getString(cursor.getColumnIndex("shopIton")));
			one.put("expression", cursor.getString(cursor.getColumnIndex("expression")));
			one.put("recordStr", cursor.getString(cursor.getColumnIndex("recordStr")));
			if (cursor.getString(cursor.getColumnIndex("msgType")).equals("0")) {
				one.put("msgType", "0");
			} else {
				one.put("msgType", "1");
			}
			record.add(one);
		}
		cursor.close();
		db.close();
		return record;
	}
	
	/**
	 * 保存搜集到的消息人员的姓名,消息未读数和店铺图标,还有对该联系人的备注user用户名。
	 * toUser 用户   unReadMsgCount 未读消息   shopIton 对方的店铺图标   otherName 本地的备注名
	 * 
	 * @param userName
	 * @param unReadCount
	 * @param shopIton
	 * @param otherName
	 * @param user
	 */
	public long insert(String userName, int unReadCount, String shopIton, String otherName, String user) {
		// Nothing checks for an existing row, so calling this twice for one userName creates two
		// chatuser rows; queryHaveFromeUser counts them.
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("toUser", userName);
		values.put("unReadMsgCount", unReadCount);
		values.put("shopIton", shopIton);
		values.put("otherName", otherName);
		values.put("user", user);
		long id = db.insert("chatuser", "toUser", values);
		db.close();
		return id;
	}
	
	/**
	 * 查询是否有这个联系人。拿这个Toname 去搜寻。
	 * @param queryName
	 */
	public int queryHaveFromeUser(String queryName) {
		// Returns the number of chatuser rows whose toUser equals queryName. This is 0 for an
		// unknown contact, and can exceed 1 if insert ran twice for the same name.
		int count = 0;
		SQLiteDatabase db = sqlite.getReadableDatabase();
		String where = "toUser=?";
		String[] selectionArgs = { queryName };
		Cursor cursor = db.query("chatuser", null, where, selectionArgs, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
		}
		cursor.close();
		db.close();
		return count;
	}
	
	/**
	 * 查询聊天用户表的记录数，若为空返回0
	 */
	public int queryIsNullTable_ChatUser() {
		// Counts every chatuser row; the user column is not filtered.
		int count = 0;
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query("chatuser", null,null, null, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
		}
		cursor.close();
		db.close();
		return count;
	}
	
	/***
	 * 查询该用户最后一条聊天记录并且保存【0】内容 ，【1】时间
	 * @param user
	 */
	public String[] queryUserLastChatRecord(String user) {
		// Both slots stay null when the contact has no messages. With no ORDER BY, the loop
		// overwrites the array on each row, so it ends with the content and sendDateStr of the row
		// the cursor returns last.
		String[] lastRecord = new String[2];
		SQLiteDatabase db = sqlite.getReadableDatabase();
		String where = "toUser=? ";
		String[] selectionArgs = { user };
		Cursor cursor = db.query("chat", null, where, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			lastRecord[0] = cursor.getString(cursor.getColumnIndex("content"));
			lastRecord[1] = cursor.getString(cursor.getColumnIndex("sendDateStr"));
		}
		cursor.close();
		db.close();
		return lastRecord;
	}

	/**
	 * Builds one owner's contact list from the chatuser rows whose user column matches. For each
	 * contact it calls queryUserLastChatRecord with the contact's toUser to fill chatRecord and
	 * time. The contact appears under key fromUser. isShowCount is "1" when unReadMsgCount is
	 * above 0 (3 gives "1") and "-1" otherwise (0 gives "-1").
	 */
	public ArrayList<HashMap<String, Object>> queryFromUser(String user) {
		ArrayList<HashMap<String, Object>> userInfo = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = sqlite.getReadableDatabase();
		String where = "user=?";
		String[] selectionArgs = { user };
		Cursor cursor = db.query("chatuser", null, where, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String[] lastRecord = queryUserLastChatRecord(cursor.getString(cursor.getColumnIndex("toUser")));
		
			map.put("fromUser", cursor.getString(cursor.getColumnIndex("toUser")));
			map.put("unReadMsgCount", cursor.getInt(cursor.getColumnIndex("unReadMsgCount")));
			map.put("shopIton", cursor.getString(cursor.getColumnIndex("shopIton")));
			map.put("otherName", cursor.getString(cursor.getColumnIndex("otherName")));
			map.put("chatRecord", lastRecord[0]);
			map.put("time", lastRecord[1]);
			if (cursor.getInt(cursor.getColumnIndex("unReadMsgCount")) > 0) {
				map.put("isShowCount", "1");
			} else {
				map.put("isShowCount", "-1");
			}
			userInfo.add(map);
		}
		cursor.close();
		db.close();
		return userInfo;
	}
	
	/**
	 * 查询数据库中该用户名的未读消息条数
	 * @param userName
	 */
	public int queryFromUserUnReadCount(String userName) {
		// Reads unReadMsgCount for this contact; 0 when no row exists, and the last row's value
		// when duplicates exist.
		int unReadCount = 0;
		SQLiteDatabase db = sqlite.getReadableDatabase();
		String where = "toUser=?";
		String[] selectionArgs = { userName };
		Cursor cursor = db.query("chatuser", null, where, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			unReadCount = cursor.getInt(cursor.getColumnIndex("unReadMsgCount"));
		}
		cursor.close();
		db.close();
		return unReadCount;
	}
	
	/**
	 * Changes isRead in the chat table, not the chatuser counter: every message filed under this
	 * contact gets the given status. The stored count is changed separately by update(String,
	 * int).
	 */
	public void updateUserUnReadCount(String user, int status) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("isRead", status);
		String where = "toUser=?";
		String[] whereValue = { user };
		db.update("chat", contentValues, where, whereValue);
		db.close();
	}

	/***
	 * 更新未读消息数量
	 * @param user
	 * @param unReadCount
	 */
	public void update(String user, int unReadCount) {
		// Writes the count to every chatuser row with this toUser, so duplicate rows stay in step.
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("unReadMsgCount", unReadCount);
		String where = "toUser=?";
		String[] whereValue = { user };
		db.update("chatuser", contentValues, where, whereValue);
		db.close();
	}

	public void update(int id) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("title", "a");
		contentValues.put("content", "b");
		String where = "id=?";
		String[] whereValue = { id + "" };
		db.update("chat", contentValues, where, whereValue);
		db.close();
	}
}
