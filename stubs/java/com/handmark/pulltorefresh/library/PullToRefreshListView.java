/*
 * Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshListView
 * (not served by any registry): pull-to-refresh around a ListView, usable from layouts.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * As in the library, the ListView gets a header and a footer row that show the refresh once the
 * pull is let go, so the list's first row is its header (adapter item i is list row i + 1).
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    private final LoadingLayout mListHeader;
    private final LoadingLayout mListFooter;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListHeader = newLoadingLayout();
        mListFooter = newLoadingLayout();
        getRefreshableView().addHeaderView(mListHeader, null, false);
        getRefreshableView().addFooterView(mListFooter, null, false);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    void onRefreshing(boolean fromStart) {
        super.onReset();
        ListView listView = getRefreshableView();
        if (fromStart) {
            mListHeader.refreshing();
            listView.setSelection(0);
        } else {
            mListFooter.refreshing();
            listView.setSelection(listView.getCount() - 1);
        }
    }

    @Override
    void onReset() {
        super.onReset();
        mListHeader.reset();
        mListFooter.reset();
    }
}
