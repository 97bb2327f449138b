/*
 * A horizontal scroller wrapping one AdapterLinearLayout that it fills from a ListAdapter,
 * forwarding item clicks with itself as the parent. Selecting a position scrolls that child into
 * view, centered by default or at a fixed left offset, and marks it as the only selected child. If
 * the row still awaits layout, the position is stored and applied without animation in the next
 * onLayout. getItemPosition compares the scroll position with the children's x positions to find
 * which month title the view has reached.
 */
package com.garlavo.android.sporttv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.ui.fragment.ScheduleFragmentTablet;
import com.nineoldandroids.view.ViewHelper;

public class AdapterHorizScrollView extends HorizontalScrollView implements AdapterLayout {
    public static final String TAG = AdapterHorizScrollView.class.getSimpleName();
    /**
     * This value also marks mOffsetX as unset, which means centering.
     */
    private static final int INVALID_SELECTION = -1;

    public AdapterHorizScrollView(Context context) {
        super(context);
        initialize(context);
    }

    public AdapterHorizScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdapterHorizScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private AdapterLinearLayout mRoot;

    /**
     * -1 selects centering in innerSetSelection; any other value is the distance kept between the
     * scroller's left edge and the selected child.
     */
    private int mOffsetX = -1;
    private OnItemClickListener mOnItemClickListener;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Applies a selection made before the row was laid out, jumping instead of animating.
        if (mTempSelection != INVALID_SELECTION) {
            innerSetSelection(mTempSelection, false);
            mTempSelection = INVALID_SELECTION;
        }
    }

    private void initialize(final Context context) {
        mTempSelection = INVALID_SELECTION;
        mRoot = new AdapterLinearLayout(context);
        mRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        mRoot.setOrientation(LinearLayout.HORIZONTAL);
        // Wrap-content width lets the row grow wider than the scroller so it can scroll.
        mRoot.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mRoot.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterLayout parent, final View v, final int position) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(AdapterHorizScrollView.this, v, position);
                }
            }
        });
        addView(mRoot);
        // Density turns the 80 dp threshold in getItemPosition into pixels.
        fDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setAdapter(final ListAdapter adapter) {
        mRoot.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return mRoot.getAdapter();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOffsetX(int offsetX) {
        mOffsetX = offsetX;
    }

    public void setSelection(int position) {
        setSelection(position, true);
    }

    private int mTempSelection;

    public void setSelection(int position, boolean showAnimation) {
        // Children's left edges are stale while a layout is pending, so the position waits for
        // onLayout; a second call before then replaces the first.
        if (mRoot.isLayoutRequested()) {
            mTempSelection = position;
        } else {
            innerSetSelection(position, showAnimation);
        }
    }

    private void innerSetSelection(final int position, final boolean showAnimation) {
        // Out-of-range positions, including -1, are ignored, and scroll and selection stay as they
        // were.
        if (position >= 0 && position < mRoot.getChildCount()) {
            int x, y;
            View selectedChild = this.mRoot.getChildAt(position);
            if (mOffsetX == INVALID_SELECTION) {
                // Centering example: left 300, child width 100, scroller width 500 gives x = 300 -
                // (500 - 100) / 2 = 100, leaving 200 px on each side of the child.
                x = selectedChild.getLeft() - (getWidth() - selectedChild.getWidth()) / 2;
            } else {
                // Offset example: left 300 with an offset of 40 gives x = 260, so the child sits
                // 40 px from the left edge.
                x = selectedChild.getLeft() - mOffsetX;
            }
            y = getScrollY();
            if (showAnimation) {
                smoothScrollTo(x, y);
            } else {
                scrollTo(x, y);
            }
            selectChild(selectedChild);
        }
    }

    private void selectChild(View selectedChild) {
        View tmpView = null;
        for (int i = 0, count = mRoot.getChildCount(); i < count; i++) {
            tmpView = mRoot.getChildAt(i);
            // Clearing every other child keeps exactly one child selected.
            tmpView.setSelected(tmpView == selectedChild);
        }
    }

    public interface OnScrollChangedListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != onScrollChangedListener) {
            onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    private OnScrollChangedListener onScrollChangedListener;

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        this.onScrollChangedListener = onScrollChangedListener;
    }

    private int posMonthX = 0;
    private float fDensity = 1.0f;
    private int monthPos = 0;

    /**
     * Holds the value set by the most recent getItemPosition call and is not recomputed here.
     */
    public int getPosMonthX() {
        return posMonthX;
    }

    /**
     * Child 0's width is taken as the month title width. Children tagged as non-month TitleItems
     * are skipped, and untagged children are tested too. The result is the last value found if no
     * child matches on this call. Example: month width 120, child at x 1000 in the row, density 2:
     * the offset before it is 880. At scroll 950 the offset into the title is 70, which is in
     * range, and 950 - 1000 = -50 >= -160, so this child's index is returned.
     */
    public int getItemPosition() {
        if (mRoot != null) {
            // Any exception, for example from a row with fewer than two children, is printed and
            // the previous monthPos is returned.
            try {
                int monthWidth = mRoot.getChildAt(0).getWidth();
                mRoot.getChildAt(1).getWidth();
                int lenBeforeMonthDay;
                for (int i = 1; i < mRoot.getChildCount(); i++) {
                    lenBeforeMonthDay = (int) (ViewHelper.getX(mRoot.getChildAt(i)) - ViewHelper.getX(mRoot) - monthWidth);
                    Object tag = mRoot.getChildAt(i).getTag(R.id.tag_data);
                    if (tag instanceof ScheduleFragmentTablet.TitleItem) {
                        final ScheduleFragmentTablet.TitleItem item = (ScheduleFragmentTablet.TitleItem) tag;
                        if (!item.isMonthTitle) continue;
                    }
                    // move into monthTitle
                    int tempPosX = getScrollX() - lenBeforeMonthDay;
                    if (tempPosX > 0 && tempPosX < monthWidth) {
                        posMonthX = tempPosX;
                        // A child whose start lies no more than 80 dp past the scroll position
                        // counts as reached; otherwise the previous index is used.
                        if (Math.abs(getScrollX()) - Math.abs(ViewHelper.getX(mRoot.getChildAt(i)) - ViewHelper.getX(mRoot)) >= -80 * fDensity) {
                            monthPos = i;
                            break;
                        } else {
                            if (i > 0) {
                                monthPos = i - 1;
                                break;
                            }
                        }
                    } else {
                        // Reset when the scroll position falls outside this child's title span.
                        posMonthX = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return monthPos;
    }
}
