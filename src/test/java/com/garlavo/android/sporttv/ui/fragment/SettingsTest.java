/*
 * Drives the main screen's settings dialog, opened from the header's more button, and checks its
 * version label, the push switch, the two kinds of outside link and sign-out. Each test starts
 * from a main screen reached through AppHost after both the HTTP client's cookies and the WebView
 * cookie store are cleared, so a cookie from an earlier test in the same JVM cannot decide the
 * cookie checks. Sign-out is checked on the normal path, with the dialog dismissed while it runs,
 * and on the tablet layout when the HTTP client holds no session.
 */
package com.garlavo.android.sporttv.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.ui.activity.LoginActivity;
import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.activity.SimpleBrowserActivity;
import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.garlavo.common.connection.HttpDataService;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The settings panel of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Root of every URL these tests expect the app to open; links and cookie lookups are compared
     * against it.
     */
    private static final String BASE = "http://localhost:8765";

    private AppHost mHost;
    private MainActivity mMain;

    @Before
    public void toMainScreen() throws Exception {
        // Cleared before AppHost is built, so the session seen later is only the one made during
        // this test.
        HttpDataService.clearCookies(true);
        CookieManager.getInstance().removeAllCookie();
        mHost = new AppHost();
        mMain = mHost.toMainScreen();
    }

    @Test
    public void versionLinksAndPushSwitch() {
        // openSettings returns the fragment found by its tag; its views live in the dialog, not
        // the fragment's own view.
        SettingsFragment settings = openSettings();
        assertEquals("Versão 1.0", ((TextView) settings.getDialog().findViewById(R.id.version_name)).getText().toString());

        // Push notifications: on until the user turns them off; the switch drives the push service.
        SwitchCompat push = (SwitchCompat) settings.getDialog().findViewById(R.id.switch_widget_notifacation);
        // The switch starts checked; each click must flip both the stored flag and the push
        // manager's state, and the second click shows the change goes back both ways.
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(SharedPreferceUtil.IsNotifacation());
        assertFalse(UAirship.shared().getPushManager().isPushEnabled());
        push.performClick();
        assertTrue(SharedPreferceUtil.IsNotifacation());
        assertTrue(UAirship.shared().getPushManager().isPushEnabled());

        // An outside link goes to the browser.
        settings.getDialog().findViewById(R.id.sprottv_pt).performClick();
        // Idling lets the dialog's dismissal run, so isAdded reports the state after the link was
        // followed.
        AppHost.idle();
        assertFalse(settings.isAdded());
        // Robolectric's shadow application records each started intent; an ACTION_VIEW intent
        // carrying the page URL means the link left the app.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BASE + "/pages/sporttv.html", browser.getDataString());

        // FAQ opens in the app's own browser.
        openSettings().getDialog().findViewById(R.id.faq).performClick();
        // The FAQ opens a second settings dialog, since the first one was closed by the outside
        // link; waitFor polls up to 30000 ms for the activity.
        SimpleBrowserActivity faq = mHost.waitFor(SimpleBrowserActivity.class, 30000);
        assertEquals(BASE + "/pages/faq.html", faq.getIntent().getStringExtra(SimpleBrowserActivity.KEY_URL));
    }

    @Test
    public void signOutEndsTheSessionAndGoesToLogin() {
        openSettings().getDialog().findViewById(R.id.account_panel).performClick();
        mHost.waitFor(LoginActivity.class, 30000);
        // Sign-out replaces the main screen with the login screen rather than stacking on it.
        assertTrue(mMain.isFinishing());
        // No session cookie is left for a later request.
        assertNull(CookieManager.getInstance().getCookie(BASE + "/account/subscriptions"));
        // Both the WebView cookie and the API manager's session must be gone for sign-out to
        // count.
        assertFalse(SportTVAPIManager.getInstance().checkSession().isLoggedIn());
    }

    @Test
    public void signOutGoesOnWhenThePanelIsClosedMeanwhile() {
        SettingsFragment settings = openSettings();
        settings.getDialog().findViewById(R.id.account_panel).performClick();
        // Dismissing straight after the click, and forcing the dismissal through, means sign-out
        // has to finish after its dialog is gone.
        settings.dismiss();
        mMain.getSupportFragmentManager().executePendingTransactions();
        mHost.waitFor(LoginActivity.class, 30000);
        assertNull(CookieManager.getInstance().getCookie(BASE + "/account/subscriptions"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletSignOutWithoutSessionShowsTheFailure() {
        // The session is gone from the HTTP client, so the server has none to end.
        HttpDataService.clearCookies(true);
        SettingsFragment settings = openSettings();
        // On the tablet qualifier the dialog window takes the width from
        // settings_popupwindow_width.
        assertEquals(mMain.getResources().getDimensionPixelSize(R.dimen.settings_popupwindow_width),
                settings.getDialog().getWindow().getAttributes().width);
        settings.getDialog().findViewById(R.id.account_panel).performClick();
        // Three seconds gives the failing sign-out request time to come back before the toast is
        // read.
        mHost.run(3000);
        assertEquals(mMain.getString(R.string.SIGNOUT_FAILED), ShadowToast.getTextOfLatestToast());
        // A failed sign-out leaves the main screen open.
        assertFalse(mMain.isFinishing());
    }

    /**
     * Clicks the header's more button and idles so the dialog transaction is committed before the
     * lookup; returns null if no fragment tagged Settings was added.
     */
    private SettingsFragment openSettings() {
        mMain.findViewById(R.id.header_more_btn).performClick();
        AppHost.idle();
        return (SettingsFragment) mMain.getSupportFragmentManager().findFragmentByTag("Settings");
    }
}
