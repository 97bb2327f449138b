/*
 * A LinearLayout whose children come from a ListAdapter; all adapter handling and click handling
 * is passed to an AdapterLayout.Helper bound to this view.
 */
package com.garlavo.android.sporttv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class AdapterLinearLayout extends LinearLayout implements AdapterLayout {

    public AdapterLinearLayout(Context context) {
        super(context);
    }

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final Helper mHelper = new Helper(this) {
        @Override
        protected ViewGroup.LayoutParams generateChildLayoutParams() {
            // Defaults follow the current orientation: a horizontal row gets wrap-content width
            // and match-parent height, a vertical one the reverse. They apply only to children
            // that have no params.
            return new LinearLayout.LayoutParams(getOrientation() == HORIZONTAL ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, getOrientation() == HORIZONTAL ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected void addChildInLayout(View child, int index, ViewGroup.LayoutParams params) {
            // Adds without requesting a layout for each child; the helper requests a single layout
            // after a rebuild.
            addViewInLayout(child, index, params);
        }
    };

    public void setAdapter(final ListAdapter adapter) {
        mHelper.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return mHelper.getAdapter();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mHelper.setOnItemClickListener(listener);
    }
}
