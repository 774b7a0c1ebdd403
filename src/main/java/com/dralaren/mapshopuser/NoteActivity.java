/*
 * Lists the user's notices from ChatDB and switches between a browse mode and a delete mode. In
 * browse mode, tapping a row marks it read in the database and in memory, then opens
 * NoteDetailActivity with its content. In delete mode, tapping a row asks for confirmation and
 * then removes that notice from ChatDB and from the list. The list is reloaded in onStart and
 * whenever getMessage receives a message whose level is "notify". NoteAdapter draws each row from
 * noteData, showing an unread marker and a delete icon according to the row's noteRead and
 * noteShowDel values.
 */
package com.dralaren.mapshopuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaren.customview.MyDialog;
import com.dralaren.db.ChatDB;
import com.dralaren.util.JsonParse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
  * @ClassName: NoteActivity
  * @Description: 通知Activity类
  *
 */
public class NoteActivity extends MyActivity {
	
	private final static String TAG = "NoteActivity";
	
	private ImageView ivBtnFinish; // 删除记录
	private ListView lvNote; // 通知显示列表
	private MyDialog delDialog;
	
	private ArrayList<HashMap<String, Object>> noteData; // 要显示的数据
	private NoteAdapter noteAdapter; // noteListView适配器
	
	/**
	 * isDelNote and isDelRecord are always set as opposites by showDelList; isDelNote true means
	 * browse mode.
	 */
	private boolean isDelNote = true; // 是否删除通知
	private boolean isDelRecord = false; // 是否删除消息
	
	/**
	 * Unlike the other screens, no data is loaded here; onStart does the first query once the
	 * adapter exists.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		
		initParam();
		setListener();
		goWork();
	}
	
	/**
	 * 初始化参数
	 */
	private void initParam() {
		TextView tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.note_tv_tiltle);
		lvNote = (ListView) findViewById(R.id.lvNote);
		ivBtnFinish = (ImageView) findViewById(R.id.ivBtnFinish);
	}
	
	/**
	 * 设置监听
	 */
	private void setListener() {
		findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 删除消息
		ivBtnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDelList();
			}
		});
		
		// 点击通知
		lvNote.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChatDB chatDB = new ChatDB(getApplicationContext());
				/**
				 * 如果是浏览消息，设置为已读
				 */
				if(isDelNote) {
					// The read flag is written to ChatDB and copied into the row as "1", so the
					// unread marker disappears at once without a reload.
					chatDB.updateNoteUnReadCount(noteData.get(position).get("noteId").toString(), 1);
					noteData.get(position).put("noteRead", "1");
					noteAdapter.notifyDataSetChanged();
					
					// 显示通知详细情况
					Intent intentNoteDetail = new Intent();
					intentNoteDetail.setClass(getApplicationContext(), NoteDetailActivity.class);
					// The content goes under "noteDetail", the key NoteDetailActivity reads.
					intentNoteDetail.putExtra("noteDetail", noteData.get(position).get("noteContent").toString());
					startActivity(intentNoteDetail);
				}else{
					/**
					 * 如果是删除消息，则提出提醒，删除
					 */
					showDialogDel("确定删除通知吗？", position, 2);
				}
			}
		});
	}
	
	/**
	 * 运行
	 */
	private void goWork() {
		// The adapter reads this outer field directly, so when queryNote replaces the list,
		// notifyDataSetChanged is enough to show it.
		noteData = new ArrayList<HashMap<String, Object>>();
		noteAdapter = new NoteAdapter(NoteActivity.this);
		lvNote.setAdapter(noteAdapter);
	}
	
	@Override
	protected void onStart() {
		// Querying in onStart also refreshes the list, including read flags, each time the screen
		// comes back to the front.
		super.onStart();
		
		// 查询通知
		queryNote();
	}
	
	/**
	 * handle收到的消息
	 */
	@Override
	public void getMessage(String message) {
		// 解析返回信息
		JsonParse jsonParse = new JsonParse(getApplicationContext());
		// Any level other than "notify" is ignored; if the parsed map has no level key, toString()
		// throws.
		if(jsonParse.parseChatBackMsg(message).get("level").toString().equals("notify")) { // 如果有通知
			queryNote();
		}
	}
	
	/**
	 * 查看通知
	 */
	private void queryNote() {
		ChatDB chatDB = new ChatDB(getApplicationContext());
		// The whole list is replaced with the current database rows.
		noteData = chatDB.queryUserNoteRecord();
		noteAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 显示删除提示框
	 * @param message 提示框提示信息
	 * @param position 要删除的消息坐标
	 * @param delType 删除消息类型
	 */
	public void showDialogDel(String message, final int position, final int delType) {
		final Object noteId = noteData.get(position).get("noteId");
		delDialog = new MyDialog(NoteActivity.this, R.style.MyDialog);
		delDialog.setYesListen(new MyDialog.OnCustomDialogBackListener(){
			@Override
			public void backMessage(boolean backValue) {
				ChatDB chatDB = new ChatDB(getApplicationContext());
				// The note's id is taken when the dialog opens, since a notice arriving meanwhile
				// reloads the list and moves the rows.
				chatDB.deleteNote(noteId.toString());
				// The loop walks backwards so that removing a row does not shift rows it has not
				// checked yet. It removes every row whose id equals the saved one: ids [5, 7, 5]
				// with 5 deleted leave [7].
				for (int i = noteData.size() - 1; i >= 0; i--) {
					if (noteData.get(i).get("noteId").equals(noteId)) {
						noteData.remove(i);
					}
				}
				noteAdapter.notifyDataSetChanged();
				
				delDialog.dismiss();
				showToast("删除成功");
			}
		});
		delDialog.setCancelListen(new MyDialog.OnCustomDialogBackListener() {
			@Override
			public void backMessage(boolean backValue) {
				delDialog.dismiss();
			}
		});
		// 显示提示框,设置回调方法与显示文本
		delDialog.show();
		delDialog.setYesButtonText("确定");
		delDialog.setMsg(message);
	}
	
	/**
	 * 
	 * @Description：封装数据的类
	 */
	class ViewHolderCollect {
		public TextView tvNoteName; // 通知标题
		public TextView tvTime; // 通知时间
		public TextView tvNoteContent; // 通知内容
		public TextView tvUnRead; // 未读标记
		public ImageView ivNoteImage; // 通知图片
		public ImageView ivBtnDel; // 删除按钮
	}
	
	/**
	 * 
	 * @Description：删除消息
	 */
	private void showDelList(){
		// 判断是否是删除消息
		if(isDelRecord){ // 删除消息状态切换正常状态
			// 设置状态
			isDelNote = true;
			isDelRecord = false;
			
			// The icon shows which mode is active.
			ivBtnFinish.setImageResource(R.drawable.rubbish);
			
			// 设置显示与隐藏
			for(int i = 0; i < noteData.size(); i++){
				// Any value other than "1" hides the delete icon in getView.
				noteData.get(i).put("noteShowDel", "-1");
			}
			noteAdapter.notifyDataSetChanged();
		}else{ // 正常状态切换删除消息状态
			// 设置状态
			isDelRecord = true;
			
			ivBtnFinish.setImageResource(R.drawable.rubbish_down);
			
			// 设置显示与隐藏
			isDelNote = false;
			for(int i = 0; i < noteData.size(); i++){
				// Marks every current row so getView shows its delete icon.
				noteData.get(i).put("noteShowDel", "1");
			}
			noteAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 
	 * @Description：listView适配器
	 */
	class NoteAdapter extends BaseAdapter{
		
		private Context context;
		
		public NoteAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return noteData.size();
		}

		@Override
		public Object getItem(int arg0) {
			// getItem and getItemId carry no data; the click handlers index noteData by position.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderCollect viewHolderNote;
			
			// A new row is inflated only when there is none to recycle, and its holder is stored
			// as the tag for later reuse.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_note, null);
				viewHolderNote = new ViewHolderCollect();
				
				viewHolderNote.tvNoteName = (TextView) convertView.findViewById(R.id.tvNoteName);
				viewHolderNote.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				viewHolderNote.tvNoteContent = (TextView) convertView.findViewById(R.id.tvNoteContent);
				viewHolderNote.tvUnRead = (TextView) convertView.findViewById(R.id.tvUnRead);
				viewHolderNote.ivNoteImage = (ImageView) convertView.findViewById(R.id.ivNoteImage);
				viewHolderNote.ivBtnDel = (ImageView) convertView.findViewById(R.id.ivBtnDel);
				convertView.setTag(viewHolderNote);
			}else{
				viewHolderNote = (ViewHolderCollect)convertView.getTag();
			}
			
			// 显示文字
			viewHolderNote.tvNoteName.setText(noteData.get(position).get("noteTitle").toString());
			viewHolderNote.tvTime.setText(noteData.get(position).get("noteTime").toString());
			viewHolderNote.tvNoteContent.setText(noteData.get(position).get("noteContent").toString());
			
			// 设置未读通知标记
			if(noteData.get(position).get("noteRead").toString().equals("0")){
				// Only the exact string "0" counts as unread; "1" written on click, or any other
				// value, hides the marker.
				viewHolderNote.tvUnRead.setVisibility(View.VISIBLE);
			}else{
				viewHolderNote.tvUnRead.setVisibility(View.GONE);
			}
			
			// 判断是否显示删除按钮
			if(noteData.get(position).get("noteShowDel").toString().equals("1")){
				// The icon only marks delete mode; it has no listener here, and deleting goes
				// through the row click.
				viewHolderNote.ivBtnDel.setVisibility(View.VISIBLE);
			}else{
				viewHolderNote.ivBtnDel.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
}
