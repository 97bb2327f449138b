package com.garlavo.framework.application.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A page of the config asset: an id and the fragment class that shows it.
 */
public class Page {

    private final String mId;
    private final String mClassName;

    public Page(String id, String className) {
        mId = id;
        mClassName = className;
    }

    public String getClassName() {
        return mClassName;
    }

    /**
     * A new instance of the page's fragment class; its arguments are the extras, or an empty
     * Bundle when there are none, so a page can always read its arguments.
     */
    public Fragment createFragment(Bundle extras) {
        Fragment fragment;
        try {
            fragment = (Fragment) Class.forName(mClassName).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Page " + mId + " cannot create " + mClassName, e);
        }
        fragment.setArguments(extras != null ? extras : new Bundle());
        return fragment;
    }
}
