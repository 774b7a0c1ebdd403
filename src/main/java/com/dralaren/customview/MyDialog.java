/*
 * A confirm dialog with a message and two buttons that reports the user's choice through
 * OnCustomDialogBackListener: true for the yes button, false for cancel. Views are looked up in
 * onCreate, so setMsg and setYesButtonText work only after the dialog has been created, for
 * example after show().
 */
package com.dralaren.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralaren.mapshopuser.R;

public class MyDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private OnCustomDialogBackListener backCancel, backYes;
	private TextView bYes, bCancel;
	private TextView tvMsg;

	public MyDialog(Context context) {
		super(context);
		this.context = context;
	}

	public MyDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public MyDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	public MyDialog(Context context, int theme,
			OnCustomDialogBackListener OnCustomDialogBackListenerBackYes) {
		super(context, theme);
		this.context = context;
		// This constructor sets only the yes listener, and the cancel listener has to come from
		// setCancelListen.
		backYes = OnCustomDialogBackListenerBackYes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydialog);
		initParam();
	}

	public void setCancelListen(OnCustomDialogBackListener OnCustomDialogBackListenerCancel) {
		backCancel = OnCustomDialogBackListenerCancel;
	}

	public void setYesListen(OnCustomDialogBackListener OnCustomDialogBackListenerYes) {
		backYes = OnCustomDialogBackListenerYes;
	}

	private void initParam() {
		 // These ids must exist in R.layout.mydialog, which onCreate sets as the content just
		 // before this call.
		 bYes=(TextView)findViewById(R.id.dialog_button_ok);
		 bCancel=(TextView)findViewById(R.id.dialog_button_cancel);
		 tvMsg=(TextView)findViewById(R.id.tvMsg);
		bYes.setOnClickListener(this);
		bCancel.setOnClickListener(this);
	}
	public void setMsg(String msg)
	{
		tvMsg.setText(msg);
	}
	public void setYesButtonText(String msg)
	{
		bYes.setText(msg);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_button_ok:
			backYes.backMessage(true);
			break;
		case R.id.dialog_button_cancel:
			backCancel.backMessage(false);
			break;
		default:
			break;
		}
	}

	public interface OnCustomDialogBackListener {
		void backMessage(boolean flag);
	}
}
