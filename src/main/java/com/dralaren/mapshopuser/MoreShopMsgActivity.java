/*
 * Loads one shop's details from the server and shows them, and offers two bottom popups: one to
 * call the shop and one to pick a way to get there. onCreate inflates the layout, binds the views,
 * starts a background request, builds both popups, then wires the click listeners. The worker
 * thread posts the request, parses a successful reply into the shared hashMap and sends a code in
 * arg1 to the handler, which fills the views on the main thread. The phone-number click and the
 * call popup both read hashMap, so they depend on a load having ended with code 6.
 */
package com.dralaren.mapshopuser;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;

import java.util.HashMap;
import java.util.Map;

/**
 * 显示更多商家信息类
 */
public class MoreShopMsgActivity extends MyActivity implements View.OnClickListener {
	/**
	 * Log tag for the reply text and for connection failures.
	 */
	private static final String TAG = "MoreShopMsgActivity";
	
	private Button iv_btn_MapLocation;
	private TextView tvCall;
	private TextView tvShopType;
	private TextView tvShopName;
	private TextView tvShopTel;
	private TextView tvShopAdress;
	private TextView tvShopBuyTime;
	private TextView tvShopBuyDate;
	private TextView tvNearAddress;
	private TextView tvGoThis;
	private ImageView ivBtnChooseToHome;
	private ImageView ivBtnBack;//返回
	
	
	private PopupWindow popupWindowCall;
	private PopupWindow popupWindowGoThis;
	
	/**
	 * Shop fields keyed by name, written once by the worker thread in getServerShopMsg and then
	 * read by the handler and the call popup. Values are read with toString, and an empty string
	 * or the literal text "null" is treated as absent.
	 */
	private HashMap hashMap;
	
	/**
	 * Built as a field while the activity is constructed on the main thread, so it binds to the
	 * main looper and handleMessage may touch views. arg1 carries 5 for a request error, 6 when
	 * hashMap has been filled, and 7 when the reply holds no id.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.arg1) {
				case 5:
					showToast(R.string.msg_server_error);
					break;
				case 6:
					//如果存在商家名称，就显示，不存在则为"商家名称:"
					if (hashMap.get("shopName").toString().equals("") || hashMap.get("shopName").toString().equals("null")) {
						tvShopName.setText("商家名称:");
					} else {
						tvShopName.setText("商家名称:" + hashMap.get("shopName").toString());
					}
					//如果存在商家电话号，就显示，不存在则为"电话:"
					if (hashMap.get("telephone").toString().equals("") || hashMap.get("telephone").toString().equals("null")) {
						tvShopTel.setText("电话:");
					} else {
						tvShopTel.setText("电话:" + hashMap.get("telephone").toString());
					}
					//如果存在商家地址，就显示，不存在则为"地址:"
					if (hashMap.get("shopAddress").toString().equals("") || hashMap.get("shopAddress").toString().equals("null")) {
						tvShopAdress.setText("地址:");
					} else {
						tvShopAdress.setText("地址:" + hashMap.get("shopAddress").toString());
					}
					//如果存在商家附近地址，就显示，不存在则为""
					if (hashMap.get("shopNearBy").toString().equals("") || hashMap.get("shopNearBy").toString().equals("null")) {
						tvNearAddress.setText("");
					} else {
						tvNearAddress.setText(hashMap.get("shopNearBy").toString());
					}
					//如果存在商家营业时间，就显示，不存在则为""
					if (hashMap.get("shopOpenTime").toString().equals("") || hashMap.get("shopOpenTime").toString().equals("null")) {
						tvShopBuyTime.setText("");
					} else {
						tvShopBuyTime.setText(hashMap.get("shopOpenTime").toString());
					}
					//设置所有营业的天
					String shopDate = hashMap.get("shopOpenDate").toString();
					String strTemp = "";
					if (shopDate.equals("") || shopDate.equals("null")) {
						 tvShopBuyDate.setText("");
					} else {
						if (shopDate.indexOf("0") != -1) {
							strTemp = strTemp + "周一,";
						}
						if (shopDate.indexOf("1") != -1) {
							strTemp = strTemp + "周二,";
						}
						if (shopDate.indexOf("2") != -1) {
							strTemp = strTemp + "周三,";
						}
						if (shopDate.indexOf("3") != -1) {
							strTemp = strTemp + "周四,";
						}
						if (shopDate.indexOf("4") != -1) {
							strTemp = strTemp + "周五,";
						}
						if (shopDate.indexOf("5") != -1) {
							strTemp = strTemp + "周六,";
						}
						if (shopDate.indexOf("6") != -1) {
							strTemp = strTemp + "周七,";
						}
						// If the value has no digit from 0 to 6, nothing was appended, so this
						// view keeps its previous text instead of being cleared.
						if (!strTemp.equals("")) {
							tvShopBuyDate.setText(strTemp.substring(0, strTemp.length() - 1));
						}
					}
					//如果支持送货到家
					if (hashMap.get("delivery").toString().equals("y")) {
						ivBtnChooseToHome.setImageResource(R.drawable.choose);
					} 
					//如果存在商家营业范围，就显示，不存在则为""
					if (hashMap.get("shopTypes").toString().equals("") || hashMap.get("shopTypes").toString().equals("null")) {
						tvShopType.setText("");
					} else {
						tvShopType.setText(hashMap.get("shopTypes").toString() + "    ");//字符串后面最后要添加4个空格
					}
					break;
				case 7:
					showToast("获取商店信息失败");
					break;
			}
		}
	};
	
	/**
	 * Overridden with an empty body; this screen gets its data through the handler instead.
	 */
	@Override
	public void getMessage(String serverMessage) {
		
	}
	
	//生命周期方法
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_shop_msg);
		// initParam must run before setListener, because it assigns the views that setListener
		// attaches listeners to.
		initParam();
		setListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	/**
	 * Binds every view, starts the request and builds both popups. The request thread may finish
	 * at any time after this, but its result reaches the views only through the handler.
	 */
	private void initParam() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("更多资料");
		tvShopName = (TextView) findViewById(R.id.tvShopName);
		tvShopTel = (TextView) findViewById(R.id.tvShopTel);
		tvShopAdress = (TextView) findViewById(R.id.tvShopAddress);//商店详细地址
		tvNearAddress = (TextView) findViewById(R.id.tvNearAddress);
		iv_btn_MapLocation = (Button) findViewById(R.id.ivMapLocation);//地图logo
		ivBtnChooseToHome = (ImageView) findViewById(R.id.ivShopToHome);
		tvShopBuyDate = (TextView) findViewById(R.id.tvShopBuyDate);
		tvShopBuyTime = (TextView) findViewById(R.id.tvShopBuyTime);
		tvShopType = (TextView) findViewById(R.id.tvShopType);
		tvGoThis = (TextView) findViewById(R.id.tvGoThis);
		tvShopAdress = (TextView) findViewById(R.id.tvShopAddress);
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		// Lets a long list of shop types scroll inside its TextView instead of being cut off.
		tvShopType.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		//获取商店信息
		getServerShopMsg();
		//加载popupwindow
		createPopupWindowCall();//电话
		createPopupWindowGoThis();//去这里
	}
	
	private void setListener() {
		iv_btn_MapLocation.setOnClickListener(this);
		ivBtnBack.setOnClickListener(this);
		tvShopTel.setOnClickListener(this);
		tvGoThis.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ivBtnBack://返回
				this.finish();
				break;
			case R.id.tvShopTel://电话
				// hashMap stays null until a load ends with 6; until then there is no number to call.
				if (hashMap == null)
					break;
				// Shows the stored number in the popup's own field. Tapping that field then dials
				// the same number, read again from hashMap.
				tvCall.setText(hashMap.get("telephone").toString());
				// Both popups anchor to the registerLayout view of this activity's layout and
				// appear at the bottom centre with no offset.
				popupWindowCall.showAtLocation((View) findViewById(R.id.registerLayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.tvGoThis://去这里
				//加载popupwindow
				popupWindowGoThis.showAtLocation((View) findViewById(R.id.registerLayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
		}
	}
	
	/**
	 * 获取服务器商店信息
	 */
	private void getServerShopMsg() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The endpoint URL is the base interface address followed by the query path, both
				// taken from string resources.
				String path = MoreShopMsgActivity.this.getString(R.string.interface_url) + MoreShopMsgActivity.this.getString(R.string.interface_query_more_shop_msg);
				Map<String,String> params = new HashMap<String,String>();
				// The shop id comes from the "shopId" extra of the Intent that opened this screen.
				params.put("id", MoreShopMsgActivity.this.getIntent().getStringExtra("shopId"));
				Message msg = new Message();
				String strBackMsg = null;
				try {
					strBackMsg = HttpRequest.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "serverBackMsg:" + strBackMsg);
					// Any reply that contains "id" anywhere counts as success. hashMap is assigned
					// here, on the worker thread, before the message is sent, so the handler finds
					// it filled when it handles code 6.
					if (strBackMsg.indexOf("id") != -1) {//解析成功
						msg.arg1 = 6;
						JsonParse jsonParse = new JsonParse(MoreShopMsgActivity.this.getApplicationContext());
						hashMap = jsonParse.parseQueryMoreShopMsg(strBackMsg);
					} else if (strBackMsg.indexOf("id") == -1) {
						msg.arg1 = 7;
					} else {
						msg.arg1 = 4;//提示信息错误
					}
				} catch (Exception e) {
					// Any exception thrown by the request or by parsing ends in code 5, which the
					// handler shows as a server-error toast.
					msg.arg1 = 5;
					Log.e(TAG, "获取商店信息，连接服务器异常");
					e.printStackTrace();
				}
				// One message is sent per request, whichever branch ran.
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * 创建电话弹出框
	 */
	private void createPopupWindowCall() {
		//加载PopupWindow需要布局文件popupwindow_call.xml
		View viewCall = this.getLayoutInflater().inflate(R.layout.popupwindow_call, null, false);
		//将布局文件交给PopupWindow（分别设置宽和高）
		popupWindowCall = new PopupWindow(viewCall, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		//设置可处理外部点击事件
		popupWindowCall.setOutsideTouchable(true);
		//设置可聚焦
		popupWindowCall.setFocusable(true);
		//设置可触摸
		popupWindowCall.setTouchable(true);
		//设置背景图片，设置对话框背景，不是出现这个popupwindow的view的背景
		popupWindowCall.setBackgroundDrawable(new BitmapDrawable());
		//设置动画
		popupWindowCall.setAnimationStyle(R.style.PopupAnimation);//对应了style.xml的PopupAnimation
		//当电话号码被点击时
		tvCall = (TextView) viewCall.findViewById(R.id.tvTelNumber);
		// ACTION_CALL places the call at once without showing the dialer, so the app needs the
		// CALL_PHONE permission. The number is read from hashMap at the moment of the click.
		tvCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//框消失
				popupWindowCall.dismiss();
				//打电话
				Intent intentService = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + hashMap.get("telephone").toString()));  
				//启动  
				startActivity(intentService); 
			}
		});
		//当取消键被点击时
		TextView tvCancel = (TextView) viewCall.findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowCall.dismiss();
			}
		});
	}
	
	/**
	 * 创建去这里弹出框
	 */
	private void createPopupWindowGoThis() {
		//加载PopupWindow需要布局文件popupwindow_go_this.xml
		View viewGoThis = this.getLayoutInflater().inflate(R.layout.popupwindow_go_this, null, false);
		//将布局文件交给PopupWindow（分别设置宽和高）
		popupWindowGoThis = new PopupWindow(viewGoThis, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		//设置可处理外部点击事件
		popupWindowGoThis.setOutsideTouchable(true);
		//设置可聚焦
		popupWindowGoThis.setFocusable(true);
		//设置可触摸
		popupWindowGoThis.setTouchable(true);
		//设置背景图片，设置对话框背景，不是出现这个popupwindow的view的背景
		popupWindowGoThis.setBackgroundDrawable(new BitmapDrawable());
		//设置动画
		popupWindowGoThis.setAnimationStyle(R.style.PopupAnimation);//对应了style.xml的PopupAnimation
		//当步行被点击
		TextView tvWalk = (TextView) viewGoThis.findViewById(R.id.tvWalk);
		// Each of the four travel options only shows a toast naming the mode and closes the popup;
		// none of them starts navigation.
		tvWalk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showToast("步行");
				popupWindowGoThis.dismiss();
			}
		});
		//当公交被点击
		TextView tvBus = (TextView) viewGoThis.findViewById(R.id.tvBus);
		tvBus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showToast("公交");
				popupWindowGoThis.dismiss();
			}
		});
		//当开车被点击
		TextView tvCar = (TextView) viewGoThis.findViewById(R.id.tvCar);
		tvCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showToast("驾车");
				popupWindowGoThis.dismiss();
			}
		});
		//当自定义被点击
		TextView tvCustom = (TextView) viewGoThis.findViewById(R.id.tvCustom);
		tvCustom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showToast("自定义");
				popupWindowGoThis.dismiss();
			}
		});
		//当取消键被点击时
		TextView tvCancel = (TextView) viewGoThis.findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowGoThis.dismiss();
			}
		});
	}
}
