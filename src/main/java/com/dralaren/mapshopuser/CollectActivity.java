/*
 * Shows the signed-in user's saved shops in a list, loading them from the shop server each time
 * the screen starts and letting the user open a shop's detail page or, in delete mode, remove a
 * saved shop. Every row is a HashMap with the same keys, kept in collectData, which CollectAdapter
 * reads directly, so each change to that list is followed by notifyDataSetChanged on the main
 * thread. Ids from other sources carry a "dazhong_" or "aibang_" prefix that is added when loading
 * and removed again when deleting. Worker threads report back through handler using arg1 codes,
 * while AsyncHttpClient callbacks update the list themselves. A ProgressDialog with a one-minute
 * watchdog thread covers the blocking calls.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaren.customview.MyDialog;
import com.dralaren.util.DaZhongEncodeTool;
import com.dralaren.util.DelFlag;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectActivity extends MyActivity {

	/**
	 * Rows come from collectAdapter; row clicks either open the detail page or, in delete mode,
	 * ask to delete.
	 */
	private ListView lvCollect;
	private CollectAdapter collectAdapter;
	/**
	 * Backing list for the adapter; each map holds shopId, shopName, telephone, shopImage,
	 * shopLatitude, shopLongitude, shopScore and isHideDel ("-1" hides the row's delete icon, "1"
	 * shows it).
	 */
	private ArrayList<HashMap<String, Object>> collectData;
	/**
	 * True while delete mode is on; it decides what a row click does.
	 */
	private boolean isHitDel = false;
	private ImageView ivBtnDel;
	/**
	 * Kept so the progress dialog's dismiss listener can interrupt it.
	 */
	private Thread threadDelCollect;
	private Thread thread;
	private ProgressDialog progressDialog;
	private MyDialog delDialog;//是否删除收藏
	/**
	 * Index of the row waiting for a delete reply; the success paths remove collectData at this
	 * index and reset it to -1, the "none pending" value.
	 */
	private int delCollectItem = -1;//删除哪一条收藏的商铺
	private static final String TAG = "CollectActivity";
	private AsyncHttpClient asyncHttpClient;
	/**
	 * Prefix that tells these shop ids apart from ids of other sources, for example "dazhong_123".
	 */
	private String daZhongFlag = "dazhong_";//大众点评

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		// initParam must run first: setListener attaches listeners to ivBtnDel and lvCollect,
		// which it looks up.
		initParam();
		setListener();
		// Creates the HTTP client, list and adapter; the first data load happens later in onStart.
		goWork();
	}

	private void initParam() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.collect_tv_tiltle);
		lvCollect = (ListView) findViewById(R.id.lvCollect);
		ivBtnDel = (ImageView) findViewById(R.id.ivBtnFinish);
		initProgressBar();// 初始化进度条
	}

	private void setListener() {
		findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//切换删除收藏模式
		ivBtnDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving delete mode marks every row "-1" so getView hides its delete icon;
				// entering it marks them "1".
				if (isHitDel) {
					isHitDel = false;
					ivBtnDel.setImageResource(R.drawable.rubbish);
					
					for (int i = 0; i < collectData.size(); i++) {
						collectData.get(i).put("isHideDel", "-1");
					}
					
				}else {
					isHitDel = true;
					ivBtnDel.setImageResource(R.drawable.rubbish_down);
					
					for (int i = 0; i < collectData.size(); i++) {
						collectData.get(i).put("isHideDel", "1");
					}
				}
				
				// Rows only change on screen once the adapter is told the maps changed.
				collectAdapter.notifyDataSetChanged();
			}
		});

		//删除收藏或跳转至商铺详情页
		lvCollect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				// In delete mode a click asks for confirmation instead of opening the shop;
				// without a network connection only a toast is shown.
				if (isHitDel) {
					if (HttpRequest.isNetworkConnected(getApplicationContext())) {
						delDialog = new MyDialog(CollectActivity.this, R.style.MyDialog);
						delDialog.setYesListen(new MyDialog.OnCustomDialogBackListener() {

							@Override
							public void backMessage(boolean flag) {
								// The position is saved so the reply callback in delCollectShopAll
								// knows which row to drop.
								delCollectItem = position;
								delCollectShopAll(collectData.get(position).get("shopId").toString());
								delDialog.dismiss();
							}
						});

						delDialog.setCancelListen(new MyDialog.OnCustomDialogBackListener() {

							@Override
							public void backMessage(boolean flag) {
								delDialog.dismiss();
							}
						});
						
						delDialog.show();
						delDialog.setYesButtonText("确定");
						delDialog.setMsg("确定删除吗？");
					}else{
						showToast(R.string.msg_no_conn);
					}
				}else {
					Intent intentShopIndex = new Intent(getApplicationContext(), ShopDetailActivity.class);
					intentShopIndex.putExtra("shopId", collectData.get(position).get("shopId").toString());
					intentShopIndex.putExtra("shopName", collectData.get(position).get("shopName").toString());
					intentShopIndex.putExtra("telephone", collectData.get(position).get("telephone").toString());
					intentShopIndex.putExtra("shopImg", collectData.get(position).get("shopImage").toString());
					intentShopIndex.putExtra("address", collectData.get(position).get("shopAddress").toString());
					intentShopIndex.putExtra("shopScore", collectData.get(position).get("shopScore").toString());
					// parseDouble on toString accepts both Double values and numeric strings, the
					// two forms the loaders store coordinates in.
					intentShopIndex.putExtra("shopLatitude", Double.parseDouble(collectData.get(position).get("shopLatitude").toString()));
					intentShopIndex.putExtra("shopLongitude", Double.parseDouble(collectData.get(position).get("shopLongitude").toString()));

					int shopScoreTemp = 0;
					// Both branches turn a score into a percentage in the same way: score 4.5
					// gives (int)(4.5 * 20) = 90, and a score of zero or below shows as 100.
					if (collectData.get(position).get("shopId").toString().indexOf(daZhongFlag) == -1) {
						shopScoreTemp = (int) (Double.parseDouble(collectData.get(position).get("shopScore").toString()) * 20);
						
						if (shopScoreTemp <= 0) {
							shopScoreTemp = 100;
						}
					}else {
						shopScoreTemp = (int) (Double.parseDouble(collectData.get(position).get("shopScore").toString()) * 20);
						
						if (shopScoreTemp <= 0) {
							shopScoreTemp = 100;
						}
					}
					// Replaces the raw shopScore extra put earlier with the percent string, for
					// example "90%".
					intentShopIndex.putExtra("shopScore", shopScoreTemp + "%");
					
					startActivity(intentShopIndex);
				}
			}
		});
	}

	private void goWork() {
		asyncHttpClient = new AsyncHttpClient();
		// Timeout of 5000 ms applies to every AsyncHttpClient call on this screen.
		asyncHttpClient.setTimeout(5000);
		
		collectData = new ArrayList<HashMap<String,Object>>();
		collectAdapter = new CollectAdapter(this);
		lvCollect.setAdapter(collectAdapter);
	}

	/**
	 * Runs on the main thread, where it is created, so worker threads post results here instead of
	 * touching the list or views themselves.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.arg1) {
			// The code 0 means queryMycollect parsed a list; after it is shown, the prefixed shops
			// are appended by queryCollectShopDaZhong.
			case 0:
				collectAdapter.notifyDataSetChanged();
				dimssProgressBar();
				queryCollectShopDaZhong();
				break;
			// The code 1 means the reply contained no "id", which is treated as an empty result:
			// the list is cleared, then prefixed shops are still fetched.
			case 1:
				collectData.clear();
				collectAdapter.notifyDataSetChanged();
				dimssProgressBar();
				queryCollectShopDaZhong();
				break;
			case -1:
				showToast(R.string.msg_server_error);
				dimssProgressBar();
				break;
			// The code 2 is a delete that succeeded in delCollectShop; the saved row index is
			// removed once and then reset.
			case 2:
				showToast("删除收藏成功");
				
				if (delCollectItem != -1) {
					collectData.remove(delCollectItem);
					delCollectItem = -1;
				}
				
				collectAdapter.notifyDataSetChanged();
				dimssProgressBar();
				break;
			case 3:
				showToast("删除收藏失败");
				dimssProgressBar();
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public void getMessage(String serverMsg) {
		
	}
	/**
	 * Blocking POST run on a worker thread; the outcome is passed to handler as arg1 0, 1 or -1.
	 */
	private void queryMycollect(){
		showProgressBar();
		
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String serverBackMsg;
				Message msgServerBack = new Message();
				
				try {
					String path = getString(R.string.interface_url) + getString(R.string.interface_query_mycollect);
					Map<String, String> params = new HashMap<String, String>();
					UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
					params.put("userId", userMsg.getUserId());
					serverBackMsg = HttpRequest.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "serverBackMsg:" + serverBackMsg);
					// Any reply containing the text "id" counts as a list to parse; any other
					// reply counts as empty.
					if (serverBackMsg.indexOf("id") != -1) {
						JsonParse jsonParse = new JsonParse();
						// The parsed list replaces collectData from the worker thread, and the
						// adapter is notified of it later in handler case 0.
						collectData = jsonParse.parseQueryMyCollect(serverBackMsg);
						msgServerBack.arg1 = 0;
					}else {
						msgServerBack.arg1 = 1;
					}
				} catch (Exception e) {
					msgServerBack.arg1 = -1;
					Log.e(TAG, "查询收藏失败,连接服务器异常");
					e.printStackTrace();
				}
				
				// Sent on every path, including the exception path, so the progress dialog is
				// always dismissed.
				handler.sendMessage(msgServerBack);
			}
		});
		
		thread.start();
	}
	
	/**
	 * Deletes one saved shop through AsyncHttpClient, whose callbacks update the list without
	 * going through handler.
	 */
	private void delCollectShopAll(String shopId){
		String url = getString(R.string.interface_url) + getString(R.string.interface_del_user_is_collect);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("userId", userMsg.getUserId());
		// Turns the prefixed id back into the server's id and source code: "dazhong_" gives "DP",
		// "aibang_" gives "AB", and anything else is sent unchanged as "HC". This reverses the
		// prefixing in queryCollectShopAll.
		if (shopId.indexOf(daZhongFlag) != -1) {
			params.put("shopId", DelFlag.delDaZhongFlag(shopId));
			params.put("fromBusiness", "DP");
		}else if (shopId.indexOf("aibang_") != -1) {
			params.put("shopId", DelFlag.delAiBangFlag(shopId));
			params.put("fromBusiness", "AB");
		}else{
			params.put("shopId", shopId);
			params.put("fromBusiness", "HC");
		}
		
		asyncHttpClient.post(url, params, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(int errorCode, Header[] headers,
					String errorStr, Throwable arg3) {
				// The code 408 gets its own timeout toast; any other code shows the general
				// server-error message.
				if (errorCode == 408) {
					showToast("连接超时");
				}else {
					showToast(R.string.msg_server_error);
				}
				
				Log.e(TAG, "删除收藏商店信息异常,errorCode:" + errorCode);
				dimssProgressBar();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// A reply without a boolean "flag" throws JSONException, which is only logged,
					// and the row stays.
					boolean delSuccess = response.getBoolean("flag");
					if (delSuccess) {
						showToast("删除成功");
						
						if (delCollectItem != -1) {
							collectData.remove(delCollectItem);
							delCollectItem = -1;
						}
						
						collectAdapter.notifyDataSetChanged();
					}else{
						showToast("删除失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析删除收藏商店信息异常");
					e.printStackTrace();
				}
				
				// Runs after success, failure and parse errors alike, which also stops the
				// watchdog loop.
				dimssProgressBar();
			}
		});
	}

	/**
	 * Thread-based delete; its result reaches handler as 2 (reply contains "true"), 3 (other
	 * reply) or -1 (exception).
	 */
	private void delCollectShop(final String shopId){
		showProgressBar();
		
		threadDelCollect = new Thread(new Runnable() {
			
			@Override
			public void run() {
				UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
				String path = getString(R.string.interface_url) + getString(R.string.interface_del_mycollect);
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userMsg.getUserId());
				params.put("shopId", shopId);
				
				Message resultMsg = new Message();
				try {
					String serverBackMsg = HttpRequest.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "serverBackMsg:" + serverBackMsg);
					
					if (serverBackMsg.indexOf("true") != -1) {
						resultMsg.arg1 = 2;
					}else {
						resultMsg.arg1 = 3;
						// The pending index is cleared on failure so a later success cannot remove
						// the wrong row.
						delCollectItem = -1;
					}
					
				} catch (Exception e) {
					resultMsg.arg1 = -1;
					delCollectItem = -1;
					Log.e(TAG, "删除收藏商店信息失败，连接服务器异常");
					e.printStackTrace();
				}
				
				handler.sendMessage(resultMsg);
			}
		});
		
		threadDelCollect.start();
	}

	/**
	 * 查看大众点评的收藏信息
	 */
	private void queryCollectShopDaZhong(){
		// Adds the prefixed shops to the list without clearing it, so it runs after the main list
		// is in place (handler cases 0 and 1).
		String url = getString(R.string.interface_url) + getString(R.string.interface_query_collect_shop_dazhong);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("userId", userMsg.getUserId());
		
		asyncHttpClient.post(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int errorCode, Header[] headers,
					String errorStr, Throwable arg3) {
				if (errorCode == 408) {
					showToast("连接超时");
				}else {
					showToast(R.string.msg_server_error);
				}
				
				Log.e(TAG, "查看大众点评的收藏信息异常,errorCode:" + errorCode);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// A missing "hankowThamess" key throws JSONException and is only logged,
					// leaving the list unchanged.
					JSONArray jsonArray = response.getJSONArray("hankowThamess");
					if (jsonArray != null) {
						jsonArray = response.getJSONArray("hankowThamess");
						ArrayList<HashMap<String, Object>> shopDaZhongTemp = new ArrayList<HashMap<String,Object>>();
						JSONObject josnObject;
						for (int i = 0; i < jsonArray.length(); i++) {
							josnObject = jsonArray.getJSONObject(i);
							HashMap<String, Object> shopItem = new HashMap<String, Object>();
							// The numeric id gets the prefix, so 57 becomes "dazhong_57", and
							// later clicks and deletes can recognise its source.
							shopItem.put("shopId", daZhongFlag + josnObject.getInt("hankowThamesId"));
							shopItem.put("shopName", josnObject.getString("htShopName"));
							shopItem.put("shopType", "shopType");
							shopItem.put("shopAddress", "");
							shopItem.put("shopImage", josnObject.getString("htShopIton"));
							shopItem.put("telephone", "");
							shopItem.put("shopLatitude", josnObject.getDouble("htLatitude"));
							shopItem.put("shopLongitude", josnObject.getDouble("htLongitude"));
							// The score is stored as a double; getView and the click handler read
							// it with parseDouble.
							shopItem.put("shopScore", josnObject.getDouble("htShopScore"));
							shopItem.put("isHideDel", "-1");
							shopDaZhongTemp.add(shopItem);
						}
						
						collectData.addAll(shopDaZhongTemp);
						collectAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析查看大众点评的收藏信息异常");
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 查看所有类型的收藏信息
	 */
	private void queryCollectShopAll(){
		// Called from onStart, so the list reloads each time the screen becomes visible, for
		// example after returning from a shop's detail page.
		String url = getString(R.string.interface_url) + getString(R.string.interface_find_user_collect_by_user_id);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("userId", userMsg.getUserId());
		
		asyncHttpClient.post(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int errorCode, Header[] headers,
					String errorStr, Throwable arg3) {
				if (errorCode == 408) {
					showToast("连接超时");
				}else {
					showToast(R.string.msg_server_error);
				}
				
				Log.e(TAG, "查看所有类型信息异常,errorCode:" + errorCode);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i("CollectActivity", "有有类型收藏：" + response.toString());
				
				try {
					JSONArray jsonArray = response.getJSONArray("userCollects");
					if (jsonArray != null) {
						// The list is cleared only after the "userCollects" array was found, so a
						// reply without it leaves the old rows in place.
						collectData.clear();
					
						jsonArray = response.getJSONArray("userCollects");
						ArrayList<HashMap<String, Object>> shopDaZhongTemp = new ArrayList<HashMap<String,Object>>();
						JSONObject josnObject;
						for (int i = 0; i < jsonArray.length(); i++) {
							josnObject = jsonArray.getJSONObject(i);
							HashMap<String, Object> shopItem = new HashMap<String, Object>();
							
							String fromBusiness = josnObject.getString("fromBusiness");
							// The source code picks the id prefix: "DP" adds "dazhong_", "AB" adds
							// "aibang_", and any other code keeps the bare id.
							if (fromBusiness.equals("DP")) {
								shopItem.put("shopId", daZhongFlag + josnObject.getString("shopId"));
							}else if (fromBusiness.equals("AB")) {
								shopItem.put("shopId", "aibang_" + josnObject.getString("shopId"));
							}else{
								shopItem.put("shopId", josnObject.getString("shopId"));
							}
							shopItem.put("fromBusiness", josnObject.getString("fromBusiness"));
							shopItem.put("shopName", josnObject.getString("shopName"));
							shopItem.put("shopType", "shopType");
							shopItem.put("shopAddress", "");
							shopItem.put("shopImage", josnObject.getString("shopIton"));
							shopItem.put("telephone", josnObject.getString("shopTel"));
							shopItem.put("shopLatitude", josnObject.getDouble("shopLat"));
							shopItem.put("shopLongitude", josnObject.getDouble("shopLng"));
							// Stored as an int here; getView still reads it through toString and
							// parseDouble, so 4 becomes 4.0 and shows as 80%.
							shopItem.put("shopScore", josnObject.getInt("shopScore"));
							// New rows always start with the delete icon hidden, whatever the
							// current mode is.
							shopItem.put("isHideDel", "-1");
							shopDaZhongTemp.add(shopItem);
						}
						
						collectData.addAll(shopDaZhongTemp);
						collectAdapter.notifyDataSetChanged();
					}else{
						collectData.clear();
						collectAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析查看所有类型收藏信息异常");
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 删除大众点评的收藏
	 * @param shopId
	 */
	private void delCollectShopDaZhong(String shopId){
		// Deletes by the id without a prefix, sent as hankowThamesId; success removes the row
		// saved in delCollectItem, as in delCollectShopAll.
		String url = getString(R.string.interface_url) + getString(R.string.interface_del_collect_shop_dazhong);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("userId", userMsg.getUserId());
		params.put("hankowThamesId", shopId);
		
		asyncHttpClient.post(url, params, new JsonHttpResponseHandler(){
			
			@Override
			public void onFailure(int errorCode, Header[] headers,
					String errorStr, Throwable arg3) {
				if (errorCode == 408) {
					showToast("连接超时");
				}else {
					showToast(R.string.msg_server_error);
				}
				
				Log.e(TAG, "删除收藏商店信息异常,errorCode:" + errorCode);
				dimssProgressBar();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					boolean delSuccess = response.getBoolean("flag");
					if (delSuccess) {
						showToast("删除成功");
						
						if (delCollectItem != -1) {
							collectData.remove(delCollectItem);
							delCollectItem = -1;
						}
						
						collectAdapter.notifyDataSetChanged();
					}else{
						showToast("删除失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析删除收藏商店信息异常");
					e.printStackTrace();
				}
				
				dimssProgressBar();
			}
		});
	}

	/**
	 * 查看指定id的大众商店信息
	 * @param shopId
	 */
	private void queryDaZhongShopDetailMsg(String shopId){
		// The query string for the GET request is built by DaZhongEncodeTool from these parameters
		// and the key that UserMsgUtil returns.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("business_id", shopId);
		paramMap.put("format", "json");
		
		String url = getString(R.string.interface_dazhong_find_businesses_detail_msg) + 
				DaZhongEncodeTool.getQueryString(paramMap, new UserMsgUtil(getApplicationContext()).getDaZhongKey());
		asyncHttpClient.get(url,new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				
				Log.e(TAG, "查看指定id的大众商店信息statusCode:" + statusCode + " response:" + responseString);
				dimssProgressBar();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG, "查看指定id的大众商店信息statusCode" + statusCode +" response:" + response);
				ArrayList<HashMap<String, Object>> shopTemp = new ArrayList<HashMap<String,Object>>();
				try {
					// Rows are added only when status is "OK"; any other status leaves the list as
					// it was.
					if (response.getString("status").equals("OK")) {
						JSONArray jsonArrayShop = response.getJSONArray("businesses");
						JSONObject jsonObj;
						for (int i = 0; i < jsonArrayShop.length(); i++) {
							jsonObj = jsonArrayShop.getJSONObject(i);
							HashMap<String, Object> shop = new HashMap<String, Object>();
							shop.put("shopId", daZhongFlag + jsonObj.getInt("business_id")) ;
							shop.put("shopName", jsonObj.getString("name")) ;
							shop.put("telephone", jsonObj.getString("telephone")) ;
							// Coordinates are stored as strings here, which the parseDouble reads
							// elsewhere also accept.
							shop.put("shopLatitude", jsonObj.getDouble("latitude") + "") ;
							shop.put("shopLongitude", jsonObj.getDouble("longitude") + "") ;
							shop.put("shopImage", jsonObj.getString("s_photo_url")) ;
							shop.put("shopScore", jsonObj.getDouble("avg_rating")) ;
							shop.put("shopType", "") ;
							shop.put("shopAddress", jsonObj.getString("address")) ;
							shop.put("isHideDel", "-1");
							shopTemp.add(shop);
						}
						
						// Appended rather than replacing the list, so the shops already shown
						// stay.
						collectData.addAll(shopTemp);
						collectAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					Log.e(TAG, "查看指定id的大众商店信息解析数据异常");
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 初始化进度条
	 */

	private int i = 0;
	/**
	 * Loop flag for the watchdog thread; dimssProgressBar or the timeout clears it, and the loop
	 * ends at its next one-second check.
	 */
	private boolean showProgressBar = false;
	private int timeCount = 0;
	/**
	 * Counted in one-second ticks, so the timeout fires after the 61st tick, since the check is
	 * timeCount > timeOut.
	 */
	private int timeOut = 60;//超时时间为1分钟
	public void initProgressBar() {
		// Built once in initParam; showProgressBar and dimssProgressBar reuse this one dialog.
		progressDialog = new ProgressDialog(this);

		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {

				// Dismissing the dialog stops each worker thread still running and logs its state.
				if (thread != null) {
					if (thread.isAlive() && !thread.isInterrupted()) {
						thread.interrupt();
					}

					Log.i(TAG, "线程已停止，线程状态：" + thread.isAlive());
				}
				
				if (threadDelCollect != null) {
					if (threadDelCollect.isAlive() && !threadDelCollect.isInterrupted()) {
						threadDelCollect.interrupt();
					}

					Log.i(TAG, "线程已停止，线程状态：" + threadDelCollect.isAlive());
				}
			}
		});
	}

	public void showProgressBar() {

		// If the dialog is already showing, this dismiss runs the dismiss listener, which
		// interrupts any query or delete thread still running, before the dialog is shown again.
		progressDialog.dismiss();
		progressDialog.show();

		showProgressBar = true;
		// The count restarts at zero for each call, so a new request gets its own full 60 seconds.
		timeCount = 0;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (showProgressBar) {
						Thread.sleep(1000);
						timeCount++;
						// Once the limit is passed, the flag is cleared so the loop ends, and the
						// main-thread handler closes the dialog and warns about the connection.
						if (timeCount > timeOut) {
							timeCount = 0;
							showProgressBar = false;
							Message msg = new Message();
							msg.arg1 = 1;
							handlerProgressBar.sendMessage(msg);
						}
					}
					Log.i(TAG, "计时线程已停止！");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Main-thread handler that only reacts to code 1, the timeout sent by the watchdog.
	 */
	private Handler handlerProgressBar = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {

			case 1:// 加载网络数据超时
				dimssProgressBar();
				showToast(R.string.msg_conn_bad);
				break;

			default:
				break;
			}
		};
	};

	public void dimssProgressBar() {

		// The flag is cleared before dismiss so the watchdog stops counting and sends no timeout
		// after the work ends.
		showProgressBar = false;
		progressDialog.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs after onCreate, so asyncHttpClient, collectData and the adapter already exist when
		// the load starts.
		queryCollectShopAll();
	}
	/*******************
	 * 收藏信息适配器
	 *********************************/
	class CollectAdapter extends BaseAdapter{
		private Context context;

		public CollectAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			// Reads the activity's collectData directly, so the row count always matches the list
			// last reported with notifyDataSetChanged.
			return collectData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolderCollect holder;
			if (convertView == null) {
				// A new row is inflated only when no recycled view is given; its child views are
				// then cached in a holder on the row's tag.
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_collect, null);
				holder = new ViewHolderCollect();
				holder.tvShopName = (TextView) convertView.findViewById(R.id.tvShopName);
				holder.tvShopType = (TextView) convertView.findViewById(R.id.tvShopType);
				holder.tvShopAddress = (TextView) convertView.findViewById(R.id.tvShopAddress);
				holder.ivShopImage = (ImageView) convertView.findViewById(R.id.ivShopImage);
				holder.ivBtnDelCollect = (ImageView) convertView.findViewById(R.id.ivBtnDel);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolderCollect) convertView.getTag();
			}
			
			holder.tvShopName.setText(collectData.get(position).get("shopName").toString());
			// The address field shows the telephone value; addresses are stored empty by most
			// loaders.
			holder.tvShopAddress.setText(collectData.get(position).get("telephone").toString());
			
			// Every score becomes a percentage in the same way, whatever its source: 3.5 gives
			// 70.0 and shows "70%", and zero or below shows "100%".
			double shopScore = Double.parseDouble(collectData.get(position).get("shopScore").toString());
			
			Log.i(TAG, collectData.get(position).get("shopId").toString());
			if (collectData.get(position).get("shopId").toString().indexOf(daZhongFlag) == -1) {//不是大众点评的
				
				if (collectData.get(position).get("shopId").toString().indexOf("aibang_") == -1) {//不是爱帮的
					shopScore *= 20;
					
					if (shopScore <= 0) {
						shopScore = 100;
					}
				}else {
					shopScore *= 20;
					
					if (shopScore <= 0) {
						shopScore = 100;
					}
				}
			}else {//大众点评的
				shopScore *= 20;
				
				if (shopScore <= 0) {
					shopScore = 100;
				}
			}
			
			holder.tvShopType.setText((int) shopScore + "%");
			//商铺图片
			
			boolean isImageHttp1 = collectData.get(position).get("shopImage").toString().toLowerCase().indexOf("http://") != -1;//存在网路地址
			boolean isImageHttp2 = collectData.get(position).get("shopImage").toString().toLowerCase().indexOf("https://") != -1;//存在网路地址
			
			if ( isImageHttp1 | isImageHttp2 ) {
				ImageLoader.getInstance().displayImage(collectData.get(position).get("shopImage").toString(), holder.ivShopImage);
			}else {
				ImageLoader.getInstance().displayImage(getString(R.string.interface_url) + "upload/" + collectData.get(position).get("shopImage").toString(), holder.ivShopImage);
			}
			
			// Hides the delete icon for "-1" and shows it for any other value, which the
			// delete-mode toggle sets to "1".
			if (collectData.get(position).get("isHideDel").toString().equals("-1")) {
				holder.ivBtnDelCollect.setVisibility(View.GONE);
			}else {
				holder.ivBtnDelCollect.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
	}

	/**
	 * Holds one row's child views so that recycled rows skip findViewById when they are bound
	 * again.
	 */
	class ViewHolderCollect{
		public TextView tvShopName;
		public TextView tvShopType;
		public TextView tvShopAddress;
		public ImageView ivShopImage;
		public ImageView ivBtnDelCollect;
	}
}
