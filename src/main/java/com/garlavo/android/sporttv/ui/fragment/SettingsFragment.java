/*
 * Shows the settings panel as a dialog: help and legal links, the app version, a sign-out panel
 * and a push-notification switch. onCreate picks the theme, onActivityCreated wires the views in
 * initComponet and then sizes and places the window. The account panel starts a LogoutTask, which
 * calls the API off the main thread, then clears session state and cookies and sends a local
 * broadcast. Page-view START events fire when a link is opened, and a STOP event for "Settings"
 * fires when the view is destroyed.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.api.bean.OauthResponse;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.application.manager.AirshipManager;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.application.manager.TrackingManager;
import com.garlavo.android.sporttv.ui.activity.SimpleBrowserActivity;
import com.garlavo.android.sporttv.ui.widget.ProgressDialogFragment;
import com.garlavo.android.sporttv.util.CommonUtil;
import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.event.NLTrackingPageParams;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.framework.activity.BaseActivity;
import com.garlavo.framework.application.config.ConfigManager;

/**
 * Settings popup window
 */
public class SettingsFragment extends DialogFragment {

    /**
     * Clickable panel whose listener starts the sign-out task.
     */
    private RelativeLayout mAccountPanel;

    /**
     * Switch that shows and writes the stored push-notification preference.
     */
    private SwitchCompat switch_widget_notifacation;

    /**
     * Phones get a translucent, title-less theme so the panel can float over the screen; other
     * devices pass theme 0, which leaves the theme choice to DialogFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceTypeUtil.isPhone(getActivity())) {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        } else {
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_settings, container, false);
    }

    /**
     * The views and the dialog window both exist by now, so the views are wired first and the
     * window layout is set after.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initComponet();
        setWindowSizeAndPosition();
    }

    /**
     * Finds the panel's views, sets text sizes and the version label, and attaches listeners for
     * the links, the sign-out panel and the notification switch.
     */
    private void initComponet() {
        View contentView = getView();

        mAccountPanel = (RelativeLayout) contentView.findViewById(R.id.account_panel);

        switch_widget_notifacation = (SwitchCompat) contentView.findViewById(R.id.switch_widget_notifacation);
        
        TextView faq = (TextView) contentView.findViewById(R.id.faq);
        TextView tos = (TextView) contentView.findViewById(R.id.tos);
        TextView privacy = (TextView) contentView.findViewById(R.id.privacy);

        TextView sportTV = (TextView) contentView.findViewById(R.id.sprottv_pt);
        TextView versionName = (TextView) contentView.findViewById(R.id.version_name);
        TextView powered = (TextView) contentView.findViewById(R.id.powered_by);

        // The terms row is hidden, so its case in the link listener runs only if the row is made
        // visible again.
        tos.setVisibility(View.GONE);

        // Phones get 12dp text for the version and credit lines, other devices 14dp.
        if (DeviceTypeUtil.isPhone(getActivity())) {
            powered.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            versionName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            //translucent background on phones
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_transparent_alpa)));
        } else {
            powered.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            versionName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        // Index 1 of the version array holds the version name, which fills the VERSION format
        // string.
        versionName.setText(getString(R.string.VERSION, generateVersion()[1]));


        // Only when the host is a BaseActivity, the API manager exists and a login response is
        // held is the provider looked up by the id that response carries.
        if (!(getActivity() instanceof BaseActivity) || SportTVAPIManager.getInstance() == null) {
        } else {
            OauthResponse oauth = SportTVAPIManager.getInstance().getOauthRes();
            if (oauth != null) {
                SportTVAPIManager.getMVPDById(oauth.getMvpdId());
            }
        }



        // One listener serves all five link views and chooses its action by view id.
        View.OnClickListener openLinkListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = null;
                String Title = "";
                // For FAQ, terms and privacy, the case sets the URL from config, a title and a
                // tracked page name, then falls through to the in-app browser step below.
                switch (v.getId()) {
                    case R.id.faq:
                        url = ConfigManager.getValue("faqURL");
                        Title = "Faq";
                        trackPageViewed(Title);
                        break;
                    case R.id.tos:
                        url = ConfigManager.getValue("tosURL");
                        trackPageViewed("Tos");
                        Title = "Tos";
                        break;
                    case R.id.privacy:
                        url = ConfigManager.getValue("privacyURL");
                        trackPageViewed("privacy");
                        Title = "privacy";
                        break;
                    // The SportTV and credit links close the panel and open their URL through
                    // CommonUtil.openBrower, then return so the in-app browser step is skipped; a
                    // null URL closes the panel and opens nothing.
                    case R.id.sprottv_pt:
                        url = ConfigManager.getValue("sprottvURL");
                        trackPageViewed("SportTv/pt");
                        dismiss();
                        if (url != null) {
                            CommonUtil.openBrower(getActivity(), url);
                        }
                        return;
                    case R.id.powered_by:
                        url = ConfigManager.getValue("garlavoURL");
                        trackPageViewed("Garlavo webview");
                        dismiss();
                        if (url != null) {
                            CommonUtil.openBrower(getActivity(), url);
                        }
                        return;
                }
                // With a non-empty URL the panel closes and SimpleBrowserActivity opens with the
                // URL and title as extras. With an empty URL the page view is still tracked, but
                // the panel stays open and nothing opens.
                if (!TextUtils.isEmpty(url)) {
                    dismiss();
                    Intent it = new Intent(getActivity(), SimpleBrowserActivity.class);
                    it.putExtra(SimpleBrowserActivity.KEY_URL, url);
                    it.putExtra(SimpleBrowserActivity.KEY_Title, Title);
                    SettingsFragment.this.startActivity(it);
                }
            }
        };
        faq.setOnClickListener(openLinkListener);
        tos.setOnClickListener(openLinkListener);
        privacy.setOnClickListener(openLinkListener);
        sportTV.setOnClickListener(openLinkListener);
        powered.setOnClickListener(openLinkListener);

        // Each tap starts a new LogoutTask; nothing here blocks a second tap while one is running.
        mAccountPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LogoutTask().execute((Void) null);
            }
        });

        // The switch is set from the stored flag before its listener is attached, so this first
        // setChecked does not write the preference back or call the push manager.
        if (SharedPreferceUtil.IsNotifacation()) {
            switch_widget_notifacation.setChecked(true);
        } else switch_widget_notifacation.setChecked(false);

        // After every toggle the new flag is saved first, and then the push manager is called, so
        // it runs with the new value already stored.
        switch_widget_notifacation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    SharedPreferceUtil.setNotifacation(true);
                } else SharedPreferceUtil.setNotifacation(false);
                AirshipManager.enablePushNotification();
            }
        });
    }

    /**
     * Reads this package's version code (index 0, as a string) and version name (index 1). If the
     * package lookup throws, the stack trace is printed and both entries stay null.
     */
    private String[] generateVersion() {
        String[] versions = new String[2];
        Context context = getActivity();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versions[0] = String.valueOf(packInfo.versionCode);
            versions[1] = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versions == null ? new String[]{"unknown", "unknown"} : versions;
    }

    /**
     * Signs out in three steps: onPreExecute shows a progress dialog on the main thread,
     * doInBackground calls the API logout, and onPostExecute clears local state or shows a failure
     * toast.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        private DialogFragment mLoading;

        // The outcome may come after the panel has left its activity, so it is told through the
        // application.
        private Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The application context is captured here, on the main thread while the fragment is
            // still attached, because getActivity() may return null by the time onPostExecute
            // runs.
            mContext = getActivity().getApplicationContext();
            mLoading = ProgressDialogFragment.newInstance(getActivity().getString(R.string.SIGNOUT_LOADING));
            // The progress dialog goes into this fragment's child fragment manager, and only when
            // the host is a FragmentActivity; otherwise it is created but never shown.
            if (getActivity() instanceof FragmentActivity) {
                mLoading.show(getChildFragmentManager(), "loading");
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // isAdded() guards the dismiss, because the progress dialog was never shown when the
            // host was not a FragmentActivity, or the panel may already be gone.
            if (mLoading != null && mLoading.isAdded()) {
                mLoading.dismiss();
            }
            // On success the dialog closes, if it is still open, and the session is marked logged
            // out. Tracking account info is refreshed, and both the HTTP service and WebView
            // cookies are cleared, so web pages stop sending the old session. Listeners then get a
            // local "signout_success" broadcast.
            if (result) {
                if (isAdded()) {
                    dismiss();
                }
                CustomData.getCurrentInstance().setLogout(true);
                TrackingManager.getInstance().updateNLTrackingAccountInfo();
                HttpDataService.clearCookies(true);
                CookieManager.getInstance().removeAllCookie();
                //sync the removal to storage.
                CookieSyncManager.getInstance().sync();
                Intent intent = new Intent("signout_success");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } else {
                Toast.makeText(mContext, R.string.SIGNOUT_FAILED, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs on the AsyncTask worker thread; its Boolean return value is the result passed to
         * onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return SportTVAPIManager.getInstance().logout();
        }
    }

    /**
     * Makes a touch outside close the dialog, then sizes and places its window under the
     * activity's main_header view. The host activity must contain that view.
     */
    private void setWindowSizeAndPosition() {
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        DisplayMetrics dm = new DisplayMetrics();
        (getActivity().getWindowManager().getDefaultDisplay()).getMetrics(dm);
        // On tablets the panel is a fixed-width column at the right, as tall as the screen minus
        // the header and the status bar. For example, a 1920px screen with a 168px header and a
        // 72px status bar gives 1920 - 168 - 72 = 1680px of height, with y = 168.
        int screenHeight = dm.heightPixels;
        if (!DeviceTypeUtil.isPhone(getActivity())) {
            lp.width = this.getResources().getDimensionPixelSize(R.dimen.settings_popupwindow_width);
            lp.height = screenHeight - getActivity().findViewById(R.id.main_header).getHeight() - getstatusBarHeight();
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.y = getActivity().findViewById(R.id.main_header).getHeight();
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.y = getActivity().findViewById(R.id.main_header).getHeight();
            lp.y += getstatusBarHeight();
        }
        window.setAttributes(lp);
    }

    /**
     * Returns the top of the activity window's visible display frame, which is the space taken by
     * the status bar when one is shown.
     */
    private int getstatusBarHeight() {
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * Each time the panel's view is destroyed, a STOP page event for "Settings" is sent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NLTracking.getInstance().track(new NLTrackingPageParams(null, "STOP", "Settings"));
    }

    /**
     * Sends a START page event for the given page name; a null name sends nothing.
     */
    protected void trackPageViewed(String pageName) {
        if (pageName != null) {
            NLTracking.getInstance().track(new NLTrackingPageParams(null, "START", pageName));
        }
    }

}
