/*
 * Checks, under Robolectric with a plain Application, what ConfigManager reads from the phone and
 * tablet config assets. It covers placeholder filling from name/value pairs and global params,
 * server params laid over the asset, and the pages and tab groups each asset declares.
 * ConfigManager is used only through static calls, so each test that reads values loads its asset
 * first rather than relying on what an earlier test left. Expected values are fixed strings from
 * the assets, so the assets and these strings must change together. The last test checks that a
 * fragment created from a Page with null arguments still gets an arguments bundle.
 */
package com.garlavo.framework.application.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigManagerTest {

    /**
     * Package prefix of the app's fragment classes; page class names are compared against it plus
     * the simple name.
     */
    private static final String FRAGMENTS = "com.garlavo.android.sporttv.ui.fragment.";

    /**
     * Loads the asset with Robolectric's application as the Context; the rest of the test reads
     * what this call loaded.
     */
    private static void load(String asset) {
        Context context = RuntimeEnvironment.getApplication();
        ConfigManager.load(context, asset);
    }

    @Test
    public void placeholdersAreFilledVerbatimFromPairsAndGlobalParams() {
        load("config_phone.xml");
        // The global param is put after loading, and the configFeedUrl value from the asset is
        // expected to take its did value from it.
        ConfigManager.putParam("deviceId", "dev-1");
        assertEquals("http://localhost:8765/feeds/config.xml?did=dev-1", ConfigManager.getValue("configFeedUrl"));
        // Pairs are passed as two-element arrays, name then value; the date value keeps its
        // slashes in the result, so values go in without URL-encoding.
        assertEquals("http://localhost:8765/feeds/epg/sporttv1/2016/03/07.json", ConfigManager.getValue("epgFeedUrl",
                null, new String[]{"channel", "sporttv1"}, new String[]{"date", "2016/03/07"}));
        assertEquals("http://localhost:8765/feeds/categories.xml?id=7&page=2", ConfigManager.getValue("videoUrl",
                null, new String[]{"categoryID", "7"}, new String[]{"pageNumber", "2"}));
        // A null value fills in as empty; %DATE% is no placeholder and is left for the caller.
        assertEquals("http://localhost:8765/images/channels/_on.png",
                ConfigManager.getValue("channelImageSelectedUrl", null, new String[][]{{"id", null}}));
        assertEquals("http://localhost:8765/feeds/schedule/%DATE%.json",
                ConfigManager.getValue("scheduleEPGFeedUrl", null, new String[][]{{"date", "%DATE%"}}));
        // A missing key gives null when there is no default; with a default, that default comes
        // back as given.
        assertNull(ConfigManager.getValue("noSuchKey"));
        assertEquals("fallback", ConfigManager.getValue("noSuchKey", "fallback", new String[][]{{"id", "1"}}));
    }

    @Test
    public void serverParamsOverlayTheAssetWithoutNullsHidingIt() {
        load("config_phone.xml");
        HashMap<String, String> server = new HashMap<String, String>();
        server.put("timezone", "UTC");
        server.put("faqURL", null);
        // isValid comes only from the server map: once the empty map below replaces this one, the
        // key reads null.
        server.put("isValid", "true");
        ConfigManager.putServerParams(server);
        assertEquals("UTC", ConfigManager.getValue("timezone"));
        // faqURL maps to null in the server map, yet the asset's value still shows, so a null
        // server value does not hide the asset value.
        assertEquals("http://localhost:8765/pages/faq.html", ConfigManager.getValue("faqURL"));
        assertEquals("true", ConfigManager.getValue("isValid"));
        // A later server config replaces the earlier one.
        ConfigManager.putServerParams(new HashMap<String, String>());
        // With the empty server map in place, timezone falls back to the asset's value.
        assertEquals("Europe/Lisbon", ConfigManager.getValue("timezone"));
        assertNull(ConfigManager.getValue("isValid"));
    }

    @Test
    public void pagesAndTabsOfThePhoneAndTheTabletAsset() {
        load("config_phone.xml");
        assertEquals(FRAGMENTS + "LoginFragment", ConfigManager.getPage("LoginPage").getClassName());
        assertTabs(new String[]{"LiveTab", "VideosTab", "ScheduleTab"},
                new String[]{"LiveChannelFragment", "VideosFragment", "ScheduleFragment"});

        // Loading the tablet asset replaces the phone one, so the same page and tab ids now
        // resolve to tablet fragment classes, and the main group has a fourth tab.
        load("config_tablet.xml");
        assertEquals(FRAGMENTS + "LoginFragment_Tablet", ConfigManager.getPage("LoginPage").getClassName());
        assertTabs(new String[]{"LiveTab", "VideosTab", "ScheduleTab", "StatsTab"},
                new String[]{"LiveChannelFragment_Tablet", "VideosFragment", "ScheduleFragmentTablet", "StatsFragment"});
        assertNull(ConfigManager.getPage("NoSuchPage"));
        assertNull(ConfigManager.getTabs("noSuchGroup"));
    }

    /**
     * Checks the main tab group in order: each tab's id, a non-null text, and the class of the
     * page named as the tab's default page.
     */
    private static void assertTabs(String[] ids, String[] fragments) {
        ArrayList<Tab> tabs = ConfigManager.getTabs("main");
        assertEquals(ids.length, tabs.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], tabs.get(i).getId());
            assertNotNull(tabs.get(i).getText());
            assertEquals(FRAGMENTS + fragments[i], ConfigManager.getPage(tabs.get(i).getDefaultPage()).getClassName());
        }
    }

    @Test
    public void aCreatedFragmentAlwaysHasArguments() {
        // Passes null arguments; the test expects createFragment to set an arguments bundle
        // anyway.
        Fragment fragment = new Page("Plain", Fragment.class.getName()).createFragment(null);
        assertNotNull(fragment.getArguments());
    }
}
