/*
 * Signs in with a TV provider from the login screen and checks what follows: on the phone the
 * provider page replaces the list inside the login screen, on the tablet it opens in a large
 * dialog, and either way a loading dialog for the subscriptions appears before the main screen.
 * Each test clears both cookie stores, launches a fresh AppHost, waits up to 60 s for
 * LoginActivity and gives the list half a second to fill. The phone tests also cover the pressed
 * logo of a row, a wrong password and a disabled provider; the last test calls MVPDLogoUtil's
 * callback directly.
 */
package com.garlavo.android.sporttv.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garlavo.android.sporttv.AppHost;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.ui.activity.LoginActivity;
import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.widget.ProgressDialogFragment;
import com.garlavo.android.sporttv.util.MVPDLogoUtil;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.connection.HttpDataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Sign in with a TV provider, on the phone (page in the login screen) and the tablet (page in a dialog). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

    private AppHost mHost;
    private LoginActivity mLogin;
    /**
     * The provider list of the login screen, found once the activity is up.
     */
    private ListView mProviders;

    @Before
    public void toLoginScreen() {
        HttpDataService.clearCookies(true);
        CookieManager.getInstance().removeAllCookie();
        mHost = new AppHost();
        mHost.launch();
        // The launch may pass through the splash first, hence the long wait.
        mLogin = mHost.waitFor(LoginActivity.class, 60000);
        mProviders = (ListView) mLogin.findViewById(R.id.provider_list);
        // Half a second lets the list lay out its rows and start its logo loads before a test
        // touches them.
        mHost.run(500);
    }

    @Test
    public void phoneSignsInThroughTheProviderPage() throws Exception {
        // The hidden provider 4 is not listed.
        assertEquals(3, mProviders.getCount());
        // Light logo; the dark one while the row is pressed, the light one again when let go.
        View row = mProviders.getChildAt(0);
        // logoCorner polls until the top-left pixel matches, so each assertion both waits for the
        // logo and checks which one is shown.
        assertEquals(0xFFFFFFFF, logoCorner(row, 0xFFFFFFFF));
        // A down event marks the row pressed; cancel releases it without a click, so no sign-in
        // starts here.
        touch(row, MotionEvent.ACTION_DOWN);
        assertEquals(0xFF262626, logoCorner(row, 0xFF262626));
        touch(row, MotionEvent.ACTION_CANCEL);
        assertEquals(0xFFFFFFFF, logoCorner(row, 0xFFFFFFFF));

        // signIn returns true when the page's outcome is a success; index 0 is the first listed
        // provider and "secret" the password typed into its page.
        assertTrue(mHost.signIn(mLogin, 0, "secret"));
        assertEquals(View.VISIBLE, mLogin.findViewById(R.id.webview_container).getVisibility());
        assertEquals(View.GONE, mLogin.findViewById(R.id.provider_selector).getVisibility());
        // The subscriptions' loading dialog must already be up when the page's outcome arrives,
        // before the main screen opens.
        assertTrue(loadingSubscriptions(mLogin.getSupportFragmentManager()));
        mHost.waitFor(MainActivity.class, 30000);
        // The subscriptions were fetched with the page's session.
        assertTrue(SportTVAPIManager.getInstance().checkAuthorization("1"));
        // The session grants subscription 1 but not 5, so the check reads the fetched list rather
        // than answering yes for any id.
        assertFalse(SportTVAPIManager.getInstance().checkAuthorization("5"));
        // A successful sign-in finishes the login screen.
        assertTrue(mLogin.isFinishing());
    }

    @Test
    public void phoneFailureShowsItsMessageAndGoesBackToTheList() throws Exception {
        // The wrong password makes signIn report failure.
        assertFalse(mHost.signIn(mLogin, 0, "wrong"));
        // Two seconds let the failure toast appear and the page give way to the list again.
        mHost.run(2000);
        assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, mLogin.findViewById(R.id.provider_selector).getVisibility());
        assertEquals(View.GONE, mLogin.findViewById(R.id.webview_container).getVisibility());
        assertFalse(mLogin.isFinishing());
    }

    @Test
    public void disabledProviderOpensNoPage() {
        // The third row is the disabled provider.
        View row = mProviders.getChildAt(2);
        touch(row, MotionEvent.ACTION_DOWN);
        // Down then up at the same point makes a click on the row.
        touch(row, MotionEvent.ACTION_UP);
        // Three seconds would be long enough for a page to open, so its absence is meaningful.
        mHost.run(3000);
        assertEquals(View.VISIBLE, mLogin.findViewById(R.id.provider_selector).getVisibility());
        assertEquals(View.GONE, mLogin.findViewById(R.id.webview_container).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletSignsInThroughTheLargeDialog() throws Exception {
        assertTrue(mHost.signIn(mLogin, 1, "secret"));
        // On the tablet the page lives in a dialog tagged MVPD dialog, added to the child fragment
        // manager of the content fragment.
        LoginDialogFragment dialog = (LoginDialogFragment) mLogin.getSupportFragmentManager().findFragmentById(R.id.content)
                .getChildFragmentManager().findFragmentByTag("MVPD dialog");
        assertEquals(mLogin.getResources().getDimensionPixelSize(R.dimen.pop_large_webview_width_tablet),
                dialog.getDialog().getWindow().getAttributes().width);
        WebView page = (WebView) dialog.getDialog().findViewById(R.id.large_webview);
        // The second listed row loads the sign-in page with mvpd=2.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/signin?mvpd=2"));
        // The loading dialog is looked for in the same fragment manager that holds the sign-in
        // dialog.
        assertTrue(loadingSubscriptions(dialog.getFragmentManager()));
        mHost.waitFor(MainActivity.class, 30000);
        assertTrue(SportTVAPIManager.getInstance().checkAuthorization("4"));
    }

    /** While a provider's logo loads the list waits behind the bar; a logo that fails gives it back. */
    @Test
    public void aLogoThatFailsGivesTheListBack() {
        ProgressBar bar = (ProgressBar) mLogin.findViewById(R.id.mvpd_progressbar);
        // A callback for provider 1 that controls the bar and the list.
        MVPDLogoUtil.MVPDLogoCallBack logo = MVPDLogoUtil.createCallBack("1", false, bar, mProviders);
        logo.onFetchingStarted(new ImageTask());
        // INVISIBLE hides the list while keeping its place in the layout.
        assertEquals(View.INVISIBLE, mProviders.getVisibility());
        // The failure code 404 passed here is what ends the wait.
        logo.onFetchingFailed(new ImageTask(), 404);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, mProviders.getVisibility());
    }

    /** Whether the subscriptions' loading dialog is up, once the page's outcome has come in. */
    private static boolean loadingSubscriptions(FragmentManager fragments) {
        // Idling first lets the posted outcome of the page be handled before the fragments are
        // listed.
        AppHost.idle();
        for (Fragment fragment : fragments.getFragments()) {
            // Matching on the message argument tells this loading dialog apart from any other
            // ProgressDialogFragment.
            if (fragment instanceof ProgressDialogFragment && fragment.getArguments().getString(ProgressDialogFragment.PROGRESSDIALOG_KEY_MESSAGE)
                    .equals(fragment.getString(R.string.LOADING_SUBSCRIPTIONS))) {
                return true;
            }
        }
        return false;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time, at a point 10 px inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** The top-left pixel of the row's logo (its background colour), once it is the expected one or after 20 s. */
    private int logoCorner(View row, int expected) {
        // Starts at 0, which is also returned when the image holds no BitmapDrawable.
        int corner = 0;
        // Up to 200 reads, 100 ms apart and none before the first, give about 20 s; the last value
        // read is returned even on a mismatch, so the caller's assertEquals shows it.
        for (int i = 0; i < 200 && corner != expected; i++) {
            if (i > 0) {
                mHost.run(100);
            }
            ImageView image = (ImageView) row.findViewById(R.id.provider_img);
            Bitmap logo = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
            // Pixel (1, 1) lies in the logo's background.
            corner = logo != null ? logo.getPixel(1, 1) : 0;
        }
        return corner;
    }
}
