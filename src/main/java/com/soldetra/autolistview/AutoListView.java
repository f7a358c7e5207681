/*
 * Adds pull-to-refresh and paged loading to a ListView through a small state machine. onTouchEvent
 * turns the finger's vertical travel into header top padding and moves mState between NONE, PULL
 * and RELEASE. Lifting the finger in RELEASE enters REFRESHING and calls the refresh listener, and
 * only onRefreshComplete returns the header to NONE. onScroll starts a page load when the footer
 * comes into view, guarded by mLoadEnable and mIsLoading. The owner must call onLoadComplete and
 * setResultSize after each page so that the next load can start.
 */
package com.soldetra.autolistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldetra.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull-to-refresh header (position 0) and a load-more footer (the last position).
 * Pulling the header down past its height and letting go calls onRefresh; reaching the footer after
 * a full page calls onLoad. setResultSize tells the footer whether more can be loaded.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * The page length the loader is expected to return; only a result of exactly this size enables
	 * another load.
	 */
	private static final int PAGE_SIZE = 10;
	private static final int RATIO = 2; // 手指移动距离与下拉距离之比

	/**
	 * Header states: NONE is hidden, PULL is pulled but not far enough, RELEASE is far enough that
	 * letting go refreshes, and REFRESHING stays open until onRefreshComplete.
	 */
	private static final int NONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadListener {
		public void onLoad();
	}

	private OnRefreshListener mRefreshListener;
	private OnLoadListener mLoadListener;

	private View mHeader;
	private ImageView mArrow;
	private TextView mTip;
	private TextView mLastUpdate;
	private ProgressBar mRefreshing;
	private int mHeaderHeight;

	private View mFooter;
	private TextView mMore;
	private ProgressBar mLoading;
	private TextView mLoadFull;
	private TextView mNoData;

	private int mState = NONE;
	private boolean mLoadEnable = false; // 上一页是满页时才可加载更多
	private boolean mIsLoading = false;
	/**
	 * Y where the current pull began, or -1 when the gesture did not start with the first row on
	 * screen.
	 */
	private float mStartY = -1;

	public AutoListView(Context context) {
		super(context);
		initView(context);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mArrow = (ImageView) mHeader.findViewById(R.id.arrow);
		mTip = (TextView) mHeader.findViewById(R.id.tip);
		mLastUpdate = (TextView) mHeader.findViewById(R.id.lastUpdate);
		mRefreshing = (ProgressBar) mHeader.findViewById(R.id.refreshing);

		mFooter = inflater.inflate(R.layout.listview_footer, this, false);
		mMore = (TextView) mFooter.findViewById(R.id.more);
		mLoading = (ProgressBar) mFooter.findViewById(R.id.loading);
		mLoadFull = (TextView) mFooter.findViewById(R.id.loadFull);
		mNoData = (TextView) mFooter.findViewById(R.id.noData);

		// Measured once with unspecified size to learn its natural height; a negative top padding
		// of that height then slides it fully out of view.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		setHeaderPadding(-mHeaderHeight);
		addHeaderView(mHeader);
		addFooterView(mFooter);
		showFooter(NONE);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mRefreshListener = l;
	}

	public void setOnLoadListener(OnLoadListener l) {
		mLoadListener = l;
	}

	public void onRefreshComplete() {
		mLastUpdate.setText(getContext().getString(R.string.lastUpdateTime,
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
		mLastUpdate.setVisibility(View.VISIBLE);
		setState(NONE);
	}

	public void onLoadComplete() {
		mIsLoading = false;
	}

	/**
	 * The number of rows the last page gave: a full page shows "more", a smaller one "all loaded",
	 * none at all on an empty list "no data".
	 */
	public void setResultSize(int resultSize) {
		// Data rows only, because the adapter count includes the header and footer views.
		int rows = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
		mLoadEnable = resultSize == PAGE_SIZE;
		if (mLoadEnable) {
			// E.g. resultSize 10 enables loading and shows "more"; resultSize 3 with 3 data rows
			// shows "all loaded"; resultSize 0 with no rows shows "no data".
			showFooter(R.id.more);
		} else if (rows == 0) {
			showFooter(R.id.noData);
		} else {
			showFooter(R.id.loadFull);
		}
	}

	private void showFooter(int id) {
		mMore.setVisibility(id == R.id.more ? View.VISIBLE : View.GONE);
		mLoading.setVisibility(id == R.id.loading ? View.VISIBLE : View.GONE);
		mLoadFull.setVisibility(id == R.id.loadFull ? View.VISIBLE : View.GONE);
		mNoData.setVisibility(id == R.id.noData ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 底部的"加载更多"出现在屏幕上时加载下一页
		if (mLoadEnable && !mIsLoading && mLoadListener != null && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Set before onLoad so that the further onScroll calls arriving while scrolling do not
			// start a second load; only onLoadComplete clears it.
			mIsLoading = true;
			showFooter(R.id.loading);
			mLoadListener.onLoad();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can only start when the first row is showing; otherwise the baseline is
			// cleared.
			mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// Takes a baseline mid-gesture when the list scrolls back to the top during a move.
			if (mStartY < 0 && getFirstVisiblePosition() == 0) {
				mStartY = ev.getY();
			}
			if (mStartY >= 0 && mState != REFRESHING) {
				// Finger travel is divided by RATIO. E.g. a 300 px drag gives 150, so with a 100
				// px header the padding becomes 50 and the state RELEASE; a 150 px drag gives 75
				// and stays PULL.
				int space = (int) (ev.getY() - mStartY) / RATIO;
				if (space > 0) {
					setHeaderPadding(space - mHeaderHeight);
					setState(space > mHeaderHeight ? RELEASE : PULL);
				} else if (mState != NONE) {
					setState(NONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			// Only RELEASE triggers a refresh; a short PULL snaps the header back.
			if (mState == RELEASE) {
				setState(REFRESHING);
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh();
				}
			} else if (mState == PULL) {
				setState(NONE);
			}
			break;
		default:
			break;
		}
		// The event still goes to ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	private void setHeaderPadding(int top) {
		mHeader.setPadding(mHeader.getPaddingLeft(), top, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
	}

	/**
	 * Each state updates only the header views it changes; NONE hides the header again and
	 * REFRESHING holds it fully open with zero padding.
	 */
	private void setState(int state) {
		mState = state;
		switch (state) {
		case NONE:
			setHeaderPadding(-mHeaderHeight);
			mArrow.setVisibility(View.VISIBLE);
			mRefreshing.setVisibility(View.GONE);
			mTip.setText(R.string.pull_to_refresh);
			break;
		case PULL:
			mArrow.setVisibility(View.VISIBLE);
			mArrow.setRotation(0);
			mTip.setText(R.string.pull_to_refresh);
			break;
		case RELEASE:
			mArrow.setRotation(180);
			mTip.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			setHeaderPadding(0);
			mArrow.setVisibility(View.GONE);
			mRefreshing.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
