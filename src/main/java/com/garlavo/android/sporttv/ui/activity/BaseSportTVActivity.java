/*
 * Shared base for this app's screens. It fixes orientation by device type, wraps the context for
 * Calligraphy font handling, and offers a helper that reports page views to the tracking
 * singleton.
 */
package com.garlavo.android.sporttv.ui.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.event.NLTrackingPageParams;
import com.garlavo.framework.activity.BaseActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseSportTVActivity extends BaseActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Phones are held to portrait and all other devices to landscape, so every subclass
        // inherits a fixed orientation.
        if (DeviceTypeUtil.isPhone (this)) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onStart () {
        super.onStart ();
    }

    @Override
    protected void onStop () {
        super.onStop ();
        getSharedPreferences ("test", Context.MODE_PRIVATE);
    }

    @Override
    protected void attachBaseContext (Context newBase) {
        // Wrapping the base context here, before any layout is inflated, lets the Calligraphy
        // wrapper take part in all inflation for this activity.
        super.attachBaseContext (new CalligraphyContextWrapper (newBase));
    }

    public void trackPageViewed (String pageName) {
        // A null page name sends nothing; otherwise a "START" page event is tracked with a null
        // first argument.
        if (pageName != null) {
            NLTracking.getInstance ().track (new NLTrackingPageParams (null, "START", pageName));
        }
    }
}
