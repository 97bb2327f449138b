/*
 * Hosts a WebView in one of two modes, chosen by the fragment arguments. If a BrowserConfig is
 * passed under KEY_BROWSER_CONFIG, its URL loads with a navigation bar and a bottom progress bar.
 * Otherwise the configured stats page loads with a centered progress bar and no bar.
 * ComWebViewClient reports page start and finish to a BrowerAffairListener, which enables or
 * disables the back, forward, stop and refresh buttons. The host's back press first steps back
 * through the WebView history.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.activity.SimpleBrowserActivity;
import com.garlavo.framework.application.config.ConfigManager;

import java.io.Serializable;

public class StatsFragment extends BaseSportTVFragment implements View.OnClickListener, MainActivity.OnBackPressedListener {

    private WebView mWebView;
    private ImageView mBackBtn;
    private ImageView mForwardBtn;
    private ImageView mRefreshBtn;
    private ImageView mStopBtn;

    private ImageView mExtBrowserBtn;
    private View mNavContainer;
    private ProgressBar mProgressBarButtom;
    private ProgressBar mProgressBarCenter;

    /**
     * URL loaded at start and opened by the external-browser button. It comes from the
     * BrowserConfig, or from the "webView_stats" config value.
     */
    private String mExtraUrl;

    /**
     * Gets page start and finish events from ComWebViewClient and updates the navigation buttons.
     */
    private BrowerAffairListener mAffairListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }


    /**
     * Order matters: the views and progress bars must be found before initArgument builds the web
     * client that holds one of them, and the URL must be chosen before startSurfing loads it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initComponents();
        initWebView();
        initArgument();
        startSurfing();
    }


    /**
     * Finds the views and attaches click listeners only to the buttons the layout contains, then
     * creates the listener that refreshes the buttons on load events.
     */
    private void initComponents() {
        View root = getView();

        mNavContainer = root.findViewById(R.id.webview_navigation_container);

        mWebView = (WebView) root.findViewById(R.id.webview);

        mBackBtn = (ImageView) root.findViewById(R.id.back_btn);
        if (mBackBtn != null) {
            mBackBtn.setOnClickListener(this);
        }

        mForwardBtn = (ImageView) root.findViewById(R.id.forward_btn);
        if (mForwardBtn != null) {
            mForwardBtn.setOnClickListener(this);
        }

        mRefreshBtn = (ImageView) root.findViewById(R.id.refresh_btn);
        if (mRefreshBtn != null) {
            mRefreshBtn.setOnClickListener(this);
        }

        mStopBtn = (ImageView) root.findViewById(R.id.stop_btn);
        if (mStopBtn != null) {
            mStopBtn.setOnClickListener(this);
        }

        mExtBrowserBtn = (ImageView) root.findViewById(R.id.external_browser_btn);
        if (mExtBrowserBtn != null) {
            mExtBrowserBtn.setOnClickListener(this);
        }

        mProgressBarButtom = (ProgressBar) root.findViewById(R.id.browser_loading_buttom);
        mProgressBarCenter = (ProgressBar) root.findViewById(R.id.browser_loading_center);

        mAffairListener = new BrowerAffairListener() {
            @Override
            public void OnLoadPrepared() {
                refreshViewWhenPre();
            }

            @Override
            public void OnLoadCompleted() {
                refreshViewWhenComp();
            }

        };
    }

    /**
     * Runs after a load ends or is stopped: back and forward follow the WebView history, stop is
     * disabled, and refresh is shown and enabled.
     */
    protected void refreshViewWhenComp() {
        if (mWebView.canGoBack()) {
            mBackBtn.setEnabled(true);
        } else {
            mBackBtn.setEnabled(false);
        }

        if (mWebView.canGoForward()) {
            mForwardBtn.setEnabled(true);
        } else {
            mForwardBtn.setEnabled(false);
        }

        mStopBtn.setEnabled(false);
        mRefreshBtn.setVisibility(View.VISIBLE);
        mRefreshBtn.setEnabled(true);
    }

    /**
     * Runs when a page starts loading: back and forward follow the history, stop is enabled, and
     * refresh is hidden and disabled until the load ends.
     */
    protected void refreshViewWhenPre() {
        if (mWebView.canGoBack()) {
            mBackBtn.setEnabled(true);
        } else {
            mBackBtn.setEnabled(false);
        }

        if (mWebView.canGoForward()) {
            mForwardBtn.setEnabled(true);
        } else {
            mForwardBtn.setEnabled(false);
        }

        mStopBtn.setEnabled(true);
        mRefreshBtn.setVisibility(View.GONE);
        mRefreshBtn.setEnabled(false);
    }


    /**
     * Turns on JavaScript, DOM storage, zoom controls and a wide viewport with overview mode, so
     * the page starts zoomed out to fit the screen width.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        if (mWebView != null) {
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDomStorageEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.setHorizontalScrollbarOverlay(true);
        }
    }

    /**
     * The fragment arguments must not be null, even in stats mode, because getArguments() is read
     * without a check here and again in onDestroyView.
     */
    private void initArgument() {
        // with a browser config the navigation bar is shown, otherwise the stats page is loaded
        if (getArguments().getSerializable(SimpleBrowserActivity.KEY_BROWSER_CONFIG) != null) {
            BrowserConfig config = (BrowserConfig) getArguments().getSerializable(SimpleBrowserActivity.KEY_BROWSER_CONFIG);
            mExtraUrl = config.url;
            showNav(config.needExtBrowser);
        } else {
            mExtraUrl = ConfigManager.getValue("webView_stats");
            trackPageViewed("Stats");
            hideNav();
        }
    }

    /**
     * Shows the navigation bar, hides the centered spinner and installs a client that uses the
     * bottom progress bar. The external-browser button is shown only when needExtBrowser is true.
     */
    public void showNav(boolean needExtBrowser) {
        if (mNavContainer != null) {
            mNavContainer.setVisibility(View.VISIBLE);
        }

        if (mProgressBarCenter != null) {
            mProgressBarCenter.setVisibility(View.GONE);
        }

        mWebView.setWebViewClient(new ComWebViewClient(true));

        if (mExtBrowserBtn != null) {
            if (needExtBrowser) {
                mExtBrowserBtn.setVisibility(View.VISIBLE);
            } else {
                mExtBrowserBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the navigation bar and installs a client that uses the centered spinner, which starts
     * out visible.
     */
    private void hideNav() {
        if (mNavContainer != null) {
            mNavContainer.setVisibility(View.GONE);
        }

        if (mProgressBarCenter != null) {
            mProgressBarCenter.setVisibility(View.VISIBLE);
        }

        mWebView.setWebViewClient(new ComWebViewClient(false));
    }


    /**
     * Keeps all link navigation inside this WebView and toggles the progress bar chosen for its
     * mode. It calls the fragment's listener when a page starts and when it finishes.
     */
    private class ComWebViewClient extends WebViewClient {
        private boolean needNav;
        private ProgressBar progressBar;

        public ComWebViewClient(boolean needNav) {
            this.needNav = needNav;
            initProgressBar();
        }

        /**
         * The bar is chosen once, when the client is built, so both progress bar fields must be
         * set before a client is created.
         */
        private void initProgressBar() {
            if (needNav) {
                progressBar = mProgressBarButtom;
            } else {
                progressBar = mProgressBarCenter;
            }
        }

        /**
         * Every link is loaded in this same WebView and true is returned, so navigation never
         * leaves the app and each link fires onPageStarted.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (mAffairListener != null) {
                mAffairListener.OnLoadPrepared();
            }
        }

        /**
         * A load error hides the progress bar and makes sure the WebView is visible. Unlike
         * onPageFinished, it does not tell the listener.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            view.setVisibility(View.VISIBLE);
        }

        /**
         * INVISIBLE, rather than GONE, keeps the progress bar's space in the layout after it is
         * hidden.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            view.setVisibility(View.VISIBLE);
            if (mAffairListener != null) {
                mAffairListener.OnLoadCompleted();
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

    }

    private void startSurfing() {
        if (!TextUtils.isEmpty(mExtraUrl)) {
            if (mWebView != null) {
                mWebView.loadUrl(mExtraUrl);
            }
        }
    }

    /**
     * Back, forward and refresh hide the refresh button right away, before the new load's start
     * event hides it again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                mRefreshBtn.setVisibility(View.GONE);
                mWebView.goBack();
                break;
            case R.id.forward_btn:
                mRefreshBtn.setVisibility(View.GONE);
                mWebView.goForward();
                break;
            case R.id.refresh_btn:
                mRefreshBtn.setVisibility(View.GONE);
                mWebView.reload();
                break;
            // After stopping, the completion handler is called directly, so the bar switches back
            // to refresh without waiting for a WebView callback.
            case R.id.stop_btn:
                mWebView.stopLoading();
                mAffairListener.OnLoadCompleted();
                break;

            case R.id.external_browser_btn:
                openExtBrowser();
                break;
        }
    }

    /**
     * Opens the URL the fragment started with, not the page the WebView is showing now, through an
     * ACTION_VIEW intent; an empty URL does nothing.
     */
    private void openExtBrowser() {
        if (!TextUtils.isEmpty(mExtraUrl)) {
            Uri uri = Uri.parse(mExtraUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Returns true when a step back in the WebView history used up the back press; false lets the
     * host handle it.
     */
    @Override
    public boolean backPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    private interface BrowerAffairListener {
        public void OnLoadPrepared();

        public void OnLoadCompleted();
    }

    /**
     * Settings passed through the argument Bundle, so the type must be Serializable. The fixed
     * serialVersionUID keeps already-serialized instances readable when the class changes.
     */
    public static final class BrowserConfig implements Serializable {
        private static final long serialVersionUID = 4621662490345212030L;
        public String url;
        public boolean needExtBrowser;
        public boolean needNavBar;
        public String Title;
    }

    /**
     * Ends the page view that matches the mode. In browser mode only the titles "Faq", "Tos" and
     * "privacy" are tracked, which are the titles SettingsFragment puts in its browser intent.
     * Stats mode ends "Stats".
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getArguments().getSerializable(SimpleBrowserActivity.KEY_BROWSER_CONFIG) != null) {
            BrowserConfig config = (BrowserConfig) getArguments().getSerializable(SimpleBrowserActivity.KEY_BROWSER_CONFIG);
            // A null title is mapped to "" because a switch on a null String throws
            // NullPointerException.
            switch (config.Title == null ? "" : config.Title) {
                case "Faq":
                    outPageView("Faq");
                    break;
                case "Tos":
                    outPageView("Tos");
                    break;
                case "privacy":
                    outPageView("privacy");
                    break;
            }
        } else outPageView("Stats");
    }
}
