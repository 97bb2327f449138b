/*
 * Robolectric tests that launch the app through a shared AppHost and check where the launch goes:
 * a normal start passes LaunchDispatcherActivity, SplashActivity and LoginActivity in that order,
 * a signed-in launch skips the splash, and some devices get an error dialog on the splash instead.
 * Each test calls mHost.launch and then lets the app run with waitFor or run until the expected
 * activity or dialog appears. mHost.reached lists the activities started, in order, and most
 * assertions read that list. The refusal tests set Settings.Secure.ANDROID_ID before the launch,
 * and the device id set there decides which dialog the splash shows.
 */
package com.garlavo.android.sporttv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.ui.fragment.LoginFragment;
import com.garlavo.android.sporttv.ui.fragment.LoginFragment_Tablet;
import com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the launcher through the splash, and the splash's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so every test starts with its own
     * host and an empty reached list.
     */
    private final AppHost mHost = new AppHost();

    @Test
    public void phoneStartsThroughTheSplashToTheLoginScreen() {
        LoginActivity login = startToLogin();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LoginFragment);
    }

    /**
     * These qualifiers give a landscape screen with a smallest width of 800dp, and that is what
     * makes the login screen host LoginFragment_Tablet rather than LoginFragment.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletStartsThroughTheSplashToTheLoginScreen() {
        LoginActivity login = startToLogin();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LoginFragment_Tablet);
    }

    /** The launcher's splash loads config, channels, providers and the first channel's logos. */
    private LoginActivity startToLogin() {
        mHost.launch();
        // Blocks until a LoginActivity is reached or the given limit runs out.
        LoginActivity login = mHost.waitFor(LoginActivity.class, 60000);
        // Comparing the whole list checks both the order and that no other activity was started in
        // between.
        assertEquals("[LaunchDispatcherActivity, SplashActivity, LoginActivity]", names(mHost.reached));
        // Index 1 is the splash, which must already be finishing once the login screen is up.
        assertTrue(mHost.reached.get(1).isFinishing());
        // Channel list: five channels kept for the app.
        assertEquals(5, CustomData.getCurrentInstance().getChannels().getChannel().length);
        // First channel's logos, both states, fetched during the splash.
        assertNotNull(ChannelImagesFetchingUtil.getSelectedChannelImage("1"));
        assertNotNull(ChannelImagesFetchingUtil.getUnselectedChannelImage("1"));
        // Provider list from the lib config's MVPD list: the three shown providers.
        mHost.run(500);
        // The run above gives the list time to lay out; getChildCount counts row views actually
        // built, so the second check proves all three rows are drawn, not only held by the
        // adapter.
        ListView providers = (ListView) login.findViewById(R.id.provider_list);
        assertEquals(3, providers.getAdapter().getCount());
        assertEquals(3, providers.getChildCount());
        return login;
    }

    /** Signed in once, a later launch skips the splash; signed out, it goes through it again. */
    @Test
    public void signedInLaunchGoesStraightToTheMainScreen() throws Exception {
        // Signing in first fills reached with the earlier activities; before marks where the
        // second launch's activities begin, so the subList holds only those.
        mHost.toMainScreen();
        int before = mHost.reached.size();
        mHost.launch();
        mHost.waitFor(MainActivity.class, 30000);
        assertEquals("[LaunchDispatcherActivity, MainActivity]", names(mHost.reached.subList(before, mHost.reached.size())));

        // Marking the session as signed out makes the next launch go through the splash again.
        CustomData.getCurrentInstance().setLogout(true);
        mHost.launch();
        mHost.waitFor(SplashActivity.class, 30000);
        // The splash's chain is let run to its end, so none of it is left for the next test.
        mHost.waitFor(LoginActivity.class, 60000);
    }

    @Test
    public void offlineFeedShowsTheErrorDialogWhoseButtonClosesTheSplash() {
        AlertDialog dialog = refusal("offline-device");
        assertDialog(dialog, R.string.COMMON_DIALOG_TITLE_ERROR, R.string.APP_OFF_LINE_ERROR);
        clickAndCheckClosed(dialog, DialogInterface.BUTTON_POSITIVE, R.string.COMMON_DIALOG_BUTTON_EXIT);
    }

    @Test
    public void geoBlockedChannelListShowsTheErrorDialog() {
        AlertDialog dialog = refusal("geo-device");
        assertDialog(dialog, R.string.COMMON_DIALOG_TITLE_ERROR, R.string.COMMON_DIALOG_MESSAGE_FAILEDGEO);
        clickAndCheckClosed(dialog, DialogInterface.BUTTON_POSITIVE, R.string.COMMON_DIALOG_BUTTON_EXIT);
    }

    /** Not valid with a link: "get it now" opens the link and closes; "no thanks" just closes. */
    @Test
    public void appNotValidWithLinkOffersTheLink() {
        AlertDialog dialog = refusal("invalid-device");
        assertEquals("Update needed", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("This version of Sport TV is no longer supported. Please install the new one.", String.valueOf(shadowOf(dialog).getMessage()));
        clickAndCheckClosed(dialog, DialogInterface.BUTTON_POSITIVE, R.string.COMMON_DIALOG_BUTTON_GET_IT_NOW);
        // getNextStartedActivity removes the intent it returns, so the null check after the "no
        // thanks" click is not affected by this intent.
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://localhost:8765/pages/sporttv.html", browse.getDataString());

        dialog = refusal("invalid-device");
        clickAndCheckClosed(dialog, DialogInterface.BUTTON_NEGATIVE, R.string.COMMON_DIALOG_BUTTON_NO_THANKS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void appNotValidWithoutLinkShowsAPlainDialog() {
        AlertDialog dialog = refusal("disabled-device");
        assertEquals("Service unavailable", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("Sport TV is not available at the moment.", String.valueOf(shadowOf(dialog).getMessage()));
        // Without a link, the dialog has no shown negative button.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        clickAndCheckClosed(dialog, DialogInterface.BUTTON_POSITIVE, R.string.COMMON_DIALOG_BUTTON_OK);
    }

    /** Launches as the given device and waits for the splash's dialog; the login is never reached. */
    private AlertDialog refusal(String deviceId) {
        // The device id set here is read by the app during the launch and selects which refusal
        // the splash shows.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // The latest dialog can still be one from an earlier call in the same test, so it is kept
        // to tell a new dialog apart by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        mHost.launch();
        long end = System.currentTimeMillis() + 60000;
        // Polls in 200 steps until a different dialog exists and is showing, or 60 seconds of
        // wall-clock time have passed.
        while ((ShadowAlertDialog.getLatestAlertDialog() == before || !ShadowAlertDialog.getLatestAlertDialog().isShowing())
                && System.currentTimeMillis() < end) {
            mHost.run(200);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog", dialog != before && dialog.isShowing());
        // Running a further 1000 makes sure the splash stays the last activity reached, so the
        // login never followed the dialog.
        mHost.run(1000);
        assertTrue(mHost.reached.get(mHost.reached.size() - 1) instanceof SplashActivity);
        return dialog;
    }

    private static void assertDialog(AlertDialog dialog, int title, int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(title), String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(RuntimeEnvironment.getApplication().getString(message), String.valueOf(shadowOf(dialog).getMessage()));
    }

    private void clickAndCheckClosed(AlertDialog dialog, int which, int text) {
        // The splash is the last activity reached; it must not be finishing before the click, so
        // finishing afterwards proves the button caused it.
        Activity splash = mHost.reached.get(mHost.reached.size() - 1);
        assertFalse(splash.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(text), String.valueOf(dialog.getButton(which).getText()));
        dialog.getButton(which).performClick();
        // Runs the posted work so the button's finish takes effect before the check.
        AppHost.idle();
        assertTrue(splash.isFinishing());
    }

    /**
     * Joins the simple class names in List.toString form, for example "[LaunchDispatcherActivity,
     * MainActivity]".
     */
    private static String names(List<Activity> activities) {
        List<String> names = new ArrayList<>();
        for (Activity activity : activities) {
            names.add(activity.getClass().getSimpleName());
        }
        return names.toString();
    }
}
