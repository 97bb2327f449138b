/*
 * Part of the stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library, not served
 * by any registry): the indicator shown while pulling and refreshing.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Takes no room while reset; while pulled its content is as tall as the pull, while refreshing it
 * has its natural height.
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {

    private final LinearLayout mContent;
    private final ProgressBar mProgress;
    private final TextView mLabel;
    private final TextView mSubLabel;

    private CharSequence mPullLabel = "Pull to refresh…";
    private CharSequence mReleaseLabel = "Release to refresh…";
    private CharSequence mRefreshingLabel = "Loading…";

    LoadingLayout(Context context) {
        super(context);
        int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        mContent = new LinearLayout(context);
        mContent.setGravity(Gravity.CENTER);
        mContent.setPadding(padding, padding, padding, padding);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(View.GONE);
        mContent.addView(mProgress);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        texts.setPadding(padding, 0, 0, 0);
        mLabel = new TextView(context);
        mSubLabel = new TextView(context);
        mSubLabel.setVisibility(View.GONE);
        texts.addView(mLabel);
        texts.addView(mSubLabel);
        mContent.addView(texts);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        reset();
    }

    /** The height a pull must reach for a release to refresh. */
    int getContentSize() {
        // Measures the content with an unspecified height, and the laid-out width if there is one,
        // so it gives a size even while hidden; the library instead returns the inner layout's
        // current height or width.
        int width = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mContent.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return mContent.getMeasuredHeight();
    }

    void pulled(int height, boolean releaseToRefresh) {
        mProgress.setVisibility(View.GONE);
        mLabel.setText(releaseToRefresh ? mReleaseLabel : mPullLabel);
        setContentHeight(height);
    }

    void refreshing() {
        mProgress.setVisibility(View.VISIBLE);
        mLabel.setText(mRefreshingLabel);
        setContentHeight(LayoutParams.WRAP_CONTENT);
    }

    void reset() {
        mProgress.setVisibility(View.GONE);
        mLabel.setText(mPullLabel);
        mContent.setVisibility(View.GONE);
    }

    private void setContentHeight(int height) {
        mContent.getLayoutParams().height = height;
        mContent.setVisibility(View.VISIBLE);
        mContent.requestLayout();
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mSubLabel.setText(label);
        mSubLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
    }
}
