/*
 * Hosts the login screen. It builds the fragment from the "LoginPage" config entry, places it in
 * the content container, and gives that fragment first say on back presses.
 */
package com.garlavo.android.sporttv.ui.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.ui.fragment.LoginFragment_Base;
import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.framework.application.config.ConfigManager;

public class LoginActivity extends BaseSportTVActivity {

    private LoginFragment_Base mLoginFragment;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_login);
        initComponent ();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initComponent () {
        // On non-phone devices the window neither resizes nor pans for the soft keyboard, so the
        // layout stays fixed.
        if (!DeviceTypeUtil.isPhone (this)) {
            getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        mLoginFragment = (LoginFragment_Base) ConfigManager.getPage ("LoginPage").createFragment (null);
        getSupportFragmentManager ().beginTransaction ().replace (R.id.content, mLoginFragment).commit ();
    }

    @Override
    public void onBackPressed () {
        // The default back behaviour runs only when the fragment returns false, meaning it did not
        // consume the press.
        if (!mLoginFragment.onBackPressed ()) {
            super.onBackPressed ();
        }
    }
}
