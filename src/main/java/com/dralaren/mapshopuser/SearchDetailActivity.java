/*
 * Lets the user type a search keyword or pick one from stored history, then opens SearchActivity
 * with it. History lives in SearchKeyWordDB and is reloaded into listHistory on every onStart.
 * HistoryAdapter reads that field directly: rows of type data show as keywords, and any other row
 * shows as a clear-history button. The finish button records the keyword, holds the store near ten
 * entries, forwards the address extra this screen got, and closes the screen.
 */
package com.dralaren.mapshopuser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaren.db.SearchKeyWordDB;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @function: 搜索详情信息，如搜索框EditText，搜索按钮，搜索历史
 * @access : public
 */
public class SearchDetailActivity extends MyActivity {

	private static final String TAG = "SearchDetailActivity";

	private ImageView ivBtnBack, ivBtnDel;
	private Button ivBtnFinish;
	private ListView lvHistory;
	private ArrayList<HashMap<String, Object>> listHistory;
	private HistoryAdapter historyAdapter;
	private EditText etQuery; // 查询编辑框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_detail);

		initParam();
		setListener();
		goWork();
	}

	@Override
	protected void onStart() {
		super.onStart();
		queryHistory(); // 查询历史记录
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void getMessage(String serverMsg) {
	}

	/**
	 * @function: 初始化参数
	 * @access : private
	 */
	private void initParam() {
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		ivBtnFinish = (Button) findViewById(R.id.ivBtnFinish);
		lvHistory = (ListView) findViewById(R.id.lvHistory);
		etQuery = (EditText) findViewById(R.id.etQuery);
		ivBtnDel = (ImageView) findViewById(R.id.ivBtnDel);
	}

	/**
	 * @function: 设置监听事件
	 * @access : private
	 */
	private void setListener() {
		// 返回按钮，点击返回上一界面
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 点击查询历史记录，自动补齐查询框
		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Treats the final row as the clear-history item, which matches getView drawing
				// that button for rows whose type is not data. Clearing also empties the input and
				// reloads the list.
				if (position == listHistory.size() - 1) { // 清除历史记录
					SearchKeyWordDB searchKeyWordDB = new SearchKeyWordDB(
							getApplicationContext());
					searchKeyWordDB.deleteAll();
					etQuery.setText("");
					queryHistory();
					showToast("清除历史记录");
				} else { // 选择历史查询记录
					etQuery.setText(listHistory.get(position).get("name")
							.toString());
				}
			}
		});

		// 清除查询框
		ivBtnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etQuery.setText("");
			}
		});

		// 点击完成跳转到SearchActivity界面
		ivBtnFinish.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etQuery.getText().toString().equals("")) {
					showToast("请输入搜索内容");
				} else {
					// 将历史数据保存在sqlite
					SearchKeyWordDB searchKeyWordDB = new SearchKeyWordDB(
							getApplicationContext());
					// Runs before the count check, so any entry it removes for this keyword is not
					// counted toward the cap.
					searchKeyWordDB.delHistoryRepeat(etQuery.getText()
							.toString());
					// Example, if queryHistory also returns the trailing clear row: 10 stored
					// keywords give listTemp 11 rows, and index size()-2 = 9 skips the clear row
					// and deletes the last keyword row before the new one is inserted.
					if (searchKeyWordDB.queryCount() >= 10) { // 保持10条历史记录
						ArrayList<HashMap<String, Object>> listTemp = new ArrayList<HashMap<String, Object>>();
						listTemp = searchKeyWordDB.queryHistory();
						searchKeyWordDB.delHistory(listTemp
								.get(listTemp.size() - 2).get("id").toString());
					}
					searchKeyWordDB.insertHistory(etQuery.getText().toString(),
							"");
					Intent intentSearch = new Intent(getApplicationContext(),
							SearchActivity.class);
					intentSearch.putExtra("searchType", "keyWord"); // 关键字搜索
					intentSearch.putExtra("address", getIntent().getStringExtra("address"));
					intentSearch.putExtra("queryText", etQuery.getText()
							.toString());
					// finish closes this screen after launching, so Back from the results does not
					// land here.
					startActivity(intentSearch);
					finish();
				}
			}
		});
	}

	/**
	 * @function: 开始工作
	 * @access :private
	 */
	private void goWork() {
		// Starts empty so the adapter can be attached in onCreate; onStart, which runs next, fills
		// it from the database.
		listHistory = new ArrayList<HashMap<String, Object>>();
		historyAdapter = new HistoryAdapter();
		lvHistory.setAdapter(historyAdapter);
	}

	/**
	 * @function: 查询历史记录
	 * @access : private
	 */
	private void queryHistory() {
		SearchKeyWordDB searchKeyWordDB = new SearchKeyWordDB(
				getApplicationContext());
		// Replaces the list object instead of editing it. This works because HistoryAdapter reads
		// the listHistory field on each call rather than keeping its own reference.
		listHistory = searchKeyWordDB.queryHistory(); // listview 有清除历史记录的数据项
		historyAdapter.notifyDataSetChanged();
	}

	class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listHistory.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderHistory holder;

			// Reuses a recycled row's holder, so each branch below sets all three views'
			// visibility: the recycled row may have shown the other kind of item.
			if (convertView != null) // convertView存在
			{
				holder = (ViewHolderHistory) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.listview_item_history, null);
				holder = new ViewHolderHistory();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.ivTime = (ImageView) convertView
						.findViewById(R.id.ivTime);
				holder.tvDelHistory = (TextView) convertView
						.findViewById(R.id.tvDelHistory);

				convertView.setTag(holder);
			}

			// Each row's type must be non-null, since equals is called on it.
			if (listHistory.get(position).get("type").equals("data")) { // 历史数据项
				holder.tvDelHistory.setVisibility(View.GONE);
				holder.ivTime.setVisibility(View.VISIBLE);
				holder.tvName.setVisibility(View.VISIBLE);
				holder.tvName.setText(listHistory.get(position).get("name")
						.toString());
			} else { // 清除历史记录按钮
				holder.tvName.setVisibility(View.GONE);
				holder.ivTime.setVisibility(View.GONE);
				holder.tvDelHistory.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

	static class ViewHolderHistory {
		public ImageView ivTime;
		public TextView tvName;
		public TextView tvDelHistory;
	}
}
