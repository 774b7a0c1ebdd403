/*
 * Runs a one-to-one chat screen with the partner named by the "user" intent extra. It sends text,
 * compressed images and voice recordings over the application's shared socket, writing one JSON
 * line per message. A send that flushes without error posts a handler message (arg1 3, 4 or 5),
 * which writes a local copy to ChatDB, clears the input box and reloads the list. Incoming server
 * messages arrive through getMessage and are posted as arg1 1. The list is only ever replaced by a
 * fresh ChatDB query, never appended to, and ChatAdapter draws every row from the shared chatData
 * field; one PlayerSD plays recordings one at a time.
 */
package com.dralaren.mapshopuser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralaren.audio.MyRecord;
import com.dralaren.audio.PlayerSD;
import com.dralaren.customview.ResizeLayout;
import com.dralaren.db.ChatDB;
import com.dralaren.myinterface.PlayerCompletionListener;
import com.dralaren.util.Base64Util;
import com.dralaren.util.CompressImages;
import com.dralaren.util.FileUtil;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.TimeUtil;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends MyActivity {
	private static final String TAG="ChatActivity";
	private ResizeLayout layout; //用于判断键盘显示状态。如果下俩显示，则滚动Listview最底部。
	private LinearLayout etSendMsgWrap;		//发送消息的父布局
	private ImageView ivBtnBack;	//返回
	/**
	 * ivMic is visible only while the hold-to-talk area is pressed. ivBtnSound and
	 * ivBtnSoundRelease swap visibility to switch between text input and voice input.
	 */
	private ImageView ivMic,ivBtnSound,ivBtnSoundRelease,ivBtnChatMsgDetail;
	private EditText etSendContent;	//发送消息的内容
	private LinearLayout sendSoundWrap;		//按住说话layout
	/**
	 * Replaced as a whole by ChatDB queries in onStart and updateChatList, never edited in place.
	 * The adapter reads this field on every call, so a new list shows up only after
	 * notifyDataSetChanged. Each map is keyed by names such as msgType, content, image, recordStr
	 * and userIton.
	 */
	private ArrayList<HashMap<String,Object>> chatData;	//聊天内容的集合
	private ListView lvChat;	//聊天内容的显示框
	private Button btnSend;		//发送按钮
	private ChatAdapter chatAdapter;
	/**
	 * Connection owned by MyApplication; sendMsg asks for it again whenever it is null, closed or
	 * not connected.
	 */
	private Socket socket;
	private ImageView ivFunction;//发送图片按钮
	private PopupWindow popupWindowCamera;
	private TextView tvCancel,tvTakeAPicture,tvTakeDcim;
	private MyRecord myRecord;
	private TextView tvOnlineStatus;
	private boolean isRecord=false;
	/**
	 * Natural width in pixels of a voice bubble, measured once on the first layout; 0 means it has
	 * not been measured yet.
	 */
	private int soundWidth=0;
	private PlayerSD player;
	/**
	 * True when a new playback may start; it is cleared when a playback begins.
	 */
	private boolean isplay=true;
	
	private PopupWindow popupWindowDistinct;
	private TextView tvDistinctCancel,tvDistinctHeight,tvDistinctMiddle;
	private boolean choosePic=false;
	
	private String strUploadImageName;		//上传图片名称
	/**
	 * Holds the file to send next: the chosen compressed image before sendMsg(1), or the new
	 * recording before sendMsg(2). Handler cases 4 and 5 read it again after the send has
	 * succeeded.
	 */
	private String strUploadPicPath;		//上传图片SD卡路径
	/**
	 * strSmall and strBig hold the two compressed versions made by compressFile; the size popup
	 * picks one of them.
	 */
	private String strSmall="";
	private String strBig="";
	
	/**
	 * The last raw JSON passed to getMessage; the handler parses the copy carried in the Message
	 * instead.
	 */
	private String serverMsg;								//服务器反馈的消息
	private AsyncHttpClient asyncHttpClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initParam finds the views, setListener attaches to them, and goWork
		// creates chatData, the adapter, the popups and the player that those listeners use once
		// they fire.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		initParam();
		setListener();
		goWork();
	}
	
	/**
	 * 初始化参数
	 */
	private void initParam(){
		TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
		// An empty otherName gives a generic merchant title; otherwise the name goes into the
		// title, e.g. 小王 gives 与小王对话.
		if(getIntent().getStringExtra("otherName").equals("")){
			tvTitle.setText("与商家对话");
		}else{
			tvTitle.setText("与"+getIntent().getStringExtra("otherName")+"对话");
		}
		
		MyApplication myApplication=(MyApplication)getApplicationContext();
		socket=myApplication.getSocket();
		ivBtnBack=(ImageView)findViewById(R.id.ivBtnBack);
		etSendContent=(EditText)findViewById(R.id.etSendMsg);
		lvChat=(ListView)findViewById(R.id.lvChat);
		btnSend=(Button)findViewById(R.id.bSend);
		ivFunction=(ImageView)findViewById(R.id.ivFunction);
		ivBtnChatMsgDetail=(ImageView)findViewById(R.id.ivBtnFinish);
		ivBtnSoundRelease=(ImageView)findViewById(R.id.ivBtnSoundRelease);
		ivMic=(ImageView)findViewById(R.id.ivMic);
		sendSoundWrap=(LinearLayout)findViewById(R.id.sendSoundWrap);
		etSendMsgWrap=(LinearLayout)findViewById(R.id.etSendMsgWrap);
		ivBtnSound=(ImageView)findViewById(R.id.ivBtnSound);
		layout=(ResizeLayout)findViewById(R.id.chatActivityLayout);
		tvOnlineStatus=(TextView)findViewById(R.id.tvOnlineStatus);
	}
	
	private void setListener(){
		layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, final int h, int oldw, int oldh) {
				// A smaller new height means the layout shrank, as when the keyboard opens. The
				// list first jumps to the middle, then after 400 ms to the end, so the latest
				// messages are visible once the resize has settled.
				if(h < oldh){
					lvChat.setSelection(chatData.size()/2);
                    lvChat.postDelayed(new Runnable(){
						@Override
						public void run() {
							lvChat.setSelection(chatData.size());
						}          	
                    }, 400);
				}
			}
		});
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only a completely empty box is rejected; text made of spaces is still sent. The
				// network check runs before any socket write.
				if(etSendContent.getText().toString().equals("")){
					showToast("请输入发送内容!");
				}else if(HttpRequest.isNetworkConnected(getApplicationContext())){
					sendMsg(0);
				}else{
					showToast(R.string.msg_no_conn);
				}
			}
		});
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		//打开底部选择框
		ivFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is closed first, then the camera/gallery popup is anchored to the
				// bottom centre of the root layout.
				InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(etSendContent.getWindowToken(), 0);
				popupWindowCamera.showAtLocation((View) findViewById(R.id.chatActivityLayout), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		
		/**
		 * 说话(1/2)
		 */
		ivBtnSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enters voice mode: the text row is replaced by the hold-to-talk area, and the
				// keyboard is hidden because the text box is gone.
				etSendMsgWrap.setVisibility(View.GONE);
				sendSoundWrap.setVisibility(View.VISIBLE);
				ivBtnSound.setVisibility(View.INVISIBLE);
				ivBtnSoundRelease.setVisibility(View.VISIBLE);
				InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(etSendContent.getWindowToken(), 0);
			}
		});
		
		/**
		 * 说话(2/2)
		 */
		ivBtnSoundRelease.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etSendMsgWrap.setVisibility(View.VISIBLE);
				sendSoundWrap.setVisibility(View.GONE);
				ivBtnSound.setVisibility(View.VISIBLE);
				ivBtnSoundRelease.setVisibility(View.INVISIBLE);
			}
		});
		
		
		sendSoundWrap.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes ACTION_DOWN, which is what lets this view receive the
				// matching ACTION_UP.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// Any playback is paused and isplay is reset so a recording does not run
					// alongside a playback. If creating or starting the recorder throws, myRecord
					// is set to null.
					player.pause();
					isplay=true;
					ivMic.setVisibility(View.VISIBLE);
					sendSoundWrap.setBackgroundResource(R.drawable.btn_record_press);
					try {
						myRecord=new MyRecord(FileUtil.SDPath+"/MapShopUser/TransferSound/");
						myRecord.startRecord();
						showToast("正在录音中...");
					} catch (Exception e) {
						myRecord=null;
						showToast("录音失败");
						e.printStackTrace();
					}
					break;
				// On release the recording is stopped and sent as a voice message. If the start
				// had failed, myRecord is null here, so stopRecord throws and this catch reports
				// it as a stop error; nothing is sent.
				case MotionEvent.ACTION_UP:
					ivMic.setVisibility(View.GONE);
					sendSoundWrap.setBackgroundResource(R.drawable.btn_record);
					try {
						myRecord.stopRecord();
						// The recording path is reused as the upload path; handler case 5 stores
						// this same path as the local recordStr.
						strUploadPicPath=myRecord.getRecordFilePath();
						sendMsg(2);
						showToast("发送中...");
					} catch (Exception e) {
						showToast("停止录音异常");
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				
				return true;
			}
		});
	}
	
	
	
	private void goWork(){
		// chatData must exist before the adapter is attached, because getCount reads its size.
		chatData=new ArrayList<HashMap<String,Object>>();
		chatAdapter=new ChatAdapter(getApplicationContext());
		lvChat.setAdapter(chatAdapter);
		
		// Both popups are built once here and only shown or dismissed later.
		openPopupwindowDistinct();
		openPopupWindowPicture();
		player=new PlayerSD();
		// The completion callback is the normal way isplay becomes true again after a playback.
		player.setCompletionListener(new PlayerCompletionListener() {
			@Override
			public void isCompletion() {
				isplay=true;
			}
		});
		
		asyncHttpClient=new AsyncHttpClient();
		// A 5000 ms timeout for the online-status request.
		asyncHttpClient.setTimeout(5000);
		
		if(HttpRequest.isNetworkConnected(getApplicationContext())){
			queryUserIsOnline();
		}else{
			showToast(R.string.msg_no_conn);
		}
	}
	
	
	
	@Override
	public void getMessage(String serverMsg) {
		// The posted message carries the JSON itself, so a second call before the handler runs
		// does not replace what gets parsed.
		this.serverMsg=serverMsg;
		// arg1 1 routes the message to the parsing branch. The handler was created on the main
		// thread, so its handleMessage runs there and may update views.
		Message msg=new Message();
		msg.arg1=1;
		msg.obj=serverMsg;
		handler.sendMessage(msg);
	}
	
	/**
	 * 发送消息
	 * @param msgType
	 */
	private void sendMsg(int msgType){
		// Its arg1 is set only by a case that wrote a line; for any other msgType it stays 0, and
		// the handler ignores it.
		Message msgClean=new Message();
		String userImage=new UserMsgUtil(getApplicationContext()).getUserImage();	//系统发送消息传入个人设置头像
		String strMsg=null;
		try {
			// If the application still has no socket, getOutputStream throws and the catch shows
			// the disconnect toast.
			if(socket==null||socket.isClosed()||!socket.isConnected()){
				MyApplication demoApplication=(MyApplication)getApplicationContext();
				socket=demoApplication.getSocket();
			}
			// A new PrintStream wraps the socket stream on every send, and println ends each JSON
			// message with the line separator. PrintStream never throws IOException from println
			// or flush; a failed write only sets checkError(), which is turned into an exception
			// after the flush so that the catch below reports it like the others.
			PrintStream printStream=new PrintStream(socket.getOutputStream());
			switch (msgType) {
			case 0:		//文本
				// Each text value passes through jsonText, so quotes, backslashes and control
				// characters are escaped inside the hand-built JSON. Fields that text messages do
				// not use are sent as empty strings.
				strMsg="{\"fromUser\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getServerUserName())+"\",\"toUser\":\""+jsonText(getIntent().getStringExtra("user"))+"\",\"content\":\""+jsonText(etSendContent.getText().toString())+"\",\"image\":\"\",\"imgName\":\"\",\"imgWidth\":\"\",\"imgHeight\":\"\",\"recordStr\":\"\",\"userIton\":\""+jsonText(userImage)+"\",\"shopIton\":\"\",\"expression\":\"\",\"level\":\"message\",\"sendDateStr\":\""+jsonText(TimeUtil.getDateTime())+"\",\"otherName\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserNickName())+"\"}";
				printStream.println(strMsg);
				msgClean.arg1=3;
				break;
			case 1:		//图片
				// inJustDecodeBounds reads only the image header, so the size is known without
				// loading the pixels; it is sent as the imgWidth and imgHeight strings.
				BitmapFactory.Options options=new BitmapFactory.Options();		
				options.inJustDecodeBounds = true;		
				BitmapFactory.decodeFile(strUploadPicPath, options);
				int imageWidth=options.outWidth;
				int imageHeight=options.outHeight;
				Log.i(TAG, "imageWidth:"+imageWidth+" imageHeight:"+imageHeight);
				
				// The whole image file is Base64-encoded into the image field, so the line grows
				// with the file; this is why the smaller compressed version gives a shorter
				// message.
				strMsg="{\"fromUser\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserName())+"\",\"toUser\":\""+jsonText(getIntent().getStringExtra("user"))+"\",\"content\":\""+jsonText(etSendContent.getText().toString())+"\",\"image\":\""+Base64Util.encodeFile(strUploadPicPath)+"\",\"imgName\":\"\",\"imgWidth\":\""+imageWidth+"\",\"imgHeight\":\""+imageHeight+"\",\"recordStr\":\"\",\"userIton\":\""+jsonText(userImage)+"\",\"shopIton\":\"\",\"expression\":\"\",\"level\":\"message\",\"sendDateStr\":\""+jsonText(TimeUtil.getDateTime())+"\",\"otherName\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserNickName())+"\"}";
				printStream.println(strMsg);
				msgClean.arg1=4;
				break;
			case 2:		//语音
				// The recording file is Base64-encoded into recordStr, and image stays empty.
				strMsg="{\"fromUser\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserName())+"\",\"toUser\":\""+jsonText(getIntent().getStringExtra("user"))+"\",\"content\":\""+jsonText(etSendContent.getText().toString())+"\",\"image\":\"\",\"imgName\":\"\",\"imgWidth\":\"\",\"imgHeight\":\"\",\"recordStr\":\""+Base64Util.encodeFile(strUploadPicPath)+"\",\"userIton\":\""+jsonText(userImage)+"\",\"shopIton\":\"\",\"expression\":\"\",\"level\":\"message\",\"sendDateStr\":\""+jsonText(TimeUtil.getDateTime())+"\",\"otherName\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserNickName())+"\"}";
				printStream.println(strMsg);
				msgClean.arg1=5;				//语音
				break;
			}
			printStream.flush();
			if(printStream.checkError()){
				throw new IOException("发送失败，连接已断开");
			}
			Log.i(TAG, new UserMsgUtil(getApplicationContext()).getServerUserName()+"发送："+strMsg);
			// The local copy is saved only after a successful flush. A failed send therefore
			// leaves the input text in place and adds nothing to ChatDB.
			handler.sendMessage(msgClean);
		} catch (Exception e) {
			Log.e(TAG, "发送聊天信息失败!");
			showToast("与服务器断开连接，请重新登录");
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, including on return from the camera or
		// gallery. The conversation is reloaded from ChatDB and the partner's records are marked
		// read each time.
		ChatDB chatDB=new ChatDB(getApplicationContext());
		chatData=chatDB.queryUserChatRecord(getIntent().getStringExtra("user"));
		chatAdapter.notifyDataSetChanged();
		lvChat.setSelection(chatData.size());
		
		//更新消息框状态标识
		chatDB.updateUserUnReadCount(getIntent().getStringExtra("user"), 1);
		chatDB.update(getIntent().getStringExtra("user"), 0);
	}
	
	/**
	 * Reloads the whole conversation instead of appending a row, so local copies and incoming
	 * messages appear in the order the database returns them.
	 */
	private void updateChatList(){
		ChatDB chatDB=new ChatDB(getApplicationContext());
		this.chatData=chatDB.queryUserChatRecord(getIntent().getStringExtra("user"));
		chatAdapter.notifyDataSetChanged();
		lvChat.smoothScrollToPosition(chatData.size());
	}
	
	/**
	 * arg1 1 is an incoming server message. Cases 3, 4 and 5 follow a successful text, image or
	 * voice send and store a local copy.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1:		//服务器返回信息
				JsonParse parse=new JsonParse();
				HashMap<String, Object> mapServer=parse.parseChatBackMsg((String)msg.obj);
				if(getIntent().getStringExtra("user").equals(mapServer.get("fromUser").toString())){	//如果发送消息的是当前目标，就不进行未读消息通知
					ChatDB chatDB=new ChatDB(getApplicationContext());
					chatDB.updateUserUnReadCount(mapServer.get("fromUser").toString(), 1);		//修改信息状态‐已读
					chatDB.update(mapServer.get("fromUser").toString(), 0);
				}
				// The list is reloaded for every incoming message, even one from a different
				// sender.
				updateChatList();
				break;
			case 3:
				// The local copy stores the partner as fromUser and this user as toUser. It reads
				// the text again from the input box, which is cleared only after this. Absent
				// fields use the string null, the marker that addChatMsgToSqlite and the adapter
				// check for.
				String localMsg="{\"fromUser\":\""+jsonText(getIntent().getStringExtra("user"))+"\",\"toUser\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getServerUserName())+"\",\"content\":\""+jsonText(etSendContent.getText().toString())+"\",\"image\":\"null\",\"recordStr\":\"null\",\"userIton\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserImage())+"\",\"shopIton\":\"null\",\"expression\":\"null\",\"imgName\":\"null\",\"level\":\"message\",\"sendDateStr\":\""+jsonText(TimeUtil.getDateTime())+"\",\"otherName\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserNickName())+"\"}";
				addChatMsgToSqlite(localMsg, 0);
				etSendContent.setText("");
				updateChatList();
				break;
			case 4:
				// The image file is encoded again from strUploadPicPath; addChatMsgToSqlite then
				// passes that Base64 text through Base64Util.decodeFile before storing it.
				String localMsgImage="{\"fromUser\":\""+jsonText(getIntent().getStringExtra("user"))+"\",\"toUser\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getServerUserName())+"\",\"content\":\"\",\"image\":\""+Base64Util.encodeFile(strUploadPicPath)+"\",\"recordStr\":\"null\",\"userIton\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserImage())+"\",\"shopIton\":\"null\",\"expression\":\"null\",\"imgName\":\"null\",\"level\":\"message\",\"sendDateStr\":\""+jsonText(TimeUtil.getDateTime())+"\",\"otherName\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserNickName())+"\"}";
				addChatMsgToSqlite(localMsgImage, 1);
				etSendContent.setText("");
				updateChatList();
				break;
			case 5:
				// Here recordStr holds the local recording path, not Base64, so the stored row
				// points at the file the adapter plays later.
				String localMsgSound="{\"fromUser\":\""+jsonText(getIntent().getStringExtra("user"))+"\",\"toUser\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserName())+"\",\"content\":\"\",\"image\":\"null\",\"recordStr\":\""+jsonText(strUploadPicPath)+"\",\"userIton\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserImage())+"\",\"shopIton\":\"null\",\"expression\":\"null\",\"imgName\":\"null\",\"level\":\"message\",\"sendDateStr\":\""+jsonText(TimeUtil.getDateTime())+"\",\"otherName\":\""+jsonText(new UserMsgUtil(getApplicationContext()).getUserNickName())+"\"}";
				addChatMsgToSqlite(localMsgSound, 2);
				etSendContent.setText("");
				updateChatList();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 将文本转义为JSON字符串内容（不含两侧引号）
	 */
	private static String jsonText(String value){
		// JSONObject.quote escapes the text and adds surrounding quotes, which the substring then
		// removes. For a"b the result is a\"b. A null value becomes the text null through
		// String.valueOf, the same marker the rest of the screen treats as empty.
		String quoted=JSONObject.quote(String.valueOf(value));
		return quoted.substring(1, quoted.length()-1);
	}
	
	private void addChatMsgToSqlite_stop(String backChatMsg){
		JsonParse parse=new JsonParse();
		HashMap<String, Object> map=parse.parseChatBackMsg(backChatMsg);
		String image="";
		if(!(map.get("image").toString().equals("null"))&&!(map.get("image").toString().equals(""))){
			image=Base64Util.decodeFile(map.get("image").toString());
		}
		
		ChatDB chatDB=new ChatDB(getApplicationContext());
		Log.i(TAG, "本地数据插入成功");
	}
	
	/**
	 * 将收发的消息插入本地数据库
	 * @param backChatMsg		JSON消息数据
	 * @param transferType		0.文字 1.图片 2.语音
	 */
	private void addChatMsgToSqlite(String backChatMsg,int transferType){
		// Parses the JSON back into a map, picks the image and record columns by transferType, and
		// inserts one ChatDB row. Both columns default to the string null. An image field that is
		// neither null nor empty goes through Base64Util.decodeFile, while a voice field is stored
		// as given.
		JsonParse parse=new JsonParse();
		HashMap<String, Object> map=parse.parseChatBackMsg(backChatMsg);
		String image="null";
		String record="null";

		switch (transferType) {
		case 0:	//文字
			image="null";
			record="null";
			break;
		case 1:	//图片
			if(!(map.get("image").toString().equals("null"))&&!(map.get("image").toString().equals(""))){
				image=Base64Util.decodeFile(map.get("image").toString());
			}
			record="null";
			break;
		case 2:	//语音
			if(!(map.get("recordStr").toString().equals("null"))&&!(map.get("recordStr").toString().equals(""))){
				record=map.get("recordStr").toString();
			}
			image="null";
			break;
		default:break;
		}
		
		ChatDB chatDB=new ChatDB(getApplicationContext());
		chatDB.insert(
				map.get("fromUser").toString(), 
				map.get("toUser").toString(), 
				map.get("content").toString(), 
				image, 
				"null", 
				"null", 
				"null", record,
				map.get("level").toString(),
				"1", "1", map.get("sendDateStr").toString());
		Log.i(TAG, "本地数据插入成功");
	}
	
	/**
	 * Reads chatData directly, so it shows whatever list the field holds when notifyDataSetChanged
	 * is called.
	 */
	private class ChatAdapter extends BaseAdapter{
		private LayoutInflater mInflater;	
		public ChatAdapter(Context context) {
	        this.mInflater = LayoutInflater.from(context);
	    }

		@Override
		public int getCount() {
			return chatData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		
		/**
		 * RIGHT (msgType 0) is inflated from listview_item_chat_left and shows the row's userIton;
		 * LEFT is inflated from listview_item_chat_right and shows this user's own image.
		 */
		private static final int LISTVIEW_ITEM_RIGHT = 0;
		private static final int LISTVIEW_ITEM_LEFT = 1;
		
		@Override
		public int getItemViewType(int position) {
			int itemType = LISTVIEW_ITEM_LEFT;
			// msgType 0 gives RIGHT; any other number, such as 1 or 2, gives LEFT. A value that is
			// not a number throws NumberFormatException.
			int intMsgType=Integer.parseInt(chatData.get(position).get("msgType").toString());
			switch (intMsgType) {
			case 0:
				itemType=LISTVIEW_ITEM_RIGHT;
				break;
			case 1:
				itemType=LISTVIEW_ITEM_LEFT;
				break;
			default:
				itemType=LISTVIEW_ITEM_LEFT;
				break;
			}
			return itemType;
		}
		
		/**
		 * ListView needs getItemViewType to return values from 0 to this count minus one, which
		 * the constants 0 and 1 satisfy; recycled views are then only handed to rows of the same
		 * type.
		 */
		@Override
		public int getViewTypeCount() {
			// 该适配器将通过资源文件中创建两种布局形式来进行兼容
			return 2;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder = null;
			// A new row is inflated for its type and its child views are cached in a ViewHolder
			// tag. A recycled row keeps whatever the last row set, so the branches below set the
			// visibility of every optional view each time.
			if (convertView == null) {
				switch (type) {
				case LISTVIEW_ITEM_RIGHT:
					convertView = mInflater.inflate(R.layout.listview_item_chat_left, null);
					break;
				case LISTVIEW_ITEM_LEFT:
					convertView=mInflater.inflate(R.layout.listview_item_chat_right, null);
					break;
				default:
					break;
				}
				holder=new ViewHolder();
				holder.tvContent=(TextView)convertView.findViewById(R.id.tvContent);
				holder.ivheaderPic=(ImageView)convertView.findViewById(R.id.ivheaderPic);
				holder.ivImage=(ImageView)convertView.findViewById(R.id.ivImage);
				holder.ivSound=(ImageView)convertView.findViewById(R.id.ivSound);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.tvContent.setText(chatData.get(position).get("content").toString());		//设置消息内容
			
			switch (type) {
			case LISTVIEW_ITEM_RIGHT:
				Log.i(TAG,"right");
				// The avatar URL is the image server base, then upload/, then the stored file
				// name.
				ImageLoader.getInstance().displayImage(getString(R.string.interface_url_image)+"upload/"+chatData.get(position).get("userIton").toString(), holder.ivheaderPic);
				break;
			case LISTVIEW_ITEM_LEFT:
				Log.i(TAG,"Left:"+new UserMsgUtil(getApplicationContext()).getUserImage());
				ImageLoader.getInstance().displayImage(getString(R.string.interface_url_image)+"upload/"+new UserMsgUtil(getApplicationContext()).getUserImage(), holder.ivheaderPic);
				break;
			default:
				break;
			}
			
			//设置头像监听事件
			holder.ivheaderPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("MyListViewBase", "你点击了按钮");
				}
			});
			
			// An empty string and the string null both mean no image; any other value is read as a
			// local file path.
			boolean imageIsNull=chatData.get(position).get("image").toString().equals("null");
			if(chatData.get(position).get("image").toString().equals("")|imageIsNull){		//无图片时隐藏图片展示控件
				holder.ivImage.setVisibility(View.GONE);
			}else{
				holder.ivImage.setAdjustViewBounds(true);
				BitmapFactory.Options opts=new BitmapFactory.Options();
				opts.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(chatData.get(position).get("image").toString(), opts);
				int srcWidth=opts.outWidth;		//原始图片宽度
				int srcHeight=opts.outHeight;	//原始图片高度
				
				// The preview width depends on the screen width in pixels and on whether the image
				// is wider than tall: up to 320 gives 100 or 80, up to 480 gives 150 or 100, and
				// anything wider gives 300 or 200. For example, a 720-pixel screen and an 800×600
				// image get 300. Equal minimum and maximum fix the width, and adjustViewBounds
				// keeps the aspect ratio.
				if(getMobileWidth()<=320){	//预览效果-LDPI
					if(srcWidth>srcHeight){		//横图适宜宽度
						holder.ivImage.setMaxWidth(100);
						holder.ivImage.setMinimumWidth(100);
					}else{
						holder.ivImage.setMaxWidth(80);
						holder.ivImage.setMinimumWidth(80);
					}
				}else if(getMobileWidth()>320&&getMobileWidth()<=480){ //预览效果-MDPI
					if(srcWidth>srcHeight){		//横图适宜宽度
						holder.ivImage.setMaxWidth(150);
						holder.ivImage.setMinimumWidth(150);
					}else{
						holder.ivImage.setMaxWidth(100);
						holder.ivImage.setMinimumWidth(100);
					}
				}else if(getMobileWidth()>480&&getMobileWidth()<=720){ //预览效果-HDPI
					if(srcWidth>srcHeight){
						holder.ivImage.setMaxWidth(300);
						holder.ivImage.setMinimumWidth(300);
					}else{
						holder.ivImage.setMaxWidth(200);
						holder.ivImage.setMinimumWidth(200);
					}
				}else{	//预览效果-XHDPI
					if(srcWidth>srcHeight){
						holder.ivImage.setMaxWidth(300);
						holder.ivImage.setMinimumWidth(300);
					}else{
						holder.ivImage.setMaxWidth(200);
						holder.ivImage.setMinimumWidth(200);
					}
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();		//显示图片
				// inSampleSize 4 decodes a quarter of the width and height, a sixteenth of the
				// pixels; e.g. a 1600×1200 image becomes 400×300.
				options.inSampleSize = 4;
				holder.ivImage.setImageBitmap(BitmapFactory.decodeFile(chatData.get(position).get("image").toString(), options));
				holder.ivImage.setVisibility(View.VISIBLE);
				
				// The tap opens GestureScaleImageActivity and passes it the local path as
				// imageURL.
				holder.ivImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(getApplicationContext(), GestureScaleImageActivity.class);
						intent.putExtra("imageURL", chatData.get(position).get("image").toString());
						startActivity(intent);
					}
				});
			}

			// A final copy so the layout listener below can reach this row's views.
			final ViewHolder holder1=holder;
			boolean recordIsNull=chatData.get(position).get("recordStr").toString().equals("null");
			if(chatData.get(position).get("recordStr").toString().equals("")|recordIsNull){		//无录音时隐藏录音展示控件
				holder.ivSound.setVisibility(View.GONE);
			}else{
				ViewTreeObserver viewTreeObserver=holder.ivSound.getViewTreeObserver();
				// The listener removes itself after its first layout. The first layout that finds
				// soundWidth still 0 stores the measured width and refreshes the whole list, so
				// every voice bubble is then widened from that base.
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						holder1.ivSound.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						if(soundWidth==0){
							soundWidth=holder1.ivSound.getWidth();
							chatAdapter.notifyDataSetChanged();
							Log.i(TAG, "soundWidth=0: "+soundWidth);
						}
					}
				});
				
				// Longer recordings get wider bubbles. The size in KB (integer division by 1024)
				// is capped at the screen width in pixels, and above 3 KB the minimum width
				// becomes soundWidth plus twice that size. For example, a 20480-byte file gives 20
				// KB and soundWidth+40, while a 3 KB file keeps its natural width.
				File file=new File(chatData.get(position).get("recordStr").toString());
				if(file.exists()){
					long size1=file.length();	//b
					int size2=(int)(size1/1024);
					Log.i(TAG, size1+" size:"+size2);
					if(size2>3){
						if(size2>getMobileWidth()){
							size2=getMobileWidth();
						}
						holder.ivSound.setMinimumWidth(soundWidth+size2*2);
					}
				}
				
				holder.ivSound.setVisibility(View.VISIBLE);
				holder.ivSound.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// isplay allows one playback at a time. It becomes true again through the
						// completion listener, when a recording starts and when the screen pauses.
						if(isplay){
							Log.i(TAG, "soundPath:"+chatData.get(position).get("recordStr").toString());
							File file=new File(chatData.get(position).get("recordStr").toString());
							// A missing file leaves playback allowed and shows a toast. Otherwise
							// isplay is cleared before loading, so a second tap shows the playing
							// toast instead.
							if(file.exists()){
								isplay=false;
								player.loadMusicData(chatData.get(position).get("recordStr").toString());
								player.play();
							}else{
								isplay=true;
								showToast("语音文件不存在");
							}
						}else{
							showToast("正在播放...");
						}
					}
				});
			}
			return convertView;
		}
	}
	
	/**
	 * Child views cached as the row's tag, so a recycled row skips findViewById.
	 */
	public final class ViewHolder{
		public TextView tvContent;		//消息内容
		public ImageView ivheaderPic;	//用户头像
		public ImageView ivImage;		//图片
		public ImageView ivSound;		//录音
	}
	
	/**
	 * 获取手机屏幕宽度
	 * @return
	 */
	public int getMobileWidth(){
		// Width in pixels of the default display, read again on every call.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	/**
	 * 获取手机屏幕高度
	 * @return
	 */
	public int getMobileHeight(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	//设置底部弹出式窗口--图片上传
	private void openPopupWindowPicture(){
		// The popup is built once. The non-null background drawable, together with
		// setOutsideTouchable, is what lets a touch outside dismiss it.
		View pview=getLayoutInflater().inflate(R.layout.popupwindow_choose_picture, null, false);
		popupWindowCamera=new PopupWindow(pview, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindowCamera.setOutsideTouchable(true);
		popupWindowCamera.setFocusable(true);
		popupWindowCamera.setBackgroundDrawable(new BitmapDrawable());
		popupWindowCamera.setAnimationStyle(R.style.PopupAnimation);
		
		tvCancel=(TextView)pview.findViewById(R.id.tvCancel);
		tvTakeAPicture=(TextView)pview.findViewById(R.id.tvTakeAPicture);
		tvTakeDcim=(TextView)pview.findViewById(R.id.tvTakeDicm);
		
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindowCamera.dismiss();
			}
		});
		
		tvTakeAPicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCamera();
				popupWindowCamera.dismiss();
			}
		});
		tvTakeDcim.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openImages();
				popupWindowCamera.dismiss();
			}
		});
	}
	
	
	/**
	 * 图片上传大小预览
	 */
	public void openPopupwindowDistinct(){
		// The size-choice popup; compressFile fills its two labels with file sizes before showing
		// it.
		View viewDistinct=getLayoutInflater().inflate(R.layout.popupwindow_choose_upload_type, null, false);
		popupWindowDistinct=new PopupWindow(viewDistinct, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindowDistinct.setOutsideTouchable(true);
		popupWindowDistinct.setFocusable(true);
		popupWindowDistinct.setBackgroundDrawable(new BitmapDrawable());
		popupWindowDistinct.setAnimationStyle(R.style.PopupAnimation);
		
		tvDistinctCancel=(TextView)viewDistinct.findViewById(R.id.tvDistinceCancel);
		tvDistinctMiddle=(TextView)viewDistinct.findViewById(R.id.tvDistinctMiddle);
		tvDistinctHeight=(TextView)viewDistinct.findViewById(R.id.tvDistinctHeight);
		
		tvDistinctCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindowDistinct.dismiss();
			}
		});
		
		tvDistinctHeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The high option sends the larger compressed file, the middle option the smaller
				// one; both go through sendMsg(1).
				popupWindowDistinct.dismiss();
				strUploadPicPath=strBig;
				choosePic=true;
				sendMsg(1);
			}
		});
		
		tvDistinctMiddle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindowDistinct.dismiss();
				strUploadPicPath=strSmall;
				choosePic=true;
				sendMsg(1);
			}
		});
	}
	
	
	/**
	 * 打开相册选取图片
	 */
	public void openImages(){
		// Request code 2 marks a gallery pick in onActivityResult.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 2);
	}
	
	/**
	 * 打开照相机
	 */
	public void openCamera(){
		// The camera app writes the photo to this fixed path, and onActivityResult reads the same
		// path for request code 1, so the two strings must stay equal. Each new capture overwrites
		// the one before.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String newCapturePhotoPath=FileUtil.SDPath+"/MapShop/Camera/camera_tem.jpg";
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newCapturePhotoPath)));
		startActivityForResult(intent, 1);
	}
	
	/**
	 * 压缩照片并选择上传清晰度
	 * @param compressPath		压缩照片SD卡路径
	 */
	private void compressFile(String compressPath){
		// Needs mounted external storage; otherwise only a toast is shown. CompressPicture levels
		// 0 and 2 produce the middle and high options. Sizes are shown in whole KB, e.g. 153600
		// bytes shows as 150KB, and a missing output leaves its size empty.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			showToast("SD卡不存在");
		}else{
			CompressImages compressImages=new CompressImages(getApplicationContext());
			String smallPath=compressImages.CompressPicture(getApplicationContext(), compressPath, 0);
			String bigPath=compressImages.CompressPicture(getApplicationContext(), compressPath, 2);
			strSmall=smallPath;
			strBig=bigPath;
			File small=new File(smallPath);
			String smallSize="";
			String bigSize="";
			strUploadImageName=small.getName();
			if(small.exists()){
				smallSize=small.length()/1024+"";
			}
			File big=new File(bigPath);
			if(big.exists()){
				bigSize=big.length()/1024+"";
			}
			
			tvDistinctMiddle.setText("清晰("+smallSize+"KB)");
			tvDistinctHeight.setText("高清("+bigSize+"KB)");
			// Nothing is sent yet; the upload starts only when one of the size options is tapped.
			popupWindowDistinct.showAtLocation((View) findViewById(R.id.chatActivityLayout), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);;
		}
	}
	
	/**
	 * 拍照或打开相册后回调此方法，获取相片地址
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK){
			if(requestCode==1){
				// Request 1 is the camera, whose photo sits at the fixed path given in openCamera.
				compressFile(FileUtil.SDPath+"/MapShop/Camera/camera_tem.jpg");
		    }else if(requestCode==2){
		    	// The returned content Uri is turned into a file path through the MediaStore DATA
		    	// column of the first row. managedQuery ties the cursor to the activity's
		    	// lifecycle.
		    	Uri uri=data.getData();
		    	String[] proj={MediaStore.Images.Media.DATA};
		    	Cursor actualimagecursor=managedQuery(uri,proj,null,null,null);
		    	int actual_image_column_index=actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    	actualimagecursor.moveToFirst();
		        String imagePath=actualimagecursor.getString(actual_image_column_index);
		        Log.i(TAG, "imagePath:"+imagePath);
		        compressFile(imagePath);
		    }
		}else{
			// A cancelled or failed pick closes the picture popup.
			popupWindowCamera.dismiss();
			choosePic=false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops playback; cancelRequests cancels every request sent with this activity as its
		// context, such as the online query, and may interrupt it if it is running.
		player.stop();
		if(asyncHttpClient!=null){
			asyncHttpClient.cancelRequests(this, true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen, including for the camera or gallery, pauses any playback.
		player.pause();
		isplay=true;	//暂停后不会再有播放完成回调
	}
	
	
	/**
	 * AsyncHttpClient-查询该用户是否在线
	 */
	private void queryUserIsOnline(){
		// Posts userType shop and the partner's username. flag true shows the online label, while
		// false or a request failure hides it. A missing flag throws JSONException, which is only
		// logged and leaves the label as it was.
		String url=getString(R.string.interface_url)+getString(R.string.interface_check_is_online);
		RequestParams params=new RequestParams();
		params.put("userType", "shop");
		params.put("username", getIntent().getStringExtra("user"));
		// Passing the activity as the context is what lets onDestroy cancel this request.
		asyncHttpClient.post(ChatActivity.this, url, params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable e) {
				tvOnlineStatus.setVisibility(View.GONE);
				Log.e(TAG, "queryUserIsOnline()连接异常,errorCode:"+statusCode);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if(response.getBoolean("flag")){
						tvOnlineStatus.setVisibility(View.VISIBLE);
						tvOnlineStatus.setText("在线");
					}else{
						tvOnlineStatus.setVisibility(View.GONE);
						Log.e(TAG, "errorCode:"+statusCode);
					}
				} catch (JSONException e) {
					Log.e(TAG, "queryUserIsOnline()返回结果解析Json异常");
					e.printStackTrace();
				}
			}
		});
	}
}
