/*
 * Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshBase (not
 * served by any registry): a view that wraps a scrolling view and asks its listener to refresh
 * when the user pulls down at its start, or up at its end.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends of the view may be pulled to refresh. */
    public enum Mode {
        PULL_FROM_START, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        /** The user pulled down at the start and let go. */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /** The user pulled up at the end and let go (Mode.BOTH only). */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The indicator grows by half the finger's travel. */
    private static final float FRICTION = 2f;

    private final List<LoadingLayout> mLoadingLayouts = new ArrayList<>();
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final T mRefreshableView;
    private final int mTouchSlop;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;

    private boolean mRefreshing;
    private boolean mBeingDragged;
    private boolean mPullingFromStart;
    private boolean mReleaseToRefresh;
    private float mInitialY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderLayout = newLoadingLayout();
        mFooterLayout = newLoadingLayout();
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The wrapped view, made from the same XML attributes. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its very start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the wrapped view shows its very end. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /** Sets the texts of every indicator of this view. */
    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                for (LoadingLayout layout : mLoadingLayouts) {
                    layout.setLastUpdatedLabel(label);
                }
            }

            @Override
            public void setPullLabel(CharSequence pullLabel) {
                for (LoadingLayout layout : mLoadingLayouts) {
                    layout.setPullLabel(pullLabel);
                }
            }

            @Override
            public void setRefreshingLabel(CharSequence refreshingLabel) {
                for (LoadingLayout layout : mLoadingLayouts) {
                    layout.setRefreshingLabel(refreshingLabel);
                }
            }

            @Override
            public void setReleaseLabel(CharSequence releaseLabel) {
                for (LoadingLayout layout : mLoadingLayouts) {
                    layout.setReleaseLabel(releaseLabel);
                }
            }
        };
    }

    /** Ends the refresh the listener was asked for and hides the indicator. */
    public final void onRefreshComplete() {
        if (mRefreshing) {
            mRefreshing = false;
            onReset();
        }
    }

    /** A new indicator whose texts follow getLoadingLayoutProxy(). */
    LoadingLayout newLoadingLayout() {
        LoadingLayout layout = new LoadingLayout(getContext());
        mLoadingLayouts.add(layout);
        return layout;
    }

    /** Shows the refreshing indicator at the pulled end. */
    void onRefreshing(boolean fromStart) {
        (fromStart ? mHeaderLayout : mFooterLayout).refreshing();
    }

    /** Hides the indicators. */
    void onReset() {
        mHeaderLayout.reset();
        mFooterLayout.reset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    float dy = event.getY() - mInitialY;
                    if (dy > mTouchSlop && isReadyForPullStart()) {
                        mPullingFromStart = true;
                        mBeingDragged = true;
                    } else if (dy < -mTouchSlop && mMode == Mode.BOTH && isReadyForPullEnd()) {
                        mPullingFromStart = false;
                        mBeingDragged = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
            default:
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when the wrapped view did not take the touch (e.g. it is empty).
                mInitialY = event.getY();
                return isReadyForPullStart() || (mMode == Mode.BOTH && isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    onInterceptTouchEvent(event);
                }
                if (mBeingDragged) {
                    pulled(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (mReleaseToRefresh && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefreshing();
                    } else {
                        onReset();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void pulled(float y) {
        LoadingLayout layout = mPullingFromStart ? mHeaderLayout : mFooterLayout;
        int distance = Math.max(0, Math.round((mPullingFromStart ? y - mInitialY : mInitialY - y) / FRICTION));
        mReleaseToRefresh = distance >= layout.getContentSize();
        layout.pulled(distance, mReleaseToRefresh);
    }

    private void startRefreshing() {
        mRefreshing = true;
        mReleaseToRefresh = false;
        onRefreshing(mPullingFromStart);
        if (mOnRefreshListener != null) {
            if (mPullingFromStart) {
                mOnRefreshListener.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener.onPullUpToRefresh(this);
            }
        }
    }
}
