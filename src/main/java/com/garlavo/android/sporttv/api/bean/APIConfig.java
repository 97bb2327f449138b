/*
 * Holds the four server and MVPD locations that the API manager builds its request URLs from;
 * isValid gates loading the MVPD list until all four are set.
 */
package com.garlavo.android.sporttv.api.bean;

import android.text.TextUtils;

public class APIConfig {
    private String locServer;

    private String locServerSecure;

    private String locMVPDList;

    private String locMVPDImages;

    public APIConfig(String locServerSecure, String locServer, String locMVPDList, String locMVPDImages) {
        this.locServerSecure = locServerSecure;
        this.locServer = locServer;
        this.locMVPDList = locMVPDList;
        this.locMVPDImages = locMVPDImages;
    }

    /**
     * True only when all four locations are non-null and non-empty; an empty string fails the
     * check just as null does.
     */
    public boolean isValid() {
        return (!TextUtils.isEmpty(locMVPDList) &&
                !TextUtils.isEmpty(locServerSecure) &&
                !TextUtils.isEmpty(locMVPDImages) &&
                !TextUtils.isEmpty(locServer));
    }

    /**
     * locServer is the only location that can change after construction.
     */
    public void setLocServer(String locServer) {
		this.locServer = locServer;
	}

    public String getLocServer() {
		return locServer;
	}

    public String getLocServerSecure() {
        return locServerSecure;
    }

    public String getLocMVPDList() {
        return locMVPDList;
    }

    public String getLocMVPDImages() {
        return locMVPDImages;
    }

}
