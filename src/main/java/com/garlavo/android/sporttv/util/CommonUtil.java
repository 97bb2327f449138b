/*
 * Small helpers that open a URL through an ACTION_VIEW intent, set up and blank a WebView, and
 * change the case of trimmed strings.
 */
package com.garlavo.android.sporttv.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class CommonUtil {

    /**
     * Uri.parse does not validate the string. If no installed activity handles the resulting
     * intent, startActivity throws ActivityNotFoundException.
     */
    public static void openBrower(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public static void initSettings(WebView webview) {
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webview.requestFocus(View.FOCUS_DOWN);
        webview.requestFocusFromTouch();
        webview.setWebViewClient(new WebViewClient());
    }

    /**
     * Loading about:blank after stopping replaces the current page with an empty one.
     */
    public static void clearWebView(final WebView mWebView) {
        mWebView.stopLoading();
        mWebView.loadUrl("about:blank");
    }

    // Upper-cases the first letter and lower-cases the rest.
    public static String coverToLowerCase(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        String strTemp = str.trim();
        if (strTemp.length() == 0) {
            return "";
        }

        // For example, "  hELLO " trims to "hELLO" and becomes "Hello". A single character such as
        // "a" gives "A" with an empty right part.
        String strLeft = strTemp.substring(0, 1);
        if (!TextUtils.isEmpty(strLeft)) {
            strLeft = strLeft.toUpperCase(Locale.getDefault());
        }
        else {
            strLeft = "";
        }

        if (TextUtils.isEmpty(strLeft)) {
            return "";
        }

        String strRight = strTemp.substring(1, strTemp.length());
        if (!TextUtils.isEmpty(strRight)) {
            strRight = strRight.toLowerCase(Locale.getDefault());
        }
        else {
            strRight = "";
        }

        if (TextUtils.isEmpty(strLeft)) {
            return "";
        }

        StringBuffer sb = new StringBuffer(strLeft);
        sb.append(strRight);

        return sb.toString();
    }

    /**
     * Null or empty input gives an empty string. The conversion uses the default locale, so
     * results follow the device language; for example, Turkish maps i to a dotted capital.
     */
    public static String converToUpCase(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        return str.trim().toUpperCase(Locale.getDefault());
    }
}
