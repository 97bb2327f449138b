package com.garlavo.android.tracking.core.tracker;

import java.util.Map;

/**
 * One request of a tracker: the URL with the event in its query, and the form params posted with
 * it (none when null).
 */
public class JSRequest {

    public String url;

    public Map<String, String> postParams;

    public JSRequest(String url) {
        this.url = url;
    }
}
