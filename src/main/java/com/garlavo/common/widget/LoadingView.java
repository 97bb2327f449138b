/*
 * Swaps a content view for a loading or an error panel inside a frame. Both panels are built in
 * code, centered and hidden, and one private show step makes exactly one of loading, error or
 * content visible, hiding the content as INVISIBLE so its layout space stays. Each show call first
 * applies its text, and a null or empty text hides that TextView. The content view must be given
 * before the show calls for it to be toggled; the retry click forwards to whatever listener is set
 * when the click happens.
 */
package com.garlavo.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one of three states for a content panel (see {@link #applyContentPanel(View)}): loading
 * (a progress image and an optional message), error (a message and, when supported, a retry view
 * that calls the {@link OnRetryListener}) or the content itself. It builds its views in code;
 * children given in XML are kept on top. Every show call makes this view visible.
 */
public class LoadingView extends FrameLayout {

    public interface OnRetryListener {
        void onRetry(View retryView);
    }

    private LinearLayout mLoadingPanel;
    private ImageView mProgressView;
    private TextView mLoadingText;
    private LinearLayout mErrorPanel;
    private TextView mErrorText;
    private ImageView mRetryView;
    private View mContentPanel;
    /**
     * Kept so showError can reapply the retry view's visibility each time the error panel is
     * shown.
     */
    private boolean mSupportRetry;
    private OnRetryListener mOnRetryListener;

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds both panels with stock platform icons; each starts GONE, so until a show call only
     * this frame's other children show.
     */
    private void init(Context context) {
        mLoadingPanel = panel(context);
        mProgressView = new ImageView(context);
        mProgressView.setImageResource(android.R.drawable.ic_popup_sync);
        mLoadingPanel.addView(mProgressView);
        mLoadingText = new TextView(context);
        mLoadingText.setGravity(Gravity.CENTER);
        mLoadingPanel.addView(mLoadingText);

        mErrorPanel = panel(context);
        mErrorText = new TextView(context);
        mErrorText.setGravity(Gravity.CENTER);
        mErrorPanel.addView(mErrorText);
        mRetryView = new ImageView(context);
        mRetryView.setImageResource(android.R.drawable.ic_menu_rotate);
        mRetryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set or changed after
                // construction; with none set the click does nothing.
                if (mOnRetryListener != null) {
                    mOnRetryListener.onRetry(v);
                }
            }
        });
        mErrorPanel.addView(mRetryView);

        // Both panels sit centered in the frame at their own size.
        addView(mLoadingPanel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(mErrorPanel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mLoadingPanel.setVisibility(GONE);
        mErrorPanel.setVisibility(GONE);
    }

    private static LinearLayout panel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        return panel;
    }

    /** The view this one stands in for while loading or failed. */
    public void applyContentPanel(View content) {
        mContentPanel = content;
    }

    public void setOnRetryListener(OnRetryListener listener) {
        mOnRetryListener = listener;
    }

    /** Whether the error state offers the retry view. */
    public void setSupportRetryView(boolean supportRetry) {
        mSupportRetry = supportRetry;
        // Applied at once as well, so the change shows even while the error panel is already up.
        mRetryView.setVisibility(supportRetry ? VISIBLE : GONE);
    }

    protected View getLoadingProgressView() {
        return mProgressView;
    }

    public LoadingView showLoading() {
        // The cast picks the CharSequence overload; null text hides the message line and leaves
        // only the progress image.
        return showLoading((CharSequence) null);
    }

    public LoadingView showLoading(int loadingInformation) {
        // getText keeps any styling of the string resource.
        return showLoading(getContext().getText(loadingInformation));
    }

    public LoadingView showLoading(CharSequence loadingInformation) {
        setText(mLoadingText, loadingInformation);
        show(mLoadingPanel);
        return this;
    }

    public LoadingView showError() {
        return showError((CharSequence) null);
    }

    public LoadingView showError(int error) {
        return showError(getContext().getText(error));
    }

    public LoadingView showError(CharSequence error) {
        setText(mErrorText, error);
        mRetryView.setVisibility(mSupportRetry ? VISIBLE : GONE);
        show(mErrorPanel);
        return this;
    }

    public LoadingView showContent() {
        show(null);
        return this;
    }

    private void show(View panel) {
        setVisibility(VISIBLE);
        // Only the panel passed becomes visible; null means content, which hides both panels.
        mLoadingPanel.setVisibility(panel == mLoadingPanel ? VISIBLE : GONE);
        mErrorPanel.setVisibility(panel == mErrorPanel ? VISIBLE : GONE);
        if (mContentPanel != null) {
            // INVISIBLE rather than GONE keeps the content's size and position, so the layout does
            // not jump when it returns.
            mContentPanel.setVisibility(panel == null ? VISIBLE : INVISIBLE);
        }
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        // Empty text counts like null, e.g. showError("") shows the error panel with no message
        // line, holding only the retry view when retry is supported.
        view.setVisibility(text != null && text.length() > 0 ? VISIBLE : GONE);
    }
}
