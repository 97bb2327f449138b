/*
 * Receives the outcome of the WebView login, either success or error.
 */
package com.garlavo.android.sporttv.api.callback;

public interface OauthWebViewCallback {
	public void onError(String code, String message);

	public void onSuccess(String providerId, String requestCode);
}
