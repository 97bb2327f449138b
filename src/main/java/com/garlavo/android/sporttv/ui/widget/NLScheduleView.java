package com.garlavo.android.sporttv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ScheduleView that reports each change of its scroll position to a listener, so a screen can
 * keep the time position (scroll x) when it shows another day.
 */
public class NLScheduleView extends ScheduleView {

    public interface OnScrollChanged {
        void onScrollChanged(int x, int y);
    }

    private OnScrollChanged mOnScrollChanged;

    public NLScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChanged listener) {
        mOnScrollChanged = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChanged != null) {
            mOnScrollChanged.onScrollChanged(l, t);
        }
    }
}
