/*
 * Runs the provider sign-in inside the screen: the provider selector shows first and the web view
 * container is hidden. Picking a provider starts a ProviderInfoTask that drives the web view and,
 * when done, swaps the selector for the web view. Back while the web view is showing returns to
 * the selector and cancels the login, and onDetach or a new pick destroys any running task.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.api.bean.MVPD;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.android.sporttv.util.CommonUtil;

public class LoginFragment extends LoginFragment_Base {

    private View mProviderSelector;

    private View mWebViewContainer;

    private TextView mvpd_provider_selector_tips;

    private TextView tv_multiscreen;

    private WebView mProviderWebView;

    private ProgressBar mWebViewProgressBar;

    private ProviderInfoTask providerInfoTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        trackPageViewed("MVPD");
        View root = getView();
        mProviderWebView = (WebView) root.findViewById(R.id.webview);
        mWebViewProgressBar = (ProgressBar) root.findViewById(R.id.webview_progressbar);
        mvpd_provider_selector_tips = (TextView) root.findViewById(R.id.mvpd_provider_selector_tips);
        tv_multiscreen = (TextView) root.findViewById(R.id.tv_multiscreen);
        mProviderSelector = root.findViewById(R.id.provider_selector);
        mWebViewContainer = root.findViewById(R.id.webview_container);
        TypefaceManager typefaceManager = TypefaceManager.getInstance();
        mvpd_provider_selector_tips.setTypeface(typefaceManager.getDefaultTypeface());
        tv_multiscreen.setTypeface(typefaceManager.getDefaultTypeface());
        // The screen starts on the provider list; the web container is revealed only after
        // ProviderInfoTask finishes.
        mWebViewContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the back press was used to leave the web login; otherwise false,
        // so the caller handles it.
        boolean hasToDismiss = false;
        if (mWebViewContainer.getVisibility() == View.VISIBLE) {
            mProviderSelector.setVisibility(View.VISIBLE);
            mWebViewContainer.setVisibility(View.GONE);
            CommonUtil.clearWebView(mProviderWebView);
            SportTVAPIManager.getInstance().cancelLoginWithMVPD();
            hasToDismiss = true;
        }

        return hasToDismiss;
    }

    @Override
    public void onMVPDItemClick(MVPD item) {
        // Only one task may drive the shared web view, so a previous pick's task is destroyed
        // before a new one starts.
        if(providerInfoTask!=null){
            this.providerInfoTask.destroy();
        }
        providerInfoTask = new ProviderInfoTask(item, new AsyncTaskListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(MVPD mvpd) {

                CommonUtil.clearWebView(mProviderWebView);
                mWebViewContainer.setVisibility(View.VISIBLE);
                mProviderSelector.setVisibility(View.GONE);
                trackPageViewed("Login");
            }
        }, mProviderWebView, mWebViewProgressBar);

        providerInfoTask.execute();
        // The base class handling runs after the task has been started.
        super.onMVPDItemClick(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The same destroy as in onMVPDItemClick, so no task outlives the fragment's attachment.
        if(providerInfoTask!=null){
            this.providerInfoTask.destroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        outPageView("MVPD");
    }
}
