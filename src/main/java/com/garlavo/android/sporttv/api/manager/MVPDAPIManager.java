/*
 * Contract for the MVPD sign-in flow: load the provider list, fetch provider info, log in through
 * a WebView, then check subscriptions, session, authorization and publish points, or log out. In
 * CommonMVPDAPIManager results of earlier calls are kept, so getOauthRes depends on a finished
 * login and checkAuthorization on a prior getSubscriptions.
 */
package com.garlavo.android.sporttv.api.manager;

import android.webkit.WebView;
import android.widget.ProgressBar;

import com.garlavo.android.sporttv.api.bean.APIConfig;
import com.garlavo.android.sporttv.api.bean.MVPD;
import com.garlavo.android.sporttv.api.bean.OauthResponse;
import com.garlavo.android.sporttv.api.bean.PPRequest;
import com.garlavo.android.sporttv.api.bean.ProviderInfo;
import com.garlavo.android.sporttv.api.bean.SessionCheck;
import com.garlavo.android.sporttv.api.bean.Subscriptions;
import com.garlavo.android.sporttv.api.callback.OauthWebViewCallback;

import java.util.ArrayList;

public interface MVPDAPIManager {

	/**
	 * Message codes for error, init and redirect results.
	 */
	public static final int MESSAGE_ERROR_RESULT = 1;
	public static final int MESSAGE_INIT_RESULT = 2;
    public static final int MESSAGE_REDIRECT_RESULT = 3;
	public boolean loadMVPDs();

	public ArrayList<MVPD> getAvailableMVPDs();

    public ProviderInfo getProviderInfo(MVPD mvpd);

	public Subscriptions getSubscriptions();

	public boolean checkAuthorization(String resId);

	public boolean logout();

	public String getPublishPoint(PPRequest pp);

	public void loginWithMVPD(ProviderInfo provider, WebView webView, OauthWebViewCallback callback, ProgressBar progressBar);

    public void cancelLoginWithMVPD();

	public APIConfig getAPIConfig();

	public OauthResponse getOauthRes();

	public SessionCheck checkSession();
}
