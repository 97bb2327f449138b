package com.garlavo.android.sporttv.api.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garlavo.common.connection.HttpDataService;

import java.net.HttpCookie;

/**
 * Shares the sign-in session between the HTTP client (HttpDataService) and the login web view's
 * cookie store, and sets up that web view.
 */
public class MVPDWebViewHelper {

    /**
     * Copies the HTTP client's cookies for url into the web view's cookie store, so the provider
     * pages see the client's session.
     */
    public static void syncHttpCookies(Context context, String url) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (HttpCookie cookie : HttpDataService.getCookies(url)) {
            String value = cookie.getName() + "=" + cookie.getValue();
            if (!TextUtils.isEmpty(cookie.getPath())) {
                value += "; path=" + cookie.getPath();
            }
            cookieManager.setCookie(url, value);
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * JavaScript on (the sign-in page reports through the AndroidFunction bridge); pages open in
     * this web view; the progress bar shows while a page loads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void initSettings(WebView webView, final ProgressBar progressBar) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
    }

    /**
     * Copies the web view's cookies for url (the session its sign-in page set) into the HTTP
     * client, so the next request to url carries them.
     */
    public static void applyCookies(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (TextUtils.isEmpty(cookies)) {
            return;
        }
        for (String pair : cookies.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                HttpCookie cookie = new HttpCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                // A web view cookie is a plain (version 0) one, sent back as name=value.
                cookie.setVersion(0);
                cookie.setPath("/");
                HttpDataService.addCookie(url, cookie);
            }
        }
    }
}
