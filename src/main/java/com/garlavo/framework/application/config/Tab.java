package com.garlavo.framework.application.config;

/**
 * A tab of a tab group in the config asset: its id, its text and the id of the page it opens.
 */
public class Tab {

    private final String mId;
    private final String mText;
    private final String mDefaultPage;

    public Tab(String id, String text, String defaultPage) {
        mId = id;
        mText = text;
        mDefaultPage = defaultPage;
    }

    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public String getDefaultPage() {
        return mDefaultPage;
    }
}
