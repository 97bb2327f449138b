package com.garlavo.android.sporttv.api.bean;

import com.garlavo.common.parser.CommonParser;

/**
 * A provider's sign-in entry point: the page the login web view loads.
 */
public class ProviderInfo implements CommonParser.IXMLObject {

    private String redirectUrl;

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
