/*
 * Registers a receiver for the app's broadcast in onResume and unregisters it in onPause. Only the
 * activity in the foreground therefore gets getMessage calls, with the serverMsg extra as the
 * text. Subclasses also get short toasts and a message dialog with a single OK button.
 */
package com.dralaren.mapshopuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

/**
 * 所有界面的父类：提示信息，以及接收MyService转发的聊天服务器信息
 */
public abstract class MyActivity extends Activity {
	// MyService收到聊天服务器的一行信息后发送此广播，交给当前界面的getMessage
	private BroadcastReceiver serverMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getMessage(intent.getStringExtra("serverMsg"));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("com.dralaren.broadcast");
		// From API 33 the receiver is marked not exported, so only this app's broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(serverMsgReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(serverMsgReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Subclasses overriding either method must call
		// super to keep the two balanced.
		unregisterReceiver(serverMsgReceiver);
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showMessageDialog(String message) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * 聊天服务器发来的信息（一行JSON）
	 */
	public abstract void getMessage(String serverMsg);
}
