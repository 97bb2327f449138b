package com.garlavo.android.sporttv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroll view around the videos wheel (the sub-category list) that can be dragged past
 * its ends and springs back.
 */
public class OverScrollView extends ScrollView {

    /** How far past either end the content can be dragged, in dp. */
    private static final int MAX_OVER_SCROLL_DP = 100;

    private final int mMaxOverScroll;

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxOverScroll = Math.round(MAX_OVER_SCROLL_DP * context.getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                mMaxOverScroll, isTouchEvent);
    }

    /** Back to the top, for new content. */
    public void resetAuto() {
        scrollTo(0, 0);
    }
}
