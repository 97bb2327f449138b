/*
 * Stand-in for Android-PullToRefresh's
 * com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase (not served by any registry):
 * pull-to-refresh around a list or grid.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /**
     * Counts as at the start within the header rows, with the first child below the top padding;
     * the library allows a first position up to 1 and compares with the view's own top.
     */
    @Override
    protected boolean isReadyForPullStart() {
        T view = getRefreshableView();
        ListAdapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // An empty header row takes no room, so the list may not count it as visible.
        int headers = view instanceof ListView ? ((ListView) view).getHeaderViewsCount() : 0;
        View first = view.getChildAt(0);
        return view.getFirstVisiblePosition() <= headers && first != null && first.getTop() >= view.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T view = getRefreshableView();
        ListAdapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int footers = view instanceof ListView ? ((ListView) view).getFooterViewsCount() : 0;
        View last = view.getChildAt(view.getChildCount() - 1);
        return view.getLastVisiblePosition() >= view.getCount() - 1 - footers && last != null
                && last.getBottom() <= view.getHeight() - view.getPaddingBottom();
    }
}
