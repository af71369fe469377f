/*
 * The wrapped list is the first inflated child, and the header and footer tips are added around
 * it. Gestures are only watched: a vertical drag past the slop at an edge sets mRefreshing, shows
 * the matching tip and calls the listener. No new refresh starts until the owner calls a complete
 * method.
 */
package com.lorderex.share.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderex.share.activity.R;

/**
 * 包住一个列表(ListView/GridView): 在顶部下拉时回调 OnHeaderRefreshListener, 在底部上拉时回调
 * OnFooterRefreshListener; 刷新中显示头部/尾部提示, onXxxRefreshComplete() 后隐藏.
 */
public class PullToRefreshView extends LinearLayout {

	private AdapterView<?> mAdapterView;
	private TextView mHeaderView;
	private TextView mFooterView;
	private float mLastY;
	private int mTouchSlop;
	/**
	 * Shared by both directions, so a header refresh also blocks footer refreshes until it is
	 * completed.
	 */
	private boolean mRefreshing;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mHeaderView = createTipView();
		mFooterView = createTipView();
	}

	private TextView createTipView() {
		TextView view = new TextView(getContext());
		// 10 dp converted to pixels, for example 15 px on a density-1.5 screen.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		view.setPadding(0, padding, 0, padding);
		view.setGravity(Gravity.CENTER);
		view.setText(R.string.refresh);
		view.setVisibility(View.GONE);
		return view;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must declare the list as its first child, since it is taken and cast here
		// after inflation.
		mAdapterView = (AdapterView<?>) getChildAt(0);
		// 列表占满余下的高度, 头部和尾部显示时不会被挤出
		mAdapterView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		// The header goes in at index 0 above the list and the footer is appended after it, giving
		// header, list, footer.
		addView(mHeaderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 只观察手势, 不拦截: 列表自己的滑动距离超过 touch slop 后会禁止父视图拦截, 所以一次手势通常只触发一次
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Measured from the DOWN position, not from the previous move, so the slop test is on
			// total drag distance.
			float deltaY = e.getY() - mLastY;
			if (mRefreshing || Math.abs(deltaY) < mTouchSlop)
				break;
			// A positive delta is a downward pull.
			if (deltaY > 0 && isAtTop()) {
				mRefreshing = true;
				mHeaderView.setVisibility(View.VISIBLE);
				if (mOnHeaderRefreshListener != null)
					mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (deltaY < 0 && isAtBottom()) {
				mRefreshing = true;
				mFooterView.setVisibility(View.VISIBLE);
				if (mOnFooterRefreshListener != null)
					mOnFooterRefreshListener.onFooterRefresh(this);
			}
			break;
		}
		// Never intercepting leaves all scrolling to the list.
		return false;
	}

	private boolean isAtTop() {
		View first = mAdapterView.getChildAt(0);
		// An empty list counts as being at the top; otherwise the first item must be position 0
		// and its top must not be above the list's top edge.
		return first == null || (mAdapterView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
	}

	private boolean isAtBottom() {
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		// An empty list also counts as being at the bottom; otherwise the last adapter item must
		// be visible and its bottom edge must fit inside the list height.
		return last == null || (mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight());
	}

	/**
	 * Either complete method clears the shared flag but hides only its own tip.
	 */
	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		mHeaderView.setVisibility(View.GONE);
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		mFooterView.setVisibility(View.GONE);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
