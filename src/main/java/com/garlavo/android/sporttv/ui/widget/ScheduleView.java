/*
 * Draws a scrollable schedule grid and turns touches on it into scrolling and clicks. A
 * ScheduleAdapter supplies the content width, the rows, their heights and their cells, and a
 * ScheduleDrawer paints each part: the top-left title, the header strip, the left indicator
 * column, the cells and a foreground layer. The view itself draws only the divider lines.
 * notifyDataSetChanged caches the adapter's sizes, and onDraw, scrollTo and the hit test read
 * those caches. When every row has the same height, onDraw and the hit test jump straight to the
 * first row in question. A GestureDetector feeds a single listener: drags and flings move along
 * one axis through the clamping scrollTo, and taps are hit-tested into a Title, Row or Cell and
 * sent to the matching listener.
 */
package com.garlavo.android.sporttv.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public class ScheduleView extends View {

    /**
     * Shared marker for the top-left corner; onDraw detects a press on it by identity (pressed ==
     * TITLE) and onSingleTapUp detects it with instanceof Title.
     */
    private static final Title TITLE = new Title();

    /**
     * Content width from adapter.getWidth(); cells are cut off at this x, and it bounds horizontal
     * scrolling.
     */
    private int mWidth;
    private int mHeaderHeight;
    private int mRowsCount;
    private int mIndicatorsWidth;
    /**
     * Sum of all row heights plus rowsCount + 1 dividers, one above each row and one below the
     * last; e.g. 3 rows of 40 with divider 2 give 2 + 3 * (40 + 2) = 128.
     */
    private int mMeasuredRowsHeight;
    private int mSampleRowHeight;
    private int mDividerHeight;
    private int mDividerWidth;
    /**
     * True when every row reported mSampleRowHeight (also when there are zero or one rows), which
     * lets the first visible row be found by division.
     */
    private boolean mSameRowHeight;

    private final Rect mRect = new Rect();
    private final Paint mDividerPaint = new Paint();
    private GestureDetector mGestureDetector;
    private Scroller mScroller;
    /**
     * Element shown as pressed, matched by identity against rows, cells and TITLE while drawing.
     */
    private Pressable mPressed;

    private ScheduleAdapter mAdapter;
    private ScheduleDrawer mDrawer;
    private OnCellClickListener mOnCellClickListener;
    private OnTitleClickListener mOnTitleClickListener;
    private OnIndicatorClickListener mOnIndicatorClickListener;

    public ScheduleView(Context context) {
        super(context);
        initialize(context);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        mScroller = new Scroller(context, new LinearInterpolator());
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        // Long press is turned off, so holding a finger still is not reported as a long press.
        mGestureDetector.setIsLongpressEnabled(false);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ScheduleAdapter adapter = mAdapter;
        ScheduleDrawer drawer = mDrawer;
        if (adapter == null || drawer == null) {
            return;
        }
        final int rowsCount = mRowsCount;
        if (rowsCount == 0) {
            return;
        }
        // The drawer's public fields are per-call inputs: width and height are reset below before
        // each draw call to the size of the area being painted.
        drawer.drawingTime = getDrawingTime();
        drawer.beginDrawing();
        int w = mWidth;
        int h = mHeaderHeight;
        int indicatorsWidth = mIndicatorsWidth;
        int x = getScrollX();
        int y = getScrollY();
        int scrollerWidth = getWidth();
        int scrollerHeight = getHeight();
        int right = x + scrollerWidth;
        int bottom = y + scrollerHeight;
        // Right and bottom edges of the visible content area, in content coordinates (scroll
        // position plus view size, minus the indicator column and header).
        int contentRight = right - indicatorsWidth;
        int contentBottom = bottom - h;
        int dividerWidth = mDividerWidth;
        int dividerHeight = mDividerHeight;
        Rect rect = mRect;
        Pressable pressed = mPressed;
        Paint paint = mDividerPaint;
        final boolean enabled = isEnabled();
        drawer.enabled = enabled;
        final boolean horizontalDivider = dividerWidth > 0;
        final boolean verticalDivider = dividerHeight > 0;
        // 绘制内容
        boolean started = false;
        int lastTranslateX = 0;
        canvas.save();
        // From here the origin is the top-left of the content area below the header; the View has
        // already shifted the canvas by the negative scroll.
        canvas.translate(indicatorsWidth, h);
        // 偏移纵向高度
        int translateY = dividerHeight;
        int i = 0;
        // With equal rows each row takes divider + height, so row i starts at divider + i *
        // offset; e.g. divider 2, height 40, y = 100 gives i = 2 and translateY = 86.
        if (mSameRowHeight) {
            int offset = dividerHeight + mSampleRowHeight;
            i = y / offset;
            translateY += offset * i;
        }
        // 遍历绘制
        for (; i < rowsCount; i++) {
            int height = adapter.getRowHeight(i);
            drawer.height = height;
            int rowBottom = translateY + height;
            // Rows wholly above the scroll position are skipped, only advancing translateY past
            // them and their divider.
            if (rowBottom < y) {
                // 超过区域,继续循环
                translateY = rowBottom + dividerHeight;
                continue;
            }
            int clipTop;
            // Only the first drawn row moves the canvas to its top and clips away the part hidden
            // under the header; later rows arrive through the translate at the end of the loop.
            if (started) {
                clipTop = 0;
            } else {
                clipTop = y - translateY;
                canvas.translate(0, translateY);
                started = true;
            }
            // 绘制左侧行描述
            lastTranslateX = translateX(canvas, x - indicatorsWidth, lastTranslateX);
            drawer.width = indicatorsWidth;
            rect.set(0, clipTop, indicatorsWidth, height);
            canvas.clipRect(rect, Op.REPLACE);
            Row row = adapter.getRow(i);
            drawer.drawIndicator(canvas, row, row == pressed);
            // 绘制Cell
            Cell[] cells = adapter.getCells(i);
            if (enabled && cells != null && cells.length != 0) {
                int lastCellRight = 0;
                for (Cell cell : cells) {
                    int cellLeft = cell.getLeft();
                    // Cells are read in order and the loop stops at the first one starting past
                    // the visible right edge, so each row's cells must be sorted by left.
                    if (cellLeft > contentRight) {
                        break;
                    }
                    int cellRight = Math.min(cell.getRight(), w);
                    // Cells ending left of the view, or with no width once cut at mWidth, are
                    // skipped but still count as the previous cell for the gap test.
                    if (cellRight < x || cellRight <= cellLeft) {
                        lastCellRight = cellRight;
                        continue;
                    }
                    int cellWidth = cellRight - cellLeft;
                    drawer.width = cellWidth;
                    lastTranslateX = translateX(canvas, cellLeft, lastTranslateX);
                    // A cell that starts left of the scroll position is clipped from x - cellLeft,
                    // so it does not paint into the indicator column.
                    if (x > cellLeft) {
                        rect.set(x - cellLeft, clipTop, cellWidth, height);
                    } else {
                        rect.set(0, clipTop, cellWidth, height);
                    }
                    // Op.REPLACE sets the clip to this rect in the current translation instead of
                    // narrowing the previous one, which lies elsewhere after the translate.
                    canvas.clipRect(rect, Op.REPLACE);
                    drawer.drawCell(canvas, cell, row, cell == pressed);
                    if (horizontalDivider) {
                        // lastTranslateX now equals cellLeft, so a left divider is drawn only when
                        // there is a gap after the previous cell; a first cell starting after 0
                        // also gets one.
                        if (lastTranslateX - lastCellRight > 0) {
                            canvas.drawRect(0, 0, dividerWidth, height, paint);
                        }
                        // The right divider is drawn inside the cell unless the cell reaches the
                        // last dividerWidth of the content; the border drawn after the rows covers
                        // that edge.
                        if (cellRight < w - dividerWidth) {
                            canvas.drawRect(cellWidth - dividerWidth, 0, cellWidth, height, paint);
                        }
                    }
                    lastCellRight = cellRight;
                }
            }
            if (verticalDivider) {
                // The left edge maps back to screen x 0 and the right edge to the view's width, so
                // the line below the row runs under the indicator column too.
                rect.set(x - lastTranslateX - indicatorsWidth, height,
                        contentRight - lastTranslateX, height + dividerHeight);
                canvas.clipRect(rect, Op.REPLACE);
                canvas.drawRect(rect, paint);
            }
            translateY = rowBottom + dividerHeight;
            // Stops once the next row would start below the visible area; the translate is done
            // only when another row follows.
            if (translateY > contentBottom) {
                break;
            }
            canvas.translate(0, height + dividerHeight);
        }
        canvas.restore();
        // 绘制顶部表头
        canvas.save();
        drawer.width = indicatorsWidth;
        drawer.height = h;
        // This undoes the View's scroll offset, putting the origin at the view's top-left, so the
        // title stays fixed in the corner.
        canvas.translate(x, y);
        canvas.clipRect(0, 0, indicatorsWidth, h);
        drawer.drawTitle(canvas, x, y, pressed == TITLE);
        // 当左侧区域绘制完成后开始绘制
        drawer.width = w;
        // The header goes back to content x coordinates and is clipped to the visible range
        // x..contentRight, so it scrolls sideways only.
        canvas.translate(indicatorsWidth - x, 0);
        canvas.clipRect(x, 0, contentRight, h, Op.REPLACE);
        drawer.drawHeader(canvas, x, contentRight);
        if (horizontalDivider) {
            // A full-height line at content x, i.e. at the screen edge of the indicator column,
            // separates the indicators from the cells.
            rect.set(0, 0, dividerWidth, scrollerHeight);
            rect.offset(x, 0);
            canvas.clipRect(rect, Op.REPLACE);
            canvas.drawRect(rect, paint);
            // A right border is drawn at mWidth only when the content's end is on screen.
            if (contentRight >= w - dividerWidth) {
                rect.set(-dividerWidth, 0, 0, scrollerHeight);
                rect.offset(w, 0);
                canvas.clipRect(rect, Op.REPLACE);
                canvas.drawRect(rect, paint);
            }
        }
        if (verticalDivider) {
            // Two full-width lines: one at the top of the view and one just below the header,
            // matching the divider gap that starts the rows.
            rect.set(0, 0, scrollerWidth, dividerHeight);
            rect.offset(x - indicatorsWidth, 0);
            canvas.clipRect(rect, Op.REPLACE);
            canvas.drawRect(rect, paint);
            rect.offset(0, h);
            canvas.clipRect(rect, Op.REPLACE);
            canvas.drawRect(rect, paint);
        }
        // 绘制直接覆盖在整个屏幕上层的
        drawer.width = scrollerWidth;
        drawer.height = scrollerHeight;
        // Back to the View's scrolled coordinates, clipped to the whole visible view, so the
        // foreground covers every part drawn before.
        canvas.translate(-indicatorsWidth, -y);
        canvas.clipRect(x, y, right, bottom, Op.REPLACE);
        drawer.drawForeground(canvas, x, y);
        // 恢复画布
        canvas.restore();
        drawer.commitDrawing();
    }

    /**
     * Tracks the canvas's horizontal offset as an absolute value and translates only by the
     * difference, so each cell can be placed at its own left.
     */
    private static final int translateX(Canvas canvas, int x, int lastX) {
        if (x != lastX) {
            canvas.translate(x - lastX, 0);
        }
        return x;
    }

    /**
     * Fading edges are turned off on all four sides.
     */
    @Override
    protected float getLeftFadingEdgeStrength() {
        return 0;
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 0;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return 0;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 0;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return getWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Scrollbar values are scaled into the view's own size and shifted past the indicator
        // column; e.g. view 800, indicators 100, mWidth 1400 give extent 350, and at scroll 700
        // offset 450, so the thumb ends at the right edge.
        int offset = mIndicatorsWidth;
        int width = getWidth() - getPaddingLeft() - getPaddingRight() - offset;
        return offset(getScrollX(), width, mWidth) + offset;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight() - mIndicatorsWidth;
        return offset(width, width, mWidth);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        int offset = mHeaderHeight;
        int height = getHeight() - getPaddingTop() - getPaddingBottom() - offset;
        return offset(getScrollY(), height, mMeasuredRowsHeight) + offset;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom() - mHeaderHeight;
        return offset(height, height, mMeasuredRowsHeight);
    }

    private static final int offset(int scroll, int range, int total) {
        // Returns 0 when there is no content or the scroll is not positive, which also makes the
        // extent 0 for empty content.
        return total > 0 && scroll > 0 ? Math.round((float) (scroll * range) / total) : 0;
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame takes the Scroller's position through the clamping
        // scrollTo and requests the next frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll change, from drags, flings or callers, passes through here, so the scroll
        // stays within content size minus visible size.
        int scrollX = clamp(x, getWidth() - getPaddingLeft() - getPaddingRight() - mIndicatorsWidth, mWidth);
        int scrollY = clamp(y, getHeight() - getPaddingTop() - getPaddingBottom() - mHeaderHeight, mMeasuredRowsHeight);
        if (scrollX != getScrollX() || scrollY != getScrollY()) {
            super.scrollTo(scrollX, scrollY);
        }
    }

    private static final int clamp(int n, int medial, int size) {
        // Gives 0 when the content fits or n is negative, otherwise caps at size - medial; e.g.
        // medial 700, size 1400, n 900 gives 700.
        return medial >= size || n < 0 ? 0 : (n + medial > size ? size - medial : n);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onDown returns true, so the detector accepts the whole gesture; the press is cleared on
        // up and cancel because a drag ends without onSingleTapUp.
        boolean result = mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setPressed(null);
            break;
        }
        return result;
    }

    private void setPressed(Pressable view) {
        // Redraws only when the pressed element actually changes.
        if (mPressed != view) {
            mPressed = view;
            invalidate();
        }
    }

    private final GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        private final static int MOVE_NONE = 0;
        private final static int MOVE_HORIZONTAL = 1 << 0;
        private final static int MOVE_VERTICAL = 1 << 1;

        // Axis bits chosen on each onDown from where the finger lands: in the indicator column
        // horizontal moves are off, in the header vertical ones are, and in the corner both.
        private int mMoveState;

        @Override
        public boolean onDown(MotionEvent e) {
            Scroller scroller = mScroller;
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            mMoveState = MOVE_NONE;
            if (e.getX() > mIndicatorsWidth) {
                mMoveState |= MOVE_HORIZONTAL;
            }
            if (e.getY() > mHeaderHeight) {
                mMoveState |= MOVE_VERTICAL;
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Highlights the element under the finger once the detector reports a press held
            // without moving.
            setPressed(testPressed(e.getX(), e.getY()));
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            setPressed(null);
            OnCellClickListener cl = mOnCellClickListener;
            OnTitleClickListener tl = mOnTitleClickListener;
            OnIndicatorClickListener il = mOnIndicatorClickListener;
            // Hit-tests only when a listener is set, and plays the click sound only when the hit
            // element has its own listener.
            if (cl != null || tl != null || il != null) {
                Pressable p = testPressed(e.getX(), e.getY());
                if (p instanceof Cell) {
                    if (cl != null) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        cl.onCellClick(ScheduleView.this, (Cell) p);
                    }
                } else if (p instanceof Title) {
                    if (tl != null) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        tl.onTitleClick(ScheduleView.this);
                    }
                } else if (p instanceof Row) {
                    if (il != null) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        il.onIndicatorClick(ScheduleView.this, (Row) p);
                    }
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            setPressed(null);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            setPressed(null);
            // If only one axis is allowed the other distance is dropped; if both are, only the
            // larger one moves, e.g. dx 5, dy -12 scrolls vertically by -12.
            if (mMoveState != MOVE_NONE) {
                if ((mMoveState & MOVE_HORIZONTAL) == 0) {
                    distanceX = 0;
                } else if ((mMoveState & MOVE_VERTICAL) == 0) {
                    distanceY = 0;
                } else if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                    distanceY = 0;
                } else {
                    distanceX = 0;
                }
                scrollBy((int) distanceX, (int) distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            setPressed(null);
            if (mMoveState != MOVE_NONE) {
                if ((mMoveState & MOVE_HORIZONTAL) == 0) {
                    velocityX = 0;
                } else if ((mMoveState & MOVE_VERTICAL) == 0) {
                    velocityY = 0;
                } else if (Math.abs(velocityX) >= Math.abs(velocityY)) {
                    velocityY = 0;
                } else {
                    velocityX = 0;
                }
                // Velocities are negated because moving the finger right or down must lower the
                // scroll position.
                fling(-velocityX, -velocityY);
            }
            return true;
        }

        private Pressable testPressed(float pressedX, float pressedY) {
            if (!isEnabled()) {
                return null;
            }
            // Coordinates become relative to the content area's top-left; y <= 0 is the header,
            // where only the corner (x <= 0) hits the title.
            int x = Math.round(pressedX) - mIndicatorsWidth;
            int y = Math.round(pressedY) - mHeaderHeight;
            if (y <= 0) {
                return x <= 0 ? TITLE : null;
            }
            Pressable view = null;

            ScheduleAdapter adapter = mAdapter;
            if (adapter == null) {
                return view;
            }
            final int rowsCount = mRowsCount;
            if (rowsCount == 0) {
                return view;
            }

            // y is now a content coordinate; t is the divider height and j tracks row edges,
            // starting at the first row's top.
            y += getScrollY();
            int t = mDividerHeight, h = t;
            int i = 0, j = t;
            // Same jump as in onDraw; e.g. divider 2, rows 40, y 100 give i = 2 and j = 86, then j
            // = 126 >= 100 hits row 2.
            if (mSameRowHeight) {
                h += mSampleRowHeight;
                i = y / h;
                j += i * h;
            }
            for (; i < rowsCount; i++) {
                h = adapter.getRowHeight(i);
                j += h;
                // j is now the row's bottom; when it reaches y this row is hit and the search
                // stops whether or not a cell is found.
                if (j >= y) {
                    if (x <= 0) {
                        view = adapter.getRow(i);
                    } else {
                        // x becomes a content coordinate once, just before the cells are checked.
                        x += getScrollX();
                        Cell[] cells = adapter.getCells(i);
                        if (cells != null) {
                            for (Cell cell : adapter.getCells(i)) {
                                int left = cell.getLeft();
                                if (left > x) {
                                    break;
                                }
                                // Edges are inclusive, and the scan stops at the first cell
                                // starting after x; if cells overlap, the last one covering x
                                // wins.
                                if (cell.getRight() >= x) {
                                    view = cell;
                                }
                            }
                        }
                    }
                    break;
                }
                j += t;
                // j is now the next row's top; when it is past y the touch is on a divider and
                // nothing is hit.
                if (j > y) {
                    break;
                }
            }
            return view;
        }

    };

    public void setOnCellClickListener(OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }

    public void setOnTitleClickListener(OnTitleClickListener listener) {
        mOnTitleClickListener = listener;
    }

    public void setOnIndicatorClickListener(OnIndicatorClickListener listener) {
        mOnIndicatorClickListener = listener;
    }

    public void setAdapter(ScheduleAdapter adapter) {
        ScheduleAdapter o = mAdapter;
        if (o != adapter) {
            // The old adapter loses its back-reference, so its notifyDataSetChanged no longer
            // reaches this view.
            if (o != null) {
                o.mView = null;
            }
            mAdapter = adapter;
            if (adapter != null) {
                adapter.mView = this;
            }
            notifyDataSetChanged();
        }
    }

    public void setDrawer(ScheduleDrawer drawer) {
        if (mDrawer != drawer) {
            mDrawer = drawer;
            invalidate();
        }
    }

    public void setDividerColor(int color) {
        if (mDividerPaint.getColor() != color) {
            mDividerPaint.setColor(color);
            invalidate();
        }
    }

    public void setDividerWidth(int width) {
        if (mDividerWidth != width) {
            mDividerWidth = width;
            invalidate();
        }
    }

    public void setDividerHeight(int height) {
        int dy = mDividerHeight;
        if (dy != height) {
            mDividerHeight = height;
            if (mRowsCount != 0) {
                // Adjusts the cached total for rowsCount + 1 dividers; e.g. 3 rows with divider 2
                // changed to 4 give 128 - 4 * (2 - 4) = 136.
                mMeasuredRowsHeight -= ((mRowsCount + 1) * (dy - height));
            }
        }
    }

    /** 设置时间轴行绘制高度 **/
    public void setHeaderHeight(int height) {
        int dy = mHeaderHeight;
        // Negative sizes are stored as 0.
        height = Math.max(height, 0);
        if (dy != height) {
            mHeaderHeight = height;
        }
    }

    /** 设置左侧行描述绘制宽度 **/
    public void setIndicatorWidth(int width) {
        int dx = mIndicatorsWidth;
        width = Math.max(width, 0);
        if (dx != width) {
            mIndicatorsWidth = width;
        }
    }

    public void notifyDataSetChanged() {
        int width = 0;
        int rowsCount = 0;
        int sampleRowHeight = 0;
        int measuredRowsHeight = 0;
        final int dividerHeight = mDividerHeight;
        boolean sameRowHeight = true;
        ScheduleAdapter adapter = mAdapter;
        if (adapter != null) {
            width = adapter.getWidth();
            // A negative row count is treated as none; a non-empty list starts with the divider
            // above the first row.
            rowsCount = Math.max(adapter.getRowsCount(), 0);
            if (rowsCount > 0) {
                measuredRowsHeight += dividerHeight;
            }
            boolean first = true;
            for (int i = 0; i < rowsCount; i++) {
                int height = adapter.getRowHeight(i);
                // The first height becomes the sample; one different height turns the fast row
                // lookup off for good.
                if (sameRowHeight) {
                    if (first) {
                        first = false;
                        sampleRowHeight = height;
                    } else if (sampleRowHeight != height) {
                        sameRowHeight = false;
                    }
                }
                measuredRowsHeight += height;
                measuredRowsHeight += dividerHeight;
            }
        }
        mSameRowHeight = sameRowHeight;
        mWidth = width;
        mRowsCount = rowsCount;
        mSampleRowHeight = sampleRowHeight;
        mMeasuredRowsHeight = measuredRowsHeight;
        invalidate();
    }

    /** 延迟绘制 **/
    public void requestInvalidate() {
        long timer = 1000;
        // Delays the redraw to the next whole second of uptime; e.g. at 12,345 ms the delay is 655
        // ms.
        postInvalidateDelayed(timer - (SystemClock.uptimeMillis() % timer));
    }

    /** 停止滚动效果 **/
    public void abortScroll() {
        Scroller scroller = mScroller;
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    public void fling(float velocityX, float velocityY) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight() - mIndicatorsWidth;
        int h = getHeight() - getPaddingTop() - getPaddingBottom() - mHeaderHeight;
        // Maximum scroll is content size minus visible size, floored at 0; the invalidate starts
        // computeScroll.
        w = Math.max(0, mWidth - w);
        h = Math.max(0, mMeasuredRowsHeight - h);
        mScroller.fling(getScrollX(), getScrollY(), (int) velocityX, (int) velocityY, 0, w, 0, h);
        invalidate();
    }

    /**
     * Marker type for anything the hit test can return and onDraw can show as pressed.
     */
    private static interface Pressable {
    }

    private static class Title implements Pressable {
    }

    public interface Row extends Pressable {
    }

    /**
     * getLeft and getRight are content x coordinates; a row's cells must be sorted by left for
     * drawing and hit testing.
     */
    public interface Cell extends Pressable {

        int getLeft();

        int getRight();

    }

    public interface OnIndicatorClickListener {
        void onIndicatorClick(ScheduleView scheduleView, Row row);
    }

    public interface OnTitleClickListener {
        void onTitleClick(ScheduleView scheduleView);
    }

    public interface OnCellClickListener {
        void onCellClick(ScheduleView scheduleView, Cell timeline);
    }

    public abstract static class ScheduleDrawer {

        private static final int[] PRESSED_STATE_SET = { android.R.attr.state_pressed };
        private static final int[][] STATES = { EMPTY_STATE_SET, SELECTED_STATE_SET, PRESSED_STATE_SET,
                PRESSED_SELECTED_STATE_SET, ENABLED_STATE_SET, ENABLED_SELECTED_STATE_SET,
                PRESSED_ENABLED_STATE_SET, PRESSED_ENABLED_SELECTED_STATE_SET };

        /** 当前绘制必须保留结果状态集合(不用每次都重新创建) **/
        public static final int[] generateState(boolean enabled, boolean pressed) {
            // The index packs enabled as bit 2, pressed as bit 1, and selected as bit 0, which is
            // never set here; e.g. enabled and pressed give 6, PRESSED_ENABLED_STATE_SET. The
            // arrays returned are shared.
            int index = enabled ? 1 << 2 : 0;
            index |= pressed ? 1 << 1 : 0;
            return STATES[index];
        }
        /**
         * Filled in by onDraw before each draw call: enabled state, drawing time, and the size of
         * the area being painted.
         */
        protected boolean enabled;
        protected long drawingTime;
        protected int width;
        protected int height;

        /**
         * beginDrawing and commitDrawing bracket each pass that draws rows; both are skipped when
         * the adapter or drawer is missing or there are no rows.
         */
        protected void beginDrawing() {
        }

        protected void commitDrawing() {
        }

        /**
         * drawHeader gets content coordinates with l..r as the visible range; drawTitle gets the
         * view's top-left with the scroll position; drawForeground gets scrolled view coordinates.
         */
        protected abstract void drawHeader(Canvas canvas, int l, int r);

        protected abstract void drawTitle(Canvas canvas, int x, int y, boolean pressed);

        protected abstract void drawForeground(Canvas canvas, int x, int y);

        /**
         * Indicators and cells are drawn with the origin at their own top-left; a cell's width is
         * its width after being cut at the content width.
         */
        protected abstract void drawIndicator(Canvas canvas, Row row, boolean pressed);

        protected abstract void drawCell(Canvas canvas, Cell cell, Row row, boolean pressed);

    }

    public abstract static class ScheduleAdapter {

        /**
         * Back-reference set and cleared by ScheduleView.setAdapter; while it is null,
         * notifyDataSetChanged does nothing.
         */
        ScheduleView mView;

        public final void notifyDataSetChanged() {
            ScheduleView view = mView;
            if (view != null) {
                view.notifyDataSetChanged();
            }
        }

        public abstract int getWidth();

        public abstract int getRowsCount();

        public abstract int getRowHeight(int row);

        public abstract Row getRow(int row);

        /**
         * May return null or an empty array for a row with no cells.
         */
        public abstract Cell[] getCells(int row);
    }
}
