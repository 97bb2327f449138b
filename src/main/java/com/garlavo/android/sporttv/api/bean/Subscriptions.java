package com.garlavo.android.sporttv.api.bean;

import com.garlavo.common.parser.CommonParser;

/**
 * The signed-in account's subscriptions: one channel element per channel id it may watch.
 */
public class Subscriptions implements CommonParser.IXMLObject {

    private String[] channel;

    public String[] getChannel() {
        return channel;
    }
}
