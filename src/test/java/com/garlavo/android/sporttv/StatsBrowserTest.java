package com.garlavo.android.sporttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.activity.SimpleBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Stats tab and the in-app browser, tablet. The WebView runs no pages here, so the test
 * plays its engine's part: a new page becomes a history entry, and the app's WebViewClient hears
 * when a page starts and finishes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class StatsBrowserTest {

    private static final String PAGES = "http://localhost:8765/pages/";

    @Test
    public void statsTabThenFaqAndPrivacyInTheBrowser() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.toMainScreen();

        // Stats tab: the stats page, no navigation bar, the centre spinner until the page is there.
        ((RadioGroup) main.findViewById(R.id.main_tabs)).getChildAt(3).performClick();
        host.run(500);
        WebView stats = (WebView) main.findViewById(R.id.webview);
        assertEquals(PAGES + "stats.html", shadowOf(stats).getLastLoadedUrl());
        assertFalse(main.findViewById(R.id.webview_navigation_container).isShown());
        opens(stats);
        starts(stats);
        assertTrue(main.findViewById(R.id.browser_loading_center).isShown());
        finishes(stats);
        assertFalse(main.findViewById(R.id.browser_loading_center).isShown());

        // Settings -> FAQ opens the browser on the FAQ page, with its navigation bar.
        main.findViewById(R.id.header_more_btn).performClick();
        host.run(500);
        main.getSupportFragmentManager().findFragmentByTag("Settings").getView().findViewById(R.id.faq).performClick();
        SimpleBrowserActivity browser = host.waitFor(SimpleBrowserActivity.class, 30000);
        host.run(300);
        WebView web = (WebView) browser.findViewById(R.id.webview);
        assertEquals(PAGES + "faq.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(browser.findViewById(R.id.webview_navigation_container).isShown());
        assertFalse(browser.findViewById(R.id.external_browser_btn).isShown());
        opens(web);
        starts(web);
        assertButtons(browser, false, false, true, false);
        finishes(web);
        assertButtons(browser, false, false, false, true);

        // A link to the privacy page loads in the same WebView; then back, forward, refresh, stop.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGES + "privacy.html"));
        opens(web);
        starts(web);
        finishes(web);
        assertEquals(PAGES + "privacy.html", web.getOriginalUrl());
        assertButtons(browser, true, false, false, true);

        browser.findViewById(R.id.back_btn).performClick();
        starts(web);
        finishes(web);
        assertEquals(PAGES + "faq.html", web.getOriginalUrl());
        assertButtons(browser, false, true, false, true);

        browser.findViewById(R.id.forward_btn).performClick();
        starts(web);
        finishes(web);
        assertEquals(PAGES + "privacy.html", web.getOriginalUrl());
        assertButtons(browser, true, false, false, true);

        browser.findViewById(R.id.refresh_btn).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        starts(web);
        assertButtons(browser, true, false, true, false);
        browser.findViewById(R.id.stop_btn).performClick();
        assertButtons(browser, true, false, false, true);
    }

    @Test
    public void browserOpenedWithoutTitleCloses() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SimpleBrowserActivity.class)
                .putExtra(SimpleBrowserActivity.KEY_URL, PAGES + "faq.html");
        ActivityController<SimpleBrowserActivity> browser = Robolectric.buildActivity(SimpleBrowserActivity.class, open).setup();
        assertEquals(PAGES + "faq.html", shadowOf((WebView) browser.get().findViewById(R.id.webview)).getLastLoadedUrl());
        browser.pause().stop().destroy();
    }

    /** The engine takes the page last given to loadUrl as a new history entry. */
    private static void opens(WebView web) {
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
    }

    private static void starts(WebView web) {
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getOriginalUrl(), null);
    }

    private static void finishes(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getOriginalUrl());
    }

    /** Back, forward and stop enabled; refresh shown. */
    private static void assertButtons(Activity browser, boolean back, boolean forward, boolean stop, boolean refresh) {
        assertEquals("back", back, browser.findViewById(R.id.back_btn).isEnabled());
        assertEquals("forward", forward, browser.findViewById(R.id.forward_btn).isEnabled());
        assertEquals("stop", stop, browser.findViewById(R.id.stop_btn).isEnabled());
        assertEquals("refresh", refresh, browser.findViewById(R.id.refresh_btn).getVisibility() == View.VISIBLE);
    }
}
