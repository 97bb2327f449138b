/*
 * Main tabbed screen. It builds one radio button per configured "main" tab and swaps that tab's
 * default page fragment into the content area when the button is checked. It opens a settings
 * dialog from the header and sends the user to login on a session-expire or sign-out local
 * broadcast. Back presses go first to the current fragment if it implements OnBackPressedListener,
 * then need a second press within two seconds. selectTab lets fragments switch tabs with extras,
 * using the button list stored on the radio group's tag.
 */
package com.garlavo.android.sporttv.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.ui.fragment.BaseSportTVFragment;
import com.garlavo.android.sporttv.ui.fragment.SettingsFragment;
import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.garlavo.common.widget.ToastManager;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.application.config.Page;
import com.garlavo.framework.application.config.Tab;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends BaseSportTVActivity implements BaseSportTVFragment.OnSelectTabListener {

    private static boolean isFirstTime;

    private RadioGroup mTabsGroup;

    private ImageView mHeaderMore;

    private SettingsFragment mSettingsView;

    /**
     * Time in milliseconds of the last back press that showed the exit hint. Zero means no pending
     * exit, and any touch resets it to zero.
     */
    private long mExitTime;

    /**
     * Window in milliseconds for the second back press. A press 1500 ms after the hint quits; one
     * at 2500 ms shows the hint again.
     */
    public static final int EXIT_HOLD_TIME = 2000;

    /**
     * Implemented by fragments in the main content area that want the first chance at a back
     * press. Returning true stops the activity from handling it.
     */
    public interface OnBackPressedListener {

        boolean backPressed ();
    }

    private BroadcastReceiver mSessionExpireReceiver;

    private BroadcastReceiver mSignoutSuccessReceiver;

    /**
     * Starts true, so the immersive flags are applied on focus only after
     * blockImmersiveMode(false) has been called.
     */
    private boolean mBlockImmersiveMode = true;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_main);
        // Reaching this screen clears the first-run flag, which the launch and deep-link
        // dispatchers read when choosing between splash and main.
        SharedPreferceUtil.setFirstTime (false);
        initComponent ();
    }

    @Override
    protected void onDestroy () {
        // Both local receivers are unregistered before the superclass teardown. The null checks
        // cover an activity whose receivers were never registered.
        if (null != mSessionExpireReceiver) {
            LocalBroadcastManager.getInstance (this).unregisterReceiver (mSessionExpireReceiver);
        }
        if (null != mSignoutSuccessReceiver) {
            LocalBroadcastManager.getInstance (this).unregisterReceiver (mSignoutSuccessReceiver);
        }
        super.onDestroy ();
        SportTVAPIManager.stopCheckSession ();
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged (hasFocus);
        // The flags are reapplied on every focus gain, and only on KitKat or later, where the
        // immersive sticky flag exists.
        if (!mBlockImmersiveMode && hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow ().getDecorView ().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void blockImmersiveMode (boolean block) {
        mBlockImmersiveMode = block;
    }

    private void initComponent () {
        mHeaderMore = (ImageView) findViewById (R.id.header_more_btn);
        mTabsGroup = (RadioGroup) findViewById (R.id.main_tabs);
        initHeader ();
        initTabs ();
        registerReceiver ();
    }

    private void initHeader () {
        mHeaderMore.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // The settings fragment is created once and reused, and it is not shown a second
                // time while already visible. The page view is tracked on every tap either way.
                if (null == mSettingsView) {
                    mSettingsView = new SettingsFragment ();
                }
                if (!mSettingsView.isVisible ()) {
                    mSettingsView.show (getSupportFragmentManager (), "Settings");
                }
                trackPageViewed ("Settings");
            }
        });
    }

    private void initTabs () {
        // When no tabs are configured, no buttons are built and no page is selected.
        ArrayList<Tab> tabs = ConfigManager.getTabs ("main");
        if (tabs != null) {
            final ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton> ();
            mTabsGroup.removeAllViews ();
            for (final Tab tab : tabs) {
                final RadioButton button;
                if (DeviceTypeUtil.isPhone (this)) {
                    button = (RadioButton) getLayoutInflater ().inflate (R.layout.tab_radio_button, mTabsGroup, false);
                } else {
                    button = (RadioButton) getLayoutInflater ().inflate (R.layout.tab_radio_button_tablet, mTabsGroup, false);
                }

                // The configured text is upper-cased with Portuguese locale rules. The known tab
                // ids below replace it with a string resource.
                button.setText (tab.getText ().toUpperCase (new Locale ("PT")));
                Drawable drawableLeft = null;
                boolean isPhone = DeviceTypeUtil.isPhone (this);
                // Ids are compared ignoring case. An unknown id keeps its configured text and gets
                // no icon, so the icon styling below is skipped for it. The stats tab uses the
                // tablet icon on both device types.
                if ("LiveTab".equalsIgnoreCase (tab.getId ())) {
                    if (isPhone) {
                        drawableLeft = getResources ().getDrawable (R.drawable.btn_nav_direto);
                    } else {
                        drawableLeft = getResources ().getDrawable (R.drawable.btn_nav_direto_tablet);
                    }
                    button.setText (R.string.TAB_SPORT_TV_LIVE);
                } else if ("VideosTab".equalsIgnoreCase (tab.getId ())) {
                    if (isPhone) {
                        drawableLeft = getResources ().getDrawable (R.drawable.btn_nav_videos);
                    } else {
                        drawableLeft = getResources ().getDrawable (R.drawable.btn_nav_videos_tablet);
                    }
                    button.setText (R.string.TAB_VIDEOS);
                } else if ("ScheduleTab".equalsIgnoreCase (tab.getId ())) {
                    if (isPhone) {
                        drawableLeft = getResources ().getDrawable (R.drawable.btn_nav_guiatv);
                    } else {
                        drawableLeft = getResources ().getDrawable (R.drawable.btn_nav_guiatv_tablet);
                    }
                    button.setText (R.string.TAB_SCHEDULE);
                } else if ("StatsTab".equalsIgnoreCase (tab.getId ())) {
                    drawableLeft = getResources ().getDrawable (R.drawable.btn_nav_guia_stats_tablet);
                    button.setText (R.string.TAB_STATS);
                }
                if (null != drawableLeft) {
                    // Phones show the icon above black 14 sp text with no horizontal padding;
                    // tablets place it to the left of 18 dp text.
                    if (isPhone) {
                        button.setCompoundDrawablesWithIntrinsicBounds (null, drawableLeft, null, null);
                        button.setTextColor(Color.BLACK);
                        button.setTextSize (14);
                        button.setPadding (0, button.getPaddingTop (), 0, button.getPaddingBottom ());
                        button.setCompoundDrawablePadding (5);
                    } else {
                        button.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 18);
                        button.setCompoundDrawablesWithIntrinsicBounds (drawableLeft, null, null, null);
                        button.setCompoundDrawablePadding (20);
                    }
                }
                button.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
                    @Override
                    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // A checked button is disabled until another tab takes the check, at
                            // which point the else branch re-enables it.
                            buttonView.setEnabled (false);
                            String pageId = tab.getDefaultPage ();
                            if (!TextUtils.isEmpty (pageId)) {
                                Page page = ConfigManager.getPage (pageId);
                                if (null != page) {
                                    Bundle extras = null;
                                    // Extras from selectTab travel on the button's tag. They are
                                    // used once and cleared, so a later manual tap opens the page
                                    // without them.
                                    if (button.getTag () instanceof Bundle) {
                                        extras = (Bundle) button.getTag ();
                                        button.setTag (null);
                                    }
                                    // The fragment is tagged with the page's class name. A
                                    // state-loss commit lets the swap go through even after state
                                    // has been saved.
                                    getSupportFragmentManager ().beginTransaction ().replace (R.id.main_content, page.createFragment (extras), page.getClassName ()).commitAllowingStateLoss ();
                                }
                            }
                        } else {
                            buttonView.setEnabled (true);
                        }
                    }
                });
                mTabsGroup.addView (button);
                radioButtons.add (button);
            }
            // selectTab reads the button list from the group's tag. Checking the first button here
            // loads the first tab's page during onCreate.
            mTabsGroup.setTag (radioButtons);
            radioButtons.get (0).setChecked (true);
        }
    }

    private void registerReceiver () {
        mSessionExpireReceiver = new BroadcastReceiver () {
            @Override
            public void onReceive (Context context, Intent intent) {
                // Session expiry shows a long toast, then opens login and closes this screen.
                // Sign-out below does the same without the toast.
                Toast.makeText (MainActivity.this, R.string.SESSION_POLL_TIMEOUT, Toast.LENGTH_LONG).show ();
                Intent loginIntent = new Intent (MainActivity.this, LoginActivity.class);
                startActivity (loginIntent);
                finish ();
            }
        };
        LocalBroadcastManager.getInstance (this).registerReceiver (mSessionExpireReceiver, new IntentFilter ("session_check_session_expire"));

        mSignoutSuccessReceiver = new BroadcastReceiver () {
            @Override
            public void onReceive (Context context, Intent intent) {
                Intent loginIntent = new Intent (MainActivity.this, LoginActivity.class);
                startActivity (loginIntent);
                finish ();
            }
        };
        LocalBroadcastManager.getInstance (MainActivity.this).registerReceiver (mSignoutSuccessReceiver, new IntentFilter ("signout_success"));
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {
        // Any touch resets the exit timer, so the two back presses must come with no touch in
        // between.
        mExitTime = 0;
        return super.dispatchTouchEvent (ev);
    }

    @Override
    public void onBackPressed () {
        boolean backPressed = false;
        Fragment f = getSupportFragmentManager ().findFragmentById (R.id.main_content);
        // If the current fragment consumes the press, the method returns and the exit timer is
        // left untouched.
        if (f instanceof OnBackPressedListener) {
            OnBackPressedListener listener = (OnBackPressedListener) f;
            backPressed = listener.backPressed ();
            if (backPressed) {
                Log.i ("Back_Press", "Back_Press_Not_Quit");
                return;
            }
        }
        // Starting from mExitTime 0, the difference is huge, so the first press always shows the
        // hint and records its time.
        if ((System.currentTimeMillis () - mExitTime) > EXIT_HOLD_TIME) {
            ToastManager.show (getString (R.string.APP_EXIT_MSG), 200);
            mExitTime = System.currentTimeMillis ();
            Log.i ("Back_Press", "Back_Press_Not_Quit");
        } else {
            Log.i ("Back_Press", "Back_Press_Quit");
            super.onBackPressed ();
        }
    }

    @Override
    public void selectTab (int pos, Bundle extras) {
        if (null != mTabsGroup && null != mTabsGroup.getTag ()) {
            @SuppressWarnings("unchecked") ArrayList<RadioButton> radioButtons = (ArrayList<RadioButton>) mTabsGroup.getTag ();
            // Out-of-range positions are ignored. The extras are set on the tag before the check
            // so the change listener can pick them up.
            if (pos >= 0 && pos < radioButtons.size ()) {
                RadioButton button = radioButtons.get (pos);
                button.setTag (extras);
                button.setChecked (true);
            }
        }
    }

    @Override
    protected void onResume () {
        super.onResume ();
    }
}
