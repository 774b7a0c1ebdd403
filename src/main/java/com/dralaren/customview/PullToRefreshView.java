/*
 * Moves the header, the list and the footer together by rewriting only the header's topMargin.
 * onInterceptTouchEvent records the down position and claims a vertical move once the list is at
 * an edge. onTouchEvent then shifts the margin by half the finger's travel and flips the arrow at
 * the threshold. On release the margin either snaps back to -headerHeight or is pinned in a
 * refreshing position while the listener runs. The state stays REFRESHING, which blocks new pulls,
 * until the matching on…RefreshComplete() resets it.
 */
package com.dralaren.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralaren.mapshopuser.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 包住列表的纵向布局：列表在顶部时下拉显示头部并回调onHeaderRefresh（刷新），
 * 列表在底部时上拉显示尾部并回调onFooterRefresh（加载更多）。
 * 头部在列表上方、尾部在列表下方，平时都在可见区域之外；拉动时改变头部的topMargin使整体上下移动。
 * 松手时拉出的距离够了就进入刷新状态，直到调用对应的on…RefreshComplete()
 */
public class PullToRefreshView extends LinearLayout {
	// 头部、尾部的状态
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	// 拉动方向
	private static final int PULL_DOWN_STATE = 0;
	private static final int PULL_UP_STATE = 1;

	private View mHeaderView;
	private View mFooterView;
	private AdapterView<?> mAdapterView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private ImageView mHeaderImageView;
	private ImageView mFooterImageView;
	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	private TextView mHeaderTextView;
	private TextView mFooterTextView;
	private TextView mHeaderUpdateTextView;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	/**
	 * Direction chosen by isRefreshViewScroll when the pull is claimed. onTouchEvent and
	 * changingHeaderViewTopMargin both branch on it, so it must be set before a MOVE reaches
	 * onTouchEvent.
	 */
	private int mPullState;
	/**
	 * Screen Y of the last handled event. During interception the delta is measured from the DOWN
	 * position; inside onTouchEvent it is measured from the previous MOVE.
	 */
	private int mLastMotionY;
	private int mTouchSlop;
	// 箭头翻转动画
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// Rotates the arrow 180° about its own centre in 250 ms. fillAfter keeps the arrow turned
		// until the reverse animation runs.
		mFlipAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		// 头部放在最前面，向上移出可见区域
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		// The header has not been laid out yet, so it is measured by hand to know how far to hide
		// it.
		mHeaderViewHeight = measureHeight(mHeaderView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		// A negative margin equal to the header's height places the header just above the visible
		// area. This resting value is what every snap-back and completion restores.
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, 0, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 尾部放在布局里的列表之后
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterViewHeight = measureHeight(mFooterView);
		// onFinishInflate runs after the XML children are added, so appending the footer without
		// an index puts it after the list.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));

		// If several children are AdapterViews, the last one found is kept.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	/**
	 * Measures a view before layout. A positive fixed layout height is used exactly; otherwise the
	 * height is measured unconstrained, so wrap_content gives the natural height. The width is
	 * left unspecified because only the height is read.
	 */
	private int measureHeight(View view) {
		int height = view.getLayoutParams().height;
		int heightSpec = height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
		return view.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// 拉动的距离超过系统的滑动阈值，且列表已在顶部（下拉）或底部（上拉）时，由本布局接管
			return isRefreshViewScroll(y - mLastMotionY);
		}
		return false;
	}

	/**
	 * Claims the gesture only when no refresh is running and the move reaches the touch slop. A
	 * downward pull needs an empty list, or item 0 first with its top not above the top padding.
	 * An upward pull needs the last adapter item visible with its bottom inside the bottom
	 * padding. Example: slop 8 and delta 5 gives false; delta -20 with the last item flush gives
	 * PULL_UP_STATE.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING
				|| Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		if (deltaY > 0) {
			View first = mAdapterView.getChildAt(0);
			// 空列表或第一项完整显示在顶部
			if (first == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& first.getTop() >= mAdapterView.getPaddingTop())) {
				mPullState = PULL_DOWN_STATE;
				return true;
			}
		} else {
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// 最后一项完整显示在底部
			if (last != null && mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom()) {
				mPullState = PULL_UP_STATE;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 只处理由onInterceptTouchEvent接管的拉动
			return false;
		case MotionEvent.ACTION_MOVE:
			// Per-event delta, because mLastMotionY is updated after each MOVE below.
			int deltaY = y - mLastMotionY;
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else {
				footerPrepareToRefresh(deltaY);
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release is decided by the margin alone. A down pull refreshes at margin ≥ 0, meaning
			// the header is fully shown. An up pull loads at margin ≤ -(header+footer). Example:
			// header 60 and footer 50: -115 loads more, -100 snaps back to -60.
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN_STATE) {
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else {
				if (-topMargin >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			break;
		}
		// Every event after interception is consumed here, so the list receives none of it until
		// the next gesture.
		return true;
	}

	/**
	 * 下拉中：头部完全露出时提示松开刷新
	 */
	private void headerPrepareToRefresh(int deltaY) {
		int topMargin = changingHeaderViewTopMargin(deltaY);
		if (topMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText(R.string.pull_to_refresh_release_label);
			mHeaderImageView.clearAnimation();
			mHeaderImageView.startAnimation(mFlipAnimation);
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (topMargin < 0 && mHeaderState == RELEASE_TO_REFRESH) {
			mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
			mHeaderImageView.clearAnimation();
			mHeaderImageView.startAnimation(mReverseFlipAnimation);
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	/**
	 * 上拉中：尾部完全露出时提示松开加载
	 */
	private void footerPrepareToRefresh(int deltaY) {
		int topMargin = changingHeaderViewTopMargin(deltaY);
		// The footer is fully shown once the content has moved up by the footer's height past
		// rest. Example: header 60 and footer 50 needs a margin of -110 or less.
		boolean shown = -topMargin >= mHeaderViewHeight + mFooterViewHeight;
		if (shown && mFooterState != RELEASE_TO_REFRESH) {
			mFooterTextView.setText(R.string.pull_to_refresh_footer_release_label);
			mFooterImageView.clearAnimation();
			mFooterImageView.startAnimation(mFlipAnimation);
			mFooterState = RELEASE_TO_REFRESH;
		} else if (!shown && mFooterState == RELEASE_TO_REFRESH) {
			mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
			mFooterImageView.clearAnimation();
			mFooterImageView.startAnimation(mReverseFlipAnimation);
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/**
	 * 按手指移动距离的一半移动头部（拉动的阻力），不越过头部的初始位置，返回新的topMargin
	 */
	private int changingHeaderViewTopMargin(int deltaY) {
		// Halving gives the drag resistance, and integer division truncates, so a 1-pixel move
		// changes nothing. Example: margin -60 with delta 30 gives -45. The clamp stops a down
		// pull going above rest and an up pull going below it.
		int topMargin = getHeaderTopMargin() + deltaY / 2;
		if (mPullState == PULL_DOWN_STATE) {
			topMargin = Math.max(topMargin, -mHeaderViewHeight);
		} else {
			topMargin = Math.min(topMargin, -mHeaderViewHeight);
		}
		setHeaderTopMargin(topMargin);
		return topMargin;
	}

	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		// REFRESHING is set first so isRefreshViewScroll rejects new pulls. Margin 0 keeps the
		// whole header in view.
		setHeaderTopMargin(0);
		mHeaderImageView.clearAnimation();
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// Holds the content pushed up by the footer's full height, so the footer stays visible
		// while loading.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterImageView.clearAnimation();
		mFooterImageView.setVisibility(View.GONE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * 刷新完成，收起头部并记下更新时间
	 */
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		mHeaderUpdateTextView.setText("最近更新:"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		mHeaderUpdateTextView.setVisibility(View.VISIBLE);
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * 加载完成，收起尾部
	 */
	public void onFooterRefreshComplete() {
		// Both ends share the same resting margin, because the footer is revealed only by moving
		// the header further up.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
		mFooterState = PULL_TO_REFRESH;
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again requests a new layout; changing the field alone would not move
		// the views.
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mOnHeaderRefreshListener = l;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		mOnFooterRefreshListener = l;
	}
}
