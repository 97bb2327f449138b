/*
 * Holds the application configuration as nested section objects and flattens them into a string
 * map for the inherited AdvanceConfig logic. merge first hands the map and the special-element
 * table to the inherited mergeSpecial. It then copies each section's values under fixed keys,
 * putting an empty holder in place of any absent section so that no step reads through a null.
 * Poll intervals go through convertPollInterval, which turns seconds into milliseconds before they
 * are written. Cameras stay out of the map and are read separately through getCameras.
 */
package com.garlavo.android.sporttv.bean;

import android.text.TextUtils;

import com.garlavo.android.sporttv.dao.parser.AdvanceConfigParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class AppConfig extends AdvanceConfigParser.AdvanceConfig {

    /**
     * A section field stays null when its data is absent. merge gives the null geo, pollInterval,
     * app, qos and externalURL fields empty holders, so those are non-null after merge. cameras is
     * never replaced, which is why getCameras checks it.
     */
    private Appconfig_Geo geo;
    private AppConfig_Qos qos;
    private AppConfig_PollInterval pollInterval;
    private AppConfig_App app;
    private AppConfig_Cameras cameras;
    private AppConfig_ExternalURL externalURL;

    /**
     * Returns a new list copied from the camera array, so adding or removing entries leaves the
     * stored array unchanged. Returns null when either the cameras section or its array is
     * missing.
     */
    public ArrayList<AppConfig_Camera> getCameras() {
        if (cameras != null && cameras.camera != null)
            return new ArrayList<>(Arrays.asList(cameras.camera));
        return null;
    }

    @Override
    protected String[] getSpecialElements() {
        // A new array is built on each call, so changing a returned array has no effect on later
        // calls.
        return new String[] { "appURL", "geo", "messages" };
    }

    @Override
    protected void merge(HashMap<String, String> maps,
            HashMap<String, HashMap<String, String>> special) {
        // The inherited special-element handling runs first. Any of the keys put unconditionally
        // below that it had already written is overwritten by this method.
        mergeSpecial(maps, special);
        if (geo == null) {
            geo = new Appconfig_Geo();
        }
        // These keys are written even when their values are null, so a missing geo section leaves
        // explicit null entries in the map.
        maps.put("validCountries", geo.validCountries);
        maps.put("validCountryMsg", geo.validCountryMsg);
        if (pollInterval == null) {
            pollInterval = new AppConfig_PollInterval();
        }
        pollInterval.schedule = convertPollInterval(pollInterval.schedule);
        pollInterval.subcheck = convertPollInterval(pollInterval.subcheck);
        pollInterval.session = convertPollInterval(pollInterval.session);
        // Each interval key is put only when conversion produced a value. A missing, non-numeric
        // or non-positive interval leaves whatever the map already held for that key.
        if (!TextUtils.isEmpty(pollInterval.schedule)) {
            maps.put("schedulePollInterval", pollInterval.schedule);
        }
        if (!TextUtils.isEmpty(pollInterval.subcheck)) {
            maps.put("subcheckPollInterval", pollInterval.subcheck);
        }
        if (!TextUtils.isEmpty(pollInterval.session)) {
            maps.put("sessionPollInterval", pollInterval.session);
        }
        if (app == null) {
            app = new AppConfig_App();
        }
        // The app values are copied as raw strings, with no parsing, so isValid holds exactly the
        // text of enable or null.
        maps.put("isValid", app.enable);
        maps.put("invalidTitle", app.invalidTitle);
        maps.put("invalidMessage", app.invalidMsg);
        maps.put("invalidLink", app.invalidLink);
        maps.put("supportEmail", app.supportEmail);
        if (qos == null)
            qos = new AppConfig_Qos();
        // enable, server and siteID are always put, even as null. productID and periodTime below
        // are added only when present.
        maps.put("qosEnable", qos.enable);
        maps.put("qosServer", qos.server);
        maps.put("qosSiteID", qos.siteID);
        if (qos.productID != null) {
            maps.put("qosProductID", qos.productID);
        }
        if (qos.periodTime != null) {
            maps.put("qosPeriodTime", qos.periodTime);
        }
        if (externalURL == null) {
            externalURL = new AppConfig_ExternalURL();
        }
        maps.put("tosURL", externalURL.tos);
        maps.put("privacyURL", externalURL.privacy);
        maps.put("faqURL", externalURL.faq);
        maps.put("sprottvURL", externalURL.sporttv);
    }

    // Converts a positive interval in seconds to milliseconds; null otherwise.
    private static final String convertPollInterval(String interval) {
        if (interval != null) {
            // The -1 stays in place when parsing fails, so text such as "abc" falls through to
            // null just like "0" or "-5". "30" becomes "30000".
            int value = -1;
            try {
                value = Integer.parseInt(interval);
            } catch (NumberFormatException e) {
            }
            if (value > 0) {
                return String.valueOf(value * 1000);
            }
        }
        return null;
    }

    public static final class Appconfig_Geo {
        private String validCountries;
        private String validCountryMsg;
    }

    public static final class AppConfig_Qos {
        private String enable;
        private String server;
        private String siteID;
        private String productID;
        private String periodTime;
    }

    public static final class AppConfig_PollInterval {
        private String schedule;
        private String subcheck;
        private String session;
    }

    public static final class AppConfig_App {
        private String enable;
        private String invalidTitle;
        private String invalidMsg;
        private String invalidLink;
        private String supportEmail;
    }

    public static final class AppConfig_Cameras {
        private AppConfig_Camera[] camera;
    }

    /**
     * This is the only nested holder that is Serializable, so camera entries taken from getCameras
     * can be stored or passed in serialized form.
     */
    public static final class AppConfig_Camera implements Serializable {
        private static final long serialVersionUID = -2991470474508258708L;

        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static final class AppConfig_ExternalURL {
        private String tos;
        private String privacy;
        private String faq;
        private String sporttv;
    }
}
