/*
 * Keeps a line-based socket connection to the chat server open for the logged-in user, and turns
 * each incoming line into stored chat records and a broadcast. onStartCommand opens the socket on
 * a worker thread, sends the user name, records the connection state and then calls recive in a
 * loop while isRunning holds. recive reads one line through the shared reader, passes it to
 * addChatMsgToSqlite for parsing and storage, and rebroadcasts the raw text. onDestroy and recive
 * share isRunning and the socket, so either side can end the loop.
 */
package com.dralaren.mapshopuser;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dralaren.audio.Player;
import com.dralaren.db.ChatDB;
import com.dralaren.util.Base64Util;
import com.dralaren.util.JsonParse;
import com.dralaren.util.SocketStatusUtil;
import com.dralaren.util.UserMsgUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;

public class MyService extends Service{
	private static final String TAG = "MyService";
	/**
	 * Opened on the worker thread and also handed to MyApplication; it is closed either by
	 * onDestroy or by the thread's finally block.
	 */
	private Socket socket;	//socket
	private BufferedReader br;	//读取socket的信息，整个连接只用一个，否则已缓冲的信息会丢失
	private Player player;		//音频
	private SocketStatusUtil settings;	//socket全局状态
	/**
	 * Volatile because onDestroy clears it on the main thread while the worker thread reads it in
	 * its loop condition.
	 */
	private volatile boolean isRunning = true;	//线程状态
	
	private MyApplication myApplication;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag before the socket is closed means the IOException that the blocked
		// readLine then throws is taken as a shutdown, so recive does not call stopSelf a second
		// time.
		isRunning = false;
		player.stop();
		settings.setConnState(-1);
		// 退出应用时关闭socket连接
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "销毁后台服务成功");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG,"创建后台服务成功");
		player = new Player(getApplicationContext());
		myApplication = (MyApplication) getApplicationContext();
		//保持socket状态连接
		settings = new SocketStatusUtil(getApplicationContext());
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					socket = new  Socket(getString(R.string.chat_server_host), 8088);
					myApplication.setSocket(socket);
					PrintWriter pw = new PrintWriter(socket.getOutputStream());
					// The user name is the first line sent, and it is flushed at once, before the
					// read loop begins.
					pw.println(new UserMsgUtil(getApplicationContext()).getUserName());
					pw.flush();
					// State 1 means connected and -1 means failed or closed; the same finish
					// action carries connstate 1 here and finish=false on failure.
					settings.setConnState(1);
					//已成功登陆聊天服务器
					Intent isLoginChatSer = new Intent("com.dralaren.broadcast.finish");
					isLoginChatSer.putExtra("connstate", 1);
					sendBroadcast(isLoginChatSer);
					
					Log.i(TAG,new UserMsgUtil(getApplicationContext()).getUserName()+"登录聊天服务器成功");
					
					// 接收过程中连接断开时由recive()置为连接失败并结束循环
					try {
						while(isRunning){ //循环
							recive();
							// readLine already blocks until a line arrives, so this pause only
							// spaces out the passes after each message.
							Thread.sleep(500);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					Log.e(TAG, "连接聊天服务器异常");
					settings.setConnState(-1);
					Intent finishBroad = new Intent("com.dralaren.broadcast.finish");
					finishBroad.putExtra("finish", "false");
					sendBroadcast(finishBroad);
					stopSelf();	//停止服务销毁
					e.printStackTrace();
				}finally{//执行最后一步       /***释放资源代码****/
                    // Runs on success and on failure, so the socket is closed when the loop ends
                    // even if onDestroy never ran.
                    if(socket != null){
                        try {
                        	socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            System.out.println("关闭异常！！！");
                        }
                    }
                }
			}
		}).start();
		
		return START_NOT_STICKY;
	}
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	//接收信息
	public void recive(){
				try {
					Log.i(TAG, "监听服务器返回信息中...");
					if (socket!=null && socket.isConnected() && !socket.isClosed()) {
						if (br == null) {
							br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						}
						String ServerMsg="";
						ServerMsg = br.readLine();
						Log.i(TAG, "获取聊天服务器信息:"+ServerMsg);
						if (ServerMsg == null) {	//服务器已关闭连接
							throw new IOException("聊天服务器已关闭连接");
						}
						
						if (ServerMsg!=null && !ServerMsg.equals("")) {
							addChatMsgToSqlite(ServerMsg);//Json解析聊天信息
							Intent intentBroadcast = new Intent("com.dralaren.broadcast");
							intentBroadcast.putExtra("serverMsg", ServerMsg);
							sendBroadcast(intentBroadcast);	//发送广播
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "与聊天服务器的连接已断开");
					if (isRunning) {	//onDestroy关闭连接时状态已设置
						isRunning = false;
						settings.setConnState(-1);
						stopSelf();	//与连接失败时一样停止服务
					}
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(TAG, "获取聊天服务器信息出错");
					e.printStackTrace();
				}
	}

	
	/**
	 * json解析服务器返回数据
	 * @param backChatMsg
	 */
	private void addChatMsgToSqlite(String backChatMsg) {
		// The sound plays for every parsed message before its level is checked, so comment
		// messages trigger it too.
		player.play();
		// Both stay the string "null" unless the message carries a non-empty image or recordStr;
		// image is checked first, so at most one of the two is decoded.
		String image = "null";
		String record = "null";
		
		JsonParse jsonParse =  new JsonParse();
		// With the operator precedence used below, a record is stored when the level is message or
		// notify; any other level, comment included, only plays the sound.
		HashMap<String, Object> chatMsg = jsonParse.parseChatBackMsg(backChatMsg);
		// 评论信息不存储，只存储聊天和通知信息
		if (!chatMsg.get("level").toString().equals("comment")
				&& chatMsg.get("level").toString().equals("message")|chatMsg.get("level").toString().equals("notify")) {
			// 存储聊天信息
			if (!chatMsg.get("image").toString().equals("null") && !chatMsg.get("image").toString().equals("")) {
				//图片传输
				image = Base64Util.decodeFile(chatMsg.get("image").toString());
			} else if (!chatMsg.get("recordStr").toString().equals("null") && !chatMsg.get("recordStr").toString().equals("")) {
				//语音传输
				record = Base64Util.decodeAudioFile(chatMsg.get("recordStr").toString());
			}
			
			//ChatDB插入收到的信息
			ChatDB chatDB = new ChatDB(getApplicationContext());
			chatDB.insert(chatMsg.get("fromUser").toString(), chatMsg.get("toUser").toString(), chatMsg.get("content").toString(),image,
						  chatMsg.get("shopIton").toString(),
						  new UserMsgUtil(getApplicationContext()).getUserImage(), "null", record,chatMsg.get("level").toString(), "0", "0",chatMsg.get("sendDateStr").toString());
			
			//最近联系人更新
			if (chatMsg.get("level").toString().equals("message")) {
				//查询表是否有联系人，如果没有直接插入一条记录，如果有循环联系人
				if (chatDB.queryIsNullTable_ChatUser() <= 0) {
					Log.i(TAG, chatMsg.get("shopIton").toString());
					Log.i(TAG, chatMsg.get("otherName").toString());
					Log.i(TAG, new UserMsgUtil(getApplicationContext()).getUserName());
					chatDB.insert(chatMsg.get("fromUser").toString(), 1, chatMsg.get("shopIton").toString(), chatMsg.get("otherName").toString(), new UserMsgUtil(getApplicationContext()).getUserName());
					
				} else {// 判断是否存在发信息人的信息
					// Unread counts change only for level message: an empty contact table or an
					// unseen sender gets a new row with 1, while a known sender's count is read
					// and written back one higher, for example 2 unread becomes 3.
					if (chatDB.queryHaveFromeUser(chatMsg.get("fromUser").toString()) > 0) {
						int unReadCount = chatDB.queryFromUserUnReadCount(chatMsg.get("fromUser").toString());
						// 判断未读聊天记录是否为0
						if (unReadCount == 0) {
							unReadCount++;
						} else {
							unReadCount++;
						}
						Log.i(TAG, unReadCount+"条");
						chatDB.update(chatMsg.get("fromUser").toString(), unReadCount);
					}
					else
					{
						chatDB.insert(chatMsg.get("fromUser").toString(), 1, chatMsg.get("shopIton").toString(), chatMsg.get("otherName").toString(), new UserMsgUtil(getApplicationContext()).getUserName());
					}
				}
			}
		}
	}
}
