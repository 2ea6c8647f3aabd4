// Stand-in for PullToRefresh's PullToRefreshBase: a vertical layout of a header text above the
// refreshable list. Pulling the list down from its top shows the pull label, past a threshold the
// release label; releasing there (or setRefreshing) shows the refreshing label and calls the
// OnRefreshListener; onRefreshComplete hides the header again. Mode.DISABLED turns pulling off.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final TextView mHeader;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final int mThreshold;
    private OnRefreshListener<T> mOnRefreshListener;
    private Mode mMode = Mode.PULL_FROM_START;
    private boolean mRefreshing;
    private float mDownY = -1;
    private CharSequence mPullLabel = "下拉刷新…";
    private CharSequence mReleaseLabel = "松开刷新…";
    private CharSequence mRefreshingLabel = "正在加载…";
    private CharSequence mLastUpdatedLabel;

    private final ILoadingLayout mLoadingLayout = new ILoadingLayout() {
        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mLastUpdatedLabel = label;
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            mPullLabel = pullLabel;
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            mReleaseLabel = releaseLabel;
        }
    };

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (64 * context.getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setPadding(0, mTouchSlop, 0, mTouchSlop);
        mHeader.setVisibility(GONE);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setId(android.R.id.list);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return mLoadingLayout;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setRefreshing() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        showHeader(mRefreshingLabel);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setVisibility(GONE);
    }

    private void showHeader(CharSequence label) {
        mHeader.setText(mLastUpdatedLabel == null ? label : label + "\n" + mLastUpdatedLabel);
        mHeader.setVisibility(VISIBLE);
    }

    private boolean isAtTop() {
        AbsListView list = (AbsListView) mRefreshableView;
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isAtTop() ? event.getY() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                return mDownY >= 0 && event.getY() - mDownY > mTouchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDownY < 0) {
            return false;
        }
        boolean pastThreshold = event.getY() - mDownY > mThreshold;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                showHeader(pastThreshold ? mReleaseLabel : mPullLabel);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                if (pastThreshold && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    setRefreshing();
                } else {
                    mHeader.setVisibility(GONE);
                }
                break;
        }
        return true;
    }
}
