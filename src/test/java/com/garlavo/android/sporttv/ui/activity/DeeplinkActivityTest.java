/*
 * Starts DeeplinkActivity with a view intent and pops the next activity the application was asked
 * to start. openLink checks what both cases share: the activity finishes, and the forwarded intent
 * keeps the link, the "source" extra and exactly three task flags. Before the main screen has been
 * reached, the link goes to SplashActivity; after toMainScreen, it goes to MainActivity.
 */
package com.garlavo.android.sporttv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garlavo.android.sporttv.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A sporttv: link goes on, with its data and extras, to the splash or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkActivityTest {

    private final AppHost mHost = new AppHost();

    @Test
    public void firstRunForwardsTheLinkToTheSplash() {
        Intent forwarded = openLink(Uri.parse("sporttv://live?channel=2"));
        assertEquals(SplashActivity.class.getName(), forwarded.getComponent().getClassName());

        // A link-less intent is dropped.
        Activity deeplink = mHost.start(new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), DeeplinkActivity.class));
        assertTrue(deeplink.isFinishing());
        // The activity started nothing, so there is no recorded intent to pop.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void laterRunForwardsTheLinkToTheMainScreen() throws Exception {
        mHost.toMainScreen();
        Intent forwarded = openLink(Uri.parse("sporttv://videos?id=3"));
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
    }

    /**
     * Shared by both tests; each caller asserts which activity the returned intent targets.
     */
    private Intent openLink(Uri link) {
        Intent view = new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), DeeplinkActivity.class)
                .putExtra("source", "push");
        Activity deeplink = mHost.start(view);
        assertTrue(deeplink.isFinishing());
        // Pops the next intent recorded as started, which must be the one DeeplinkActivity sent on
        // while starting.
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(link, forwarded.getData());
        assertEquals("push", forwarded.getStringExtra("source"));
        // In a task of its own, whichever app's task the link came from.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, forwarded.getFlags());
        return forwarded;
    }
}
