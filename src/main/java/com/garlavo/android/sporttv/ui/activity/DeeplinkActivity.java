/*
 * Passes incoming deep links on: the link URI and extras go to the splash screen on first run, or
 * to the main screen otherwise. The activity then finishes at once.
 */
package com.garlavo.android.sporttv.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.garlavo.framework.activity.BaseActivity;

public class DeeplinkActivity extends BaseActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // finish runs whether or not a link was present, so an intent with no data just closes
        // this activity.
        filtrate ();
        finish ();
    }

    private void filtrate () {
        Intent intent = getIntent ();
        if (intent != null && intent.getData () != null) {
            launchApp (intent);
        }
    }

    private void launchApp (Intent intent) {
        Uri linkUri = intent.getData ();
        Intent sendto = new Intent ();
        if (SharedPreferceUtil.IsFirstTime ()) {
            sendto.setClass (DeeplinkActivity.this, SplashActivity.class);
        } else {
            sendto.setClass (DeeplinkActivity.this, MainActivity.class);
        }
        // The extras and the data URI are both copied, so the target screen receives the same link
        // this activity was given.
        sendto.putExtras (intent);
        sendto.setData (linkUri);

        // Clear-task takes effect only with new-task: the link opens the app in a fresh task of its
        // own, whichever app's task it came from.
        sendto.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity (sendto);
    }
}
