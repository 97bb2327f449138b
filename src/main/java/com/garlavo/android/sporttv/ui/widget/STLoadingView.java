/*
 * Extends the common LoadingView so its frame animation and message view follow the state shown.
 * Each showLoading variant starts the progress animation and shows the loading message before
 * delegating. showContent and each showError variant stop the animation and hide the message. The
 * animation runs only if the base class's progress view is an ImageView holding an
 * AnimationDrawable.
 */
package com.garlavo.android.sporttv.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garlavo.android.sporttv.R;
import com.garlavo.common.widget.LoadingView;

public class STLoadingView extends LoadingView {

    private View mLoadingMsgView;

    public STLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public STLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Optional: if the layout has no loadingMsg view, the visibility steps are skipped.
        mLoadingMsgView = findViewById(R.id.loadingMsg);
    }

    @Override
    public LoadingView showLoading() {
        setLoadingAnimation();
        return super.showLoading();
    }

    @Override
    public LoadingView showLoading(CharSequence loadingInformation) {
        setLoadingAnimation();
        return super.showLoading(loadingInformation);
    }

    @Override
    public LoadingView showContent() {
        clearLoadingAnimation();
        return super.showContent();
    }

    @Override
    public LoadingView showLoading(int loadingInformation) {
        setLoadingAnimation();
        return super.showLoading(loadingInformation);
    }

    @Override
    public LoadingView showError(int error) {
        clearLoadingAnimation();
        return super.showError(error);
    }

    @Override
    public LoadingView showError(CharSequence error) {
        clearLoadingAnimation();
        return super.showError(error);
    }

    @Override
    public LoadingView showError() {
        clearLoadingAnimation();
        return super.showError();
    }

    /**
     * Hides the whole view without calling showContent, so a running animation keeps going.
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    private void setLoadingAnimation() {
        // Any other kind of progress view is left alone, and only the message view is shown.
        View progressView = getLoadingProgressView();
        if (progressView != null && progressView instanceof ImageView) {
            Drawable progressDrawable = ((ImageView) progressView).getDrawable();
            if (progressDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) progressDrawable).start();
            }
        }
        if (mLoadingMsgView != null) {
            mLoadingMsgView.setVisibility(View.VISIBLE);
        }
    }

    private void clearLoadingAnimation() {
        View progressView = getLoadingProgressView();
        if (progressView != null && progressView instanceof ImageView) {
            Drawable progressDrawable = ((ImageView) progressView).getDrawable();
            if (progressDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) progressDrawable).stop();
            }
            // Also clears any view animation set on the progress view, on top of stopping its
            // frame animation.
            progressView.clearAnimation();
        }
        if (mLoadingMsgView != null) {
            mLoadingMsgView.setVisibility(View.GONE);
        }
    }
}
