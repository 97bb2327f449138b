/*
 * Lays out an adapter's views in one horizontal row and scrolls it. A data change or a new adapter
 * only sets a flag; the next onMeasure rebuilds all children from the adapter and measures each at
 * its natural width, and onLayout places them edge to edge and records the content width. That
 * width bounds every scroll: scrollTo clamps to it, flings stop at it, and each layout re-clamps
 * the current offset. Touches go to a GestureDetector whose callbacks stop a fling, drag, fling,
 * or turn a tap into an item click.
 */
package com.garlavo.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A list laid out left to right: every adapter view side by side, scrolled horizontally by
 * dragging, flinging or {@link #scrollTo(int, int)}. A tap on an item is reported to the item
 * click listener with its position. A data change rebuilds the items.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Set by the observer and setAdapter and cleared by onMeasure, so children are only rebuilt
     * during a measure pass.
     */
    private boolean mDataChanged;
    /**
     * Right edge of the last child plus both paddings, in content coordinates; meaningful only
     * once mLaidOut is true.
     */
    private int mContentWidth;
    private boolean mLaidOut;
    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The rebuild waits for the next measure, which requestLayout schedules.
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is rebuilt the same way as a changed one.
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any running fling; returning true makes the detector receive
                // the rest of the gesture.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old minus the new finger x, so dragging left gives a positive
                // value and moves the offset toward later items.
                scrollTo(getScrollX() + (int) distanceX, 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because the offset moves against the finger; the range 0
                // to maxScrollX stops the fling at either end, and the invalidate starts the
                // computeScroll frames.
                mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScrollX(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap is moved into content coordinates by adding the offset, e.g. a tap at x
                // 50 with scrollX 200 hits the child spanning 240 to 360; y needs no change since
                // the vertical offset stays 0.
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                        // Child index equals adapter position because onMeasure adds the children
                        // in adapter order.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Rebuilds even for the same or a null adapter; a null one leaves no children.
        mDataChanged = true;
        requestLayout();
    }

    /**
     * No selection is kept, so this and setSelection do nothing.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /** Scrolls horizontally to x, kept within the items; y is ignored. */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), 0);
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame moves to the scroller's position and asks for another
        // frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            // Every view is made anew with no convertView, so each data change costs one getView
            // per item.
            removeAllViewsInLayout();
            int count = mAdapter != null ? mAdapter.getCount() : 0;
            for (int i = 0; i < count; i++) {
                View child = mAdapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Views without params take their own width and the list's height.
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
            mDataChanged = false;
        }
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // An UNSPECIFIED width lets each child take its natural width however wide the list
            // is; the height follows this list's spec minus vertical padding.
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                    getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // The width is whatever the parent offers; the height is the tallest child plus padding,
        // resolved against the spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(maxHeight + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mContentWidth = x + getPaddingRight();
        mLaidOut = true;
        // Re-clamps the offset now that the extent is known, e.g. after content shrinks to 900 in
        // a 300 wide view an offset of 800 becomes 600.
        scrollTo(getScrollX(), 0);
    }

    /** Before the first layout the extent is unknown, so any offset is kept until then. */
    private int maxScrollX() {
        return mLaidOut ? Math.max(0, mContentWidth - getWidth()) : Integer.MAX_VALUE;
    }
}
