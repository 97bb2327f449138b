/*
 * Shows a centred, fixed-size dialog whose web view runs the sign-in for the chosen provider
 * through SportTVAPIManager.loginWithMVPD. newInstance stores the listener, provider info and size
 * flag in fields. onActivityCreated then finds the views, sizes the window and starts the web
 * login in that order, because refreshWeb needs the web view and progress bar that initComponent
 * finds. On web success a SubscriptionsTask loads subscriptions and checks the session, and only
 * when it completes is the OnLoginSuccessListener told. Closing through the button or a cancel
 * also cancels the pending web login.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.api.bean.ProviderInfo;
import com.garlavo.android.sporttv.api.bean.Subscriptions;
import com.garlavo.android.sporttv.api.callback.OauthWebViewCallback;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.application.manager.TrackingManager;
import com.garlavo.android.sporttv.ui.widget.ProgressDialogFragment;
import com.garlavo.android.sporttv.util.CommonUtil;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.framework.application.config.ConfigManager;

/**
 * Login dialog that shows up after selecting {@link com.garlavo.android.sporttv.api.bean.MVPD}
 *
 */
public class LoginDialogFragment extends BaseSTDialogFragment {

    /**
     * Provider passed to loginWithMVPD; set by newInstance through setResult.
     */
    private ProviderInfo mResult;

    private WebView mProviderWebView;

    private ProgressBar mWebViewProgressBar;

    /**
     * Chooses between the large and normal tablet dimension resources for the window size.
     */
    private boolean mUseLargeWeb;

    private OnLoginSuccessListener mOnLoginSuccessListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The translucent no-title theme gives a see-through window with no title bar; the size is
        // set later in setWindowSizeAndPosition.
        setStyle(DialogFragment.STYLE_NO_TITLE,
                android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_login, container, false);
    }

    /**
     * Creates a {@linkplain LoginDialogFragment} for the given {@linkplain ProviderInfo}
     *
     * @param largeWeb use large web view?
     */
    public static LoginDialogFragment newInstance(
            OnLoginSuccessListener onLoginSuccessListener,
            ProviderInfo result,
            boolean largeWeb) {
        LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
        loginDialogFragment.setOnLoginSuccessListener(onLoginSuccessListener);
        loginDialogFragment.setResult(result);
       loginDialogFragment.setUseLargeWeb(largeWeb);
        return loginDialogFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initComponent();
        setWindowSizeAndPosition();
        refreshWeb();
    }

    private void refreshWeb() {
        CommonUtil.clearWebView(mProviderWebView);
        SportTVAPIManager.getInstance().loginWithMVPD(mResult, mProviderWebView,
                new OauthWebViewCallback() {
                    @Override
                    public void onSuccess(final String mvpdId,final  String firstName) {
                        // Subscriptions load before the dialog closes; the listener is called from
                        // the task, not from here.
                        new SubscriptionsTask().execute();
                        // The polling interval comes from the sessionPollInterval config value,
                        // with 120000 ms handed to parseLong as the fallback.
                        SportTVAPIManager.startCheckSession(getActivity().getApplication(),
                                ParseUtil.parseLong(ConfigManager.getValue("sessionPollInterval"), 120000L));
                        CustomData.getCurrentInstance().setLogout(false);

                        //update nlTracking information when login
                        TrackingManager.getInstance().updateNLTrackingAccountInfo();
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        // A blank message is replaced with the generic sign-in failure text; the
                        // dialog stays open either way.
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = getString(R.string.SIGNIN_FAILED);
                        }
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }, mWebViewProgressBar);
    }

    private void setWindowSizeAndPosition() {
        final Dialog popupDialog = getDialog();
        // Touches outside the window do not close it, so the web login is left only through the
        // close button or a cancel.
        popupDialog.setCanceledOnTouchOutside(false);
        Window window = popupDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        if (mUseLargeWeb) {
            lp.width = getResources().getDimensionPixelSize(R.dimen.pop_large_webview_width_tablet);
            lp.height = getResources().getDimensionPixelSize(R.dimen.pop_large_webview_height_tablet);
        } else {
            lp.width = getResources().getDimensionPixelSize(R.dimen.pop_webview_width_tablet);
            lp.height = getResources().getDimensionPixelSize(R.dimen.pop_webview_height_tablet);
        }

        lp.gravity = Gravity.CENTER;

        // With CENTER gravity x acts as an offset, so the window sits 25 px off centre
        // horizontally.
        lp.x = 25;
        window.setAttributes(lp);
    }

    private void initComponent() {

        final View root = getView();
        mProviderWebView = (WebView) root.findViewById(R.id.large_webview);
        mWebViewProgressBar = (ProgressBar) root.findViewById(R.id.webview_progressbar);
        final View closeBtn = root.findViewById(R.id.close_btn);
        // The layout may have no close button, so the listener is set only when that view exists.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // dismiss does not call onCancel, so the pending web login is cancelled here
                    // explicitly.
                    dismiss();
                    SportTVAPIManager.getInstance().cancelLoginWithMVPD();
                }
            });
        }
    }

    private class SubscriptionsTask extends BaseTask<Subscriptions> {

        private DialogFragment mProgressDialog;

        @Override
        protected boolean onPreExecute(boolean showLoading) {
            // A progress dialog tagged load_subscriptions is shown while the task runs.
            mProgressDialog = ProgressDialogFragment
                    .newInstance(getString(R.string.LOADING_SUBSCRIPTIONS));
            mProgressDialog.show(getFragmentManager(), "load_subscriptions");
            return true;
        }

        @Override
        protected Subscriptions doInBackground() throws NotFoundException,
                ConnectionException, ParserException {
            Subscriptions sub = SportTVAPIManager.getInstance().getSubscriptions();
            // The session check runs after the subscriptions are fetched, and its result is passed
            // to updateServerDate.
            SportTVAPIManager.updateServerDate(SportTVAPIManager.getInstance().checkSession());
            return sub;
        }

        @Override
        protected void onError(TaskError error, boolean showLoading) {
            // On error the login dialog stays open with the failure shown, and the listener is
            // not called.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(getActivity(), R.string.SIGNIN_FAILED, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Subscriptions result, boolean showLoading) {
            // Success closes the login dialog and then notifies the listener, which may be null.
            dismiss();
            if (mOnLoginSuccessListener != null) {
                mOnLoginSuccessListener.onLoginSuccess();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or any other cancel also stops the web login.
        SportTVAPIManager.getInstance().cancelLoginWithMVPD();
    }

    public void setUseLargeWeb(boolean mUseLargeWeb) {
        this.mUseLargeWeb = mUseLargeWeb;
    }

    public void setResult(ProviderInfo result) {
        this.mResult = result;
    }

    public void setOnLoginSuccessListener(OnLoginSuccessListener onLoginSuccessListener) {
        this.mOnLoginSuccessListener = onLoginSuccessListener;
    }

    /**
     * Fires when user login successfully
     *
     */
    public interface OnLoginSuccessListener {

        /**
         * Called once subscriptions have loaded after a web sign-in, not at the moment the web
         * flow succeeds.
         */
        public void onLoginSuccess();
    }

}
