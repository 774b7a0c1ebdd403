/*
 * Shows all reviews of one product whose id comes from the launching intent's productID extra.
 * initparam builds the list and adapter, and when a network is present queryProductReview posts
 * that id with AsyncHttpClient. On success the response is parsed into arrayListReview, the list
 * the adapter reads, and the list is refreshed. A timer thread started with the progress dialog
 * closes it with a connection toast after about a minute unless the response comes first. Each row
 * shows reviewer, text, date, read-only stars, medal icons derived from the reviewer's level score
 * and any shop reply, and tapping a row opens ReviewReplayProductActivity with that review's
 * fields.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

public class ReviewListActivity extends MyActivity {
    /*****************************************************************
     * 功能：「产品评论界面」：所有的评论； <接口>查询产品评论的接口；queryProductReview
     ****************************************************************/
    private static final String TAG = "ReviewListActivity";
    private AsyncHttpClient asyncHttpClient;
    /**
     * One map per review, keyed by the names read in getView and onItemClick; each successful
     * query replaces the whole list object, so the adapter reads this field on every call instead
     * of keeping its own reference.
     */
    private ArrayList<HashMap<String, Object>> arrayListReview;
    private ListView lvReview;
    private ReviewAdapter reviewAdapter;

    /**
     * Dispatches on msg.arg1: 1 refreshes the list and 2 shows a dialog saying there are no
     * reviews.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 1:
                    reviewAdapter.notifyDataSetChanged();
                    break;
                case 2:// 没有任何评论；
                    showMessageDialog(getString(R.string.msg_review_null));//没有评论时提示
                    break;
            }
        }
    };
    /**
     * The current timer thread; showProgressBar interrupts the previous one before replacing it,
     * and the dismiss listener inspects it.
     */
    private Thread thread;
    private ProgressDialog progressDialog;
    /**
     * Volatile because the timer thread polls it while the UI thread clears it.
     */
    private volatile boolean showProgressBar = false;
    /**
     * timeCount counts one-second passes of the current timer; the timeout fires once it exceeds
     * timeOut, on the 61st pass.
     */
    private int timeCount = 0, timeOut = 60;// 最长一分钟为限制；
    private Handler handlerProgressBar = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 1:
                    dimssProgressBar();
                    showToast(R.string.msg_conn_bad);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_list);
        initparam();
        setListener();

    }

    @Override
    public void getMessage(String serverMsg) {

    }

    private void initparam() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.review_list_tv_title);
        asyncHttpClient = new AsyncHttpClient();
        lvReview = (ListView) findViewById(R.id.lvReview);
        arrayListReview = new ArrayList<HashMap<String, Object>>();
        // The adapter is built once and kept; later queries only swap the data and call
        // notifyDataSetChanged.
        reviewAdapter = new ReviewAdapter(this);
        lvReview.setAdapter(reviewAdapter);
        initProgressBar();

        // 查询产品评论；接口；
        if (HttpRequest.isNetworkConnected(getApplicationContext())) {
            // queryProductReview also calls showProgressBar; that second call interrupts this
            // first timer, so only one timer counts.
            showProgressBar();
            queryProductReview();
        } else {
            showToast(R.string.msg_no_conn);
        }
    }

    private void setListener() {
        ImageView ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // Every row must hold non-null replyCommentId, createDate, reportUser and content values,
        // because toString is called on each one directly.
        lvReview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intentReviewReplay = new Intent();
                intentReviewReplay.putExtra("replyCommentId", arrayListReview
                        .get(position).get("replyCommentId").toString());
                intentReviewReplay.putExtra("userTime",
                        arrayListReview.get(position).get("createDate")
                                .toString());
                intentReviewReplay.putExtra("user",
                        arrayListReview.get(position).get("reportUser")
                                .toString());
                intentReviewReplay.putExtra("userReview",
                        arrayListReview.get(position).get("content").toString());
                intentReviewReplay.setClass(getApplicationContext(),
                        ReviewReplayProductActivity.class);

                startActivity(intentReviewReplay);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        UserMsgUtil shopMsgUtil = new UserMsgUtil(getApplicationContext());
        // The flag is cleared before querying, so one refresh request causes exactly one reload.
        if (shopMsgUtil.getIsReFreshShopProductReviewList()) {
            shopMsgUtil.setIsReFreshShopProductReviewList(false);
            queryProductReview();// 接口；查询所有评论接口
        }
    }

    /**
     * 查询产品评论接口；
     */
    private void queryProductReview() {
        // Showing the dialog here also covers the call from onRestart, which does not show it
        // itself.
        showProgressBar();
        String url = getString(R.string.interface_url)
                + getString(R.string.interface_query_product_review);
        RequestParams params = new RequestParams();
        // The productID extra of the launching intent is sent under the name productId.
        params.add("productId", getIntent().getStringExtra("productID"));
        asyncHttpClient.post(ReviewListActivity.this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseBody, Throwable e) {
                // A failed request closes the dialog and its timer and leaves the current list as
                // it was.
                showToast(R.string.msg_server_error);
                dimssProgressBar();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseBody) {
                // A body without the text "productId" is taken as an empty result: the list is
                // cleared and a toast shown instead of parsing.
                if (responseBody.indexOf("productId") != -1) {
                    JsonParse jsonParse = new JsonParse(getApplicationContext());
                    // Swaps in a new list object; getCount and getView read the field, so they
                    // show the new data after notifyDataSetChanged.
                    arrayListReview = jsonParse
                            .parseQueryProductReviewAndReplayList(responseBody);
                    reviewAdapter.notifyDataSetChanged();
                } else {
                    arrayListReview.clear();
                    reviewAdapter.notifyDataSetChanged();
                    showToast("还没有评论呐");
                }
                // Runs for both branches, stopping the timer and closing the dialog.
                dimssProgressBar();
            }
        });
    }


    /*************************
     * 计算等级（姑且假设积分等级与积分是正递增关系）
     *
     * @param levelScore
     * @return 等级
     ************************/
    public int calculateLevel(double levelScore) {
        // Solves level² + 4·level − levelScore/10 = 0 for its positive root and truncates it. For
        // 1200, c = −120, sqrt(16 + 480) ≈ 22.27, (−4 + 22.27) / 2 ≈ 9.13, giving level 9; a score
        // of 0 gives level 0, and 7250 gives exactly 25.
        double a = 1, b = 4, c = -(levelScore / 10);
        double levelNum = (-b + Math.sqrt(Math.pow(b, 2) - 4 * a * c)) / (2 * a);
        return (int) levelNum;
    }

    /**********************
     * 计算后连同等级图片所在的数组
     *
     * @param levelScore
     * @return intLevelCount[] 金牌,银牌和铜牌的个数
     *********************/
    public int[] showLevelImage(int levelScore) {
        // Splits the level into one gold per 25 levels, one silver per remaining 5 and one bronze
        // per remaining 1. For example level 9 gives [0, 1, 4], level 30 gives [1, 1, 0], level 25
        // gives [1, 0, 0] and level 0 gives [0, 0, 0].
        int[] intLevelCount = new int[3];// 等级个数数组

        int level = calculateLevel(levelScore);
        int tempLevel = level;
        int goldLevel = 0, afterGroldLevel1 = 0, afterGroldLevel2 = 0, afterGroldLevel3 = 0;
        // The shorter branches only skip counts that would be zero; unset array slots stay at
        // their default 0.
        if ((level % 25) == 0) {// 不需要银牌和铜牌,只需要金牌;
            goldLevel = level / 25;
            intLevelCount[0] = goldLevel;
        } else {// 需要金牌，银牌，铜牌；
            goldLevel = level / 25;
            intLevelCount[0] = goldLevel;

            afterGroldLevel1 = tempLevel % 25;
            tempLevel = afterGroldLevel1;
            if ((tempLevel % 5) == 0) {// 不需要铜牌，只需要金牌和银牌；
                afterGroldLevel2 = tempLevel / 5;
                intLevelCount[1] = afterGroldLevel2;
            } else {// 需要金牌，银牌，铜牌；三个都要；
                afterGroldLevel2 = tempLevel / 5;
                intLevelCount[1] = afterGroldLevel2;
                // tempLevel is set back to the remainder after the gold medals, so the % 5 below
                // gives the bronze count.
                tempLevel = afterGroldLevel1;

                afterGroldLevel3 = tempLevel % 5;
                intLevelCount[2] = afterGroldLevel3;
            }
        }

        return intLevelCount;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tied to this context, with interruption allowed, and then stops the
        // timer and closes the dialog.
        asyncHttpClient.cancelRequests(this, true);
        dimssProgressBar();
    }

    public void initProgressBar() {
        progressDialog = new ProgressDialog(this);
        // Touches outside the dialog do not close it, so the timer keeps running until a result or
        // the timeout.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The listener acts only once a timer thread has been created and logs whether
                // that thread is still alive.
                if (thread != null) {
                    if (thread.isAlive()) {
                        if (thread.isInterrupted()) {
                            thread.interrupt();
                        }
                    }
                    Log.i(TAG, "线程已停止，线程状态：" + thread.isAlive());
                }
            }
        });
    }

    /**
     * Like the first call, this closes any open dialog, resets the counter and starts a timer that
     * sleeps one second per pass while showProgressBar is true.
     */
    public void showProgressBar() {
        progressDialog.dismiss();
        progressDialog.show();
        showProgressBar = true;
        timeCount = 0;
        // Interrupting the old timer wakes it from its sleep and ends it through
        // InterruptedException. Without this, the old loop would keep running, because the flag is
        // set true again and both threads would share timeCount.
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (showProgressBar) {
                        Thread.sleep(1000);
                        timeCount++;
                        if (timeCount > timeOut) {
                            // Resetting the counter and clearing the flag ends this loop after the
                            // pass, so the timeout is posted once.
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
        });
        thread.start();
    }

    public void dimssProgressBar() {
        // Clearing the flag lets the timer leave its loop after its current sleep.
        showProgressBar = false;
        progressDialog.dismiss();
    }

    /**
     * Row count and row content come from the enclosing activity's arrayListReview on every call;
     * onItemClick also indexes that list by position instead of calling getItem.
     */
    class ReviewAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private Context context;

        public ReviewAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return arrayListReview.size();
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
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolderReview viewHolderReview;
            // Views are looked up once per inflated row and kept in a ViewHolderReview tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                        R.layout.listview_item_review_list, null);
                viewHolderReview = new ViewHolderReview();
                viewHolderReview.tvUser = (TextView) convertView
                        .findViewById(R.id.tvUser);
                viewHolderReview.tvContent = (TextView) convertView
                        .findViewById(R.id.tvContent);
                viewHolderReview.tvThanks = (TextView) convertView
                        .findViewById(R.id.tvThank);
                viewHolderReview.tvShopName = (TextView) convertView
                        .findViewById(R.id.tvReviewShoName);
                viewHolderReview.tvUserTime = (TextView) convertView
                        .findViewById(R.id.tvTime);
                viewHolderReview.tvShopTime = (TextView) convertView
                        .findViewById(R.id.tvShopTime);
                viewHolderReview.btnDel = (LinearLayout) convertView
                        .findViewById(R.id.btnDel);
                viewHolderReview.ratingBar = (RatingBar) convertView
                        .findViewById(R.id.ratingBar1);
                viewHolderReview.levelLayout = (LinearLayout) convertView
                        .findViewById(R.id.levelLayout);
                convertView.setTag(viewHolderReview);
            } else {
                viewHolderReview = (ViewHolderReview) convertView.getTag();
            }

            viewHolderReview.tvUser.setText(arrayListReview.get(position)
                    .get("reportUser").toString());
            viewHolderReview.tvContent.setText(arrayListReview.get(position)
                    .get("content").toString());

            viewHolderReview.tvUserTime.setText(arrayListReview.get(position)
                    .get("createDate").toString());
            // Consuming every touch and marking the bar as an indicator keeps the stars
            // display-only.
            viewHolderReview.ratingBar
                    .setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
            viewHolderReview.ratingBar.setIsIndicator(true);
            // productScore must be an integer string, since parseInt throws on anything else.
            viewHolderReview.ratingBar.setRating(Integer
                    .parseInt(arrayListReview.get(position).get("productScore")
                            .toString()));
            // A showDel value of "-1" hides the delete button, and any other value shows it.
            if (arrayListReview.get(position).get("showDel").toString()
                    .equals("-1")) {
                viewHolderReview.btnDel.setVisibility(View.GONE);
            } else {
                viewHolderReview.btnDel.setVisibility(View.VISIBLE);
            }

            // userLevelScore is parsed as an int and turned into gold, silver and bronze counts by
            // showLevelImage, one icon each.
            int[] levelCount = showLevelImage(Integer
                    .parseInt(arrayListReview.get(position)
                            .get("userLevelScore").toString()));
            // Recycled rows still hold earlier icons, so they are cleared first or they would pile
            // up.
            viewHolderReview.levelLayout.removeAllViews();
            if (levelCount[0] > 0) {
                for (int i = 0; i < levelCount[0]; i++) {
                    ImageView ivLevel = new ImageView(context);
                    ivLevel.setImageResource(R.drawable.gold);
                    viewHolderReview.levelLayout.addView(ivLevel);
                }
            }
            if (levelCount[1] > 0) {
                for (int i = 0; i < levelCount[1]; i++) {
                    ImageView ivLevel = new ImageView(context);
                    ivLevel.setImageResource(R.drawable.silver);
                    viewHolderReview.levelLayout.addView(ivLevel);
                }
            }
            if (levelCount[2] > 0) {
                for (int i = 0; i < levelCount[2]; i++) {
                    ImageView ivLevel = new ImageView(context);
                    ivLevel.setImageResource(R.drawable.cuprum);
                    viewHolderReview.levelLayout.addView(ivLevel);
                }
            }

            // Both branches set visibility because rows are recycled: a row without a reply must
            // hide any reply text left from a previous review.
            if (arrayListReview.get(position).get("commentId").toString()
                    .equals("")) {// 没有店家回复评论，此时commentId为空值；
                viewHolderReview.tvShopName.setText("");
                viewHolderReview.tvThanks.setText("");
                viewHolderReview.tvShopTime.setText("");
                viewHolderReview.tvShopName.setVisibility(View.GONE);
                viewHolderReview.tvThanks.setVisibility(View.GONE);
                viewHolderReview.tvShopTime.setVisibility(View.GONE);
            } else {// 设置店家回复评论；
                viewHolderReview.tvShopName.setVisibility(View.VISIBLE);
                viewHolderReview.tvThanks.setVisibility(View.VISIBLE);
                viewHolderReview.tvShopTime.setVisibility(View.VISIBLE);
                viewHolderReview.tvShopName.setText(arrayListReview.get(
                        position).get("shopName").toString());
                viewHolderReview.tvThanks
                        .setText(arrayListReview.get(position)
                                .get("shopContent").toString());
                viewHolderReview.tvShopTime.setText(arrayListReview
                        .get(position).get("shopCreateDate").toString());
            }
            return convertView;
        }
    }

    /*****************************************************************
     * 所有的评论； adapter的item实体类；
     ****************************************************************/
    class ViewHolderReview {
        public TextView tvUser, tvContent, tvThanks, tvShopName, tvUserTime,
                tvShopTime;// 用户名，评论内容，底部感谢店的评论内容，店的名字，用户评论时间，店真实回复时间
        public LinearLayout btnDel, levelLayout;// 删除评论的按钮，等级的规则的分布使用预留框；
        public RatingBar ratingBar;// 星号
    }
}
