/*
 * Implements the MVPD API by turning APIConfig locations into request URLs, fetching and parsing
 * them through CommonParser or HttpDataService, and caching the MVPD list, subscriptions, OAuth
 * result and session check in fields. Most calls print and swallow exceptions, returning null,
 * false or the previously cached value, so callers must check results. Login runs in a WebView
 * with synced cookies and an AndroidFunction bridge; the page reports back through that bridge on
 * the main thread, which stores the OAuth response and invokes the callback.
 */
package com.garlavo.android.sporttv.api.manager.impl;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.garlavo.android.sporttv.api.bean.APIConfig;
import com.garlavo.android.sporttv.api.bean.LogoutResponse;
import com.garlavo.android.sporttv.api.bean.MVPD;
import com.garlavo.android.sporttv.api.bean.MVPDs;
import com.garlavo.android.sporttv.api.bean.OauthResponse;
import com.garlavo.android.sporttv.api.bean.PPRequest;
import com.garlavo.android.sporttv.api.bean.ProviderInfo;
import com.garlavo.android.sporttv.api.bean.SessionCheck;
import com.garlavo.android.sporttv.api.bean.Subscriptions;
import com.garlavo.android.sporttv.api.callback.OauthWebViewCallback;
import com.garlavo.android.sporttv.api.helper.MVPDWebViewHelper;
import com.garlavo.android.sporttv.api.manager.MVPDAPIManager;
import com.garlavo.android.sporttv.api.parser.PublishPointResponseParser;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.exception.ParserException;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommonMVPDAPIManager implements MVPDAPIManager {

    /**
     * Source of every URL; the private URL builders and loginWithMVPD dereference it without a
     * null check.
     */
    private APIConfig mAPIConfig;

    private MVPDs mMVPDs;

    /**
     * Set by getSubscriptions and read by checkAuthorization.
     */
    private Subscriptions mSubscriptions;

    /**
     * Written from the bridge's main-thread runnable after a successful login.
     */
    private OauthResponse mOauthRes;

    private SessionCheck mSessionCheck;

    public CommonMVPDAPIManager(APIConfig apiConfig) {
        mAPIConfig = apiConfig;
    }

    @Override
    public boolean loadMVPDs() {
        // Without a valid config the parse is skipped, and a failed parse leaves any earlier list
        // in place, so true can mean a list from a prior call.
        if (mAPIConfig != null && mAPIConfig.isValid()) {
            try {
                mMVPDs = CommonParser.parse(mAPIConfig.getLocMVPDList(), new MVPDs());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mMVPDs != null;
    }

    @Override
    public ArrayList<MVPD> getAvailableMVPDs() {
        // Returns an empty list rather than null when nothing is loaded.
        return mMVPDs != null && mAPIConfig != null ? mMVPDs.getAvailableMVPDs(mAPIConfig.getLocMVPDImages()) : new ArrayList<MVPD>();
    }

    @Override
    public boolean checkAuthorization(String resId) {

        boolean authorized = false;

        if (mSubscriptions != null) {
            String[] channels = mSubscriptions.getChannel();
            if (channels != null) {
                for (String channel : channels) {
                    // Exact, case-sensitive match against each subscribed channel id; no
                    // subscriptions means not authorized.
                    if (channel.equals(resId)) {
                        authorized = true;
                        break;
                    }
                }
            }
        }

        return authorized;
    }

    @Override
    public ProviderInfo getProviderInfo(MVPD mvpd) {
        ProviderInfo providerInfo = null;
        try {
            // Returns null when the fetch or parse throws.
            providerInfo = CommonParser.parse(getMVPDOauthUrl(mvpd), new ProviderInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return providerInfo;
    }

    @Override
    public void loginWithMVPD(final ProviderInfo providerInfo, WebView webView, OauthWebViewCallback callback, ProgressBar mProgressBar) {
        // A null provider does nothing, and the callback is never invoked.
        if (providerInfo != null) {
            // Cookies for the secure server are synced and the bridge is added before loadUrl so
            // the first page already has both.
            MVPDWebViewHelper.syncHttpCookies(webView.getContext(),mAPIConfig.getLocServerSecure());
            MVPDWebViewHelper.initSettings(webView, mProgressBar);
            webView.addJavascriptInterface(new AndroidFunction(callback, webView), "AndroidFunction");
            webView.loadUrl(providerInfo.getRedirectUrl());
        }
    }

    @Override
    public Subscriptions getSubscriptions() {
        String url = getSubscriptionsUrl();
        // Cookies are applied for the subscriptions URL before the parse fetches it.
        MVPDWebViewHelper.applyCookies(url);
        try {
            mSubscriptions = CommonParser.parse(url, new Subscriptions());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the previous subscriptions, possibly null, are returned and stay in force for
        // checkAuthorization.
        return mSubscriptions;
    }

    @Override
    public APIConfig getAPIConfig() {
        return mAPIConfig;
    }

    @Override
    public OauthResponse getOauthRes() {
        return mOauthRes;
    }

    @Override
    public void cancelLoginWithMVPD() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every WebView cookie, not only those of the MVPD servers.
        cookieManager.removeAllCookie();
    }

    @Override
    public SessionCheck checkSession() {

        try {
            mSessionCheck = CommonParser.parse(getSessionCheckUrl(), new SessionCheck());
        } catch (ConnectionException e) {
            e.printStackTrace();
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ParserException e) {
            e.printStackTrace();
        }

        // Only the three listed exception types are caught; on any of them the last successful
        // session check is returned.
        return mSessionCheck;
    }

    @Override
    public boolean logout() {
        try {
            LogoutResponse response = CommonParser.parse(getLogoutUrl(), new LogoutResponse());
            // Success needs the code "logout" in any letter case; the MVPD logout URL is then
            // fetched and its body ignored, but an exception from that fetch lands in the catch
            // and yields false.
            if ("logout".equalsIgnoreCase(response.getCode())) {
                if (!TextUtils.isEmpty(response.getMvpdLogoutUrl())) {
                    HttpDataService.getRemoteData(response.getMvpdLogoutUrl());
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public String getPublishPoint(PPRequest publishPointItem) {

        String publishPoint = null;
        String xmlStr;

        try {
            // Posts the request fields to the publish point service and parses the XML reply; null
            // on connection, not-found or parser errors.
            xmlStr = HttpDataService.getRemoteData(getPublishPointUrl(), getPublishPointPost(publishPointItem));

            publishPoint = PublishPointResponseParser.parser(xmlStr);
        } catch (ConnectionException e) {
            e.printStackTrace();
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ParserException e) {
            e.printStackTrace();
        }

        return publishPoint;
    }

    private String getSessionCheckUrl() {
        return mAPIConfig.getLocServer() + "/service/sessionpoll";
    }

    private String getSubscriptionsUrl() {
        return mAPIConfig.getLocServerSecure() + "/account/subscriptions?format=xml";
    }

    private String getMVPDOauthUrl(MVPD mvpd) {
        // For example, a custom MVPD with id 7 gives locServerSecure +
        // "/mvpd?id=7&redirect=webview"; any other MVPD gives the same URL with /oauth.
        return mvpd.isCustomMVPD() ? mAPIConfig.getLocServerSecure()
                + "/mvpd?id=" + mvpd.getId() + "&redirect=webview" :
                mAPIConfig.getLocServerSecure()
                        + "/oauth?id=" + mvpd.getId() + "&redirect=webview";
    }

    private String getLogoutUrl() {
        return mAPIConfig.getLocServer() + "/service/logout";
    }

    private String getPublishPointUrl() {
        return mAPIConfig.getLocServer() + "/service/publishpoint";
    }

    /**
     * A URL counts as a server page when its host equals, ignoring case, the host of either
     * locServerSecure or locServer; a null URL or host never matches.
     */
    private boolean isServerPage(String url) {
        String host = hostOf(url);
        return host != null && mAPIConfig != null
                && (host.equalsIgnoreCase(hostOf(mAPIConfig.getLocServerSecure()))
                || host.equalsIgnoreCase(hostOf(mAPIConfig.getLocServer())));
    }

    private static String hostOf(String url) {
        // Null for empty input, and also when Uri finds no host, as in a relative path.
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
    }

    /**
     * Adds type, id, token, nt, st and dur in that order, skipping any that are null or empty; an
     * all-empty request yields an empty list.
     */
    public ArrayList<NameValuePair> getPublishPointPost(PPRequest pp) {
        ArrayList<NameValuePair> namevaluePairs = new ArrayList<NameValuePair>();

        String type = pp.getType();
        String id = pp.getId();
        String token = pp.getToken();
        String nt = pp.getNt();
        String st = pp.getSt();
        String dur = pp.getDur();

        if (!TextUtils.isEmpty(type))
            namevaluePairs.add(new BasicNameValuePair("type", type));

        if (!TextUtils.isEmpty(id))
            namevaluePairs.add(new BasicNameValuePair("id", id));

        if (!TextUtils.isEmpty(token))
            namevaluePairs.add(new BasicNameValuePair("token", token));

        if (!TextUtils.isEmpty(nt))
            namevaluePairs.add(new BasicNameValuePair("nt", nt));

        if (!TextUtils.isEmpty(st))
            namevaluePairs.add(new BasicNameValuePair("st", st));

        if (!TextUtils.isEmpty(dur))
            namevaluePairs.add(new BasicNameValuePair("dur", dur));

        return namevaluePairs;
    }

    /**
     * Bridge object exposed to page scripts under the name AndroidFunction.
     */
    public class AndroidFunction {

        private OauthWebViewCallback mCallback;

        private WebView mWebView;

        /**
         * Leaves mWebView null, which disables the page-host check in WebViewCallback.
         */
        public AndroidFunction(OauthWebViewCallback callback) {
            mCallback = callback;
        }

        public AndroidFunction(OauthWebViewCallback callback, WebView webView) {
            mCallback = callback;
            mWebView = webView;
        }

        /**
         * Called from page JavaScript on a WebView background thread, so the work is posted to the
         * main looper before touching the WebView or the callback.
         */
        @JavascriptInterface
        public void WebViewCallback(final String type, final String result, final String code, final String desc) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Reports from pages on neither configured server are dropped, checked against
                    // the WebView's URL when the runnable runs.
                    if (mWebView != null && !isServerPage(mWebView.getUrl())) {
                        return;
                    }
                    // Any result other than "success", in any letter case, is reported as an error
                    // with code and desc.
                    if ("success".equalsIgnoreCase(result)) {
                        // Stored before onSuccess so the callback can read it through getOauthRes;
                        // code and desc become the providerId and requestCode arguments.
                        mOauthRes = new OauthResponse(type, result, code, desc);
                        if (mCallback != null) mCallback.onSuccess(code, desc);
                    } else {
                        if (mCallback != null) mCallback.onError(code, desc);
                    }
                }
            });
        }
    }

}
