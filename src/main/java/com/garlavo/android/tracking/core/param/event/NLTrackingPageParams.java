package com.garlavo.android.tracking.core.param.event;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;

/**
 * A page view event: "START" when a page shows, "STOP" when it goes, with the same page name.
 */
public class NLTrackingPageParams extends NLTrackingBasicParams {

    public static final String ACTION_START = "START";
    public static final String ACTION_STOP = "STOP";

    private final String mAction;
    private final String mPageName;

    /**
     * @param category the event category, or null for none
     * @param action   "START" or "STOP"
     * @param pageName the page
     */
    public NLTrackingPageParams(String category, String action, String pageName) {
        mAction = action;
        mPageName = pageName;
        put("_trackType", "PAGE");
        put("_trackCategory", category);
        put("_trackAction", action);
        put("pageName", pageName);
    }

    public String getAction() {
        return mAction;
    }

    public String getPageName() {
        return mPageName;
    }
}
