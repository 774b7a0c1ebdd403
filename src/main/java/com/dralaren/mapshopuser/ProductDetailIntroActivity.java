/*
 * Shows a product description passed in through the launching Intent, with a back button that
 * closes the screen, and carries a wait dialog guarded by a background timer. showProgressBar
 * opens the dialog and starts a thread that counts seconds while the shared showProgressBar flag
 * is set. Once the count passes timeOut, the thread posts a message that handlerProgressBar
 * handles on the main thread by closing the dialog and warning of a bad connection. Dismissing the
 * dialog interrupts the timer thread through the dismiss listener, so initProgressBar must run
 * before showProgressBar.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ProductDetailIntroActivity extends MyActivity {
    
    private static final String TAG = "ProductDetailIntroActivity";
    
    private ImageView ivBtnBack;
    private TextView tvProductIntro;
    private ProgressDialog progressDialog;
    /**
     * Loop condition of the timer thread; it is written by both the UI thread and that thread.
     */
    private boolean showProgressBar = false;
    private Thread thread;
    private int timeCount = 0;
    /**
     * Seconds allowed: the check is timeCount > timeOut, so with 60 the timeout fires after the
     * 61st one-second tick.
     */
    private int timeOut = 60;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail_intro);
        
        initParam();
        setListener();
        goWork();
        initProgressBar();
    }
    
    private void initParam(){
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText("商品描述");
        
        ivBtnBack = (ImageView)findViewById(R.id.ivBtnBack);
        tvProductIntro = (TextView)findViewById(R.id.tvProductIntro);
        // Text comes from the "productDesc" extra set by whoever starts this screen.
        tvProductIntro.setText(getIntent().getStringExtra("productDesc"));
        
        ivBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void setListener(){
        
    }
    
    private void goWork(){
        
    }

    @Override
    public void getMessage(String serverMsg) {
    }
    
    /**
     * Built on the main thread with the activity, so its handleMessage runs there and may touch
     * the dialog and show toasts for messages sent from the timer thread.
     */
    private Handler handlerProgressBar = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 1: // 等待超时
                    dimssProgressBar();
                    showToast(R.string.msg_conn_bad);
                    break;
            }
        }
        
    };
    
    /**
     * 初始化等待组件
    */
    public void initProgressBar(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Interrupting wakes the sleeping timer, so it exits through the
                // InterruptedException path instead of waiting out its next second.
                if(thread != null){
                    if(thread.isAlive() && !thread.isInterrupted()){
                        thread.interrupt();
                    }
                    Log.i(TAG, "线程已停止，线程状态：" + thread.isAlive());
                }
            }
        });
    }
    
    /**
     * 显示等待组件
    */
    public void showProgressBar(){
        // If an earlier dialog is still shown, this dismiss fires the listener and stops the
        // previous timer before the thread field is replaced.
        progressDialog.dismiss();
        progressDialog.show();
        showProgressBar = true;
        timeCount = 0;
        
        thread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    while(showProgressBar){
                        Thread.sleep(1000);
                        timeCount++;
                        if(timeCount > timeOut){
                            // Clearing the flag ends the loop after this tick, so the timeout
                            // message is sent once per showProgressBar call.
                            timeCount = 0;
                            showProgressBar = false;
                            Message mainMessage = new Message();
                            mainMessage.arg1 = 1;
                            handlerProgressBar.sendMessage(mainMessage);
                        }
                    }
                    Log.i(TAG, "计时线程已停止！");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
            }
        });
        thread.start();
    }
    
    /**
     * 取消等待组件
    */
    public void dimssProgressBar(){
        // Clearing the flag first lets a timer that is between sleeps leave its loop even if the
        // interrupt misses it.
        showProgressBar = false;
        progressDialog.dismiss();
    }
}
