/*
 * Tests CommonMVPDAPIManager against the stub server at localhost:8765, with every base URL in its
 * APIConfig pointing there. setUp starts the server when needed and clears cookies both in the
 * app's HTTP client and in the WebView's CookieManager, so each test begins without a session.
 * signInOnPage posts the sign-in form through a plain HttpURLConnection and copies the returned
 * cookie into the WebView's store.
 */
package com.garlavo.android.sporttv.api.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.garlavo.android.sporttv.api.bean.APIConfig;
import com.garlavo.android.sporttv.api.bean.MVPD;
import com.garlavo.android.sporttv.api.bean.PPRequest;
import com.garlavo.common.connection.HttpDataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import stubserver.StubServer;

/** The TV-provider API against the stub server: provider list, subscriptions, publish point, logout. */
@RunWith(RobolectricTestRunner.class)
public class CommonMVPDAPIManagerTest {

    private static final String BASE = "http://localhost:8765";

    private CommonMVPDAPIManager mApi;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        // Both stores are cleared because a session can be held in either one.
        HttpDataService.clearCookies(true);
        CookieManager.getInstance().removeAllCookie();
        // Provider logos resolve under /images/mvpd, as the dark logo URL below shows.
        mApi = new CommonMVPDAPIManager(new APIConfig(BASE, BASE, BASE + "/feeds/mvpds.xml", BASE + "/images/mvpd"));
    }

    @Test
    public void providerListLeavesHiddenOnesOut() {
        assertTrue(mApi.loadMVPDs());
        ArrayList<MVPD> mvpds = mApi.getAvailableMVPDs();
        // Three providers remain; id 3 stays in the list but disabled, so being disabled and being
        // left out are different outcomes.
        assertEquals(3, mvpds.size());
        assertEquals("3", mvpds.get(2).getId());
        assertFalse(mvpds.get(2).isEnable());
        assertEquals(BASE + "/images/mvpd/dark/2.png", mvpds.get(1).getDarkBgLogoUrl());
    }

    @Test
    public void subscribedChannelsAreAuthorizedAfterSignIn() throws Exception {
        // Without a session, the subscription call leaves channel 1 unauthorized.
        mApi.getSubscriptions();
        assertFalse(mApi.checkAuthorization("1"));

        signInOnPage();
        mApi.getSubscriptions();
        // After sign-in, channels 1 to 4 are authorized and 5 is not.
        for (String channel : new String[]{"1", "2", "3", "4"}) {
            assertTrue(channel, mApi.checkAuthorization(channel));
        }
        assertFalse(mApi.checkAuthorization("5"));
    }

    @Test
    public void publishPointPostsTheRequestAndReturnsTheStreamUrl() {
        PPRequest pp = new PPRequest();
        pp.setType("channel");
        pp.setId("1");
        pp.setNt("1");
        // nt 1 with no times gives the live wifi stream.
        assertEquals(BASE + "/streams/channel/1/live_wifi.m3u8", mApi.getPublishPoint(pp));

        pp.setNt("2");
        pp.setSt("1000");
        pp.setDur("60000");
        // nt 2 with st and dur gives the mobile DVR stream, whose end is st plus dur: 1000 + 60000
        // = 61000.
        assertEquals(BASE + "/streams/channel/1/dvr_mobile.m3u8?start=1000&end=61000", mApi.getPublishPoint(pp));

        pp.setId("3");
        // Channel 3 and video 112 have no stream, and the manager returns null for them rather
        // than throwing.
        assertNull(mApi.getPublishPoint(pp));
        pp.setType("video");
        pp.setId("112");
        assertNull(mApi.getPublishPoint(pp));
    }

    @Test
    public void logoutIsTrueOnlyForASession() throws Exception {
        signInOnPage();
        // The subscriptions request takes the page's session into the HTTP client.
        mApi.getSubscriptions();
        assertTrue(mApi.logout());
        // The session has ended: the server answers "notloggedin".
        assertFalse(mApi.logout());
    }

    /** The sign-in page's part: its form starts a session and the cookie lands in the WebView's store. */
    private static void signInOnPage() throws Exception {
        HttpURLConnection form = (HttpURLConnection) new URL(BASE + "/signin").openConnection();
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("mvpd=1&username=viewer&password=secret".getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails here, before the cookie is stored.
        assertEquals(HttpURLConnection.HTTP_OK, form.getResponseCode());
        // getHeaderField returns only the last Set-Cookie value when the reply carries several.
        CookieManager.getInstance().setCookie(BASE + "/signin", form.getHeaderField("Set-Cookie"));
    }
}
