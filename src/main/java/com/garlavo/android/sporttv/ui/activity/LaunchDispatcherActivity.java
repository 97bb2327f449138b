/*
 * Chooses the first screen at launch and then finishes itself. It opens the splash intent when
 * there is no current custom-data instance, on first run, when logout() returns true, or when
 * there is no stored OAuth result; otherwise it opens the main screen.
 */
package com.garlavo.android.sporttv.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.util.SharedPreferceUtil;

public class LaunchDispatcherActivity extends FragmentActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        dispatchLaunch ();
        finish ();
    }

    private void dispatchLaunch () {
        Intent intent;
        if (CustomData.getCurrentInstance () != null) {
            // Any one of the three conditions is enough to send the user through splash, and
            // CustomData is only dereferenced after the null check above.
            if (SharedPreferceUtil.IsFirstTime () || CustomData.getCurrentInstance ().logout () || SportTVAPIManager.getInstance ().getOauthRes () == null) {
                intent = SplashActivity.makeIntent (this);
            } else {
                intent = new Intent (this, MainActivity.class);

            }
        } else {
            intent = SplashActivity.makeIntent (this);
        }
        startActivity (intent);
    }
}
