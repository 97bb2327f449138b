/*
 * Shows a page in a StatsFragment. The URL and title from the launching intent are packed into a
 * BrowserConfig with the navigation bar turned on, and that config is handed to the fragment as a
 * serialized argument.
 */
package com.garlavo.android.sporttv.ui.activity;

import android.os.Bundle;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.ui.fragment.StatsFragment;

public class SimpleBrowserActivity extends BaseSportTVActivity {

    /**
     * KEY_URL and KEY_Title name the intent extras a caller sets; this key names the fragment
     * argument.
     */
    public static final String KEY_BROWSER_CONFIG = "com.garlavo.android.sporttv.ui.activity.browser_config";

    public static final String KEY_URL = "com.garlavo.android.sporttv.ui.activity.url";

    public static final String KEY_Title = "com.garlavo.android.sporttv.ui.activity.title";

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_simple_browser);
        Bundle bundle = new Bundle ();
        StatsFragment.BrowserConfig config = new StatsFragment.BrowserConfig ();
        // Without an intent, the config keeps its defaults and is still passed to the fragment.
        if (null != getIntent ()) {
            config.url = getIntent ().getStringExtra (KEY_URL);
            config.Title = getIntent ().getStringExtra (KEY_Title);
            config.needNavBar = true;
        }
        bundle.putSerializable (KEY_BROWSER_CONFIG, config);
        StatsFragment sf = new StatsFragment ();
        sf.setArguments (bundle);
        getSupportFragmentManager ().beginTransaction ().replace (R.id.fragment_content, sf).commit ();
    }
}
