package com.garlavo.framework;

import android.os.Looper;

import com.garlavo.framework.application.BaseApplication;

/** Application for framework tests: the phone config asset, and a record of onInitialized(). */
public class TestApplication extends BaseApplication {

    public int initializedCount;
    public boolean initializedOnMain;

    @Override
    protected String getAppName() {
        return "test";
    }

    @Override
    protected String getDefaultConfig() {
        return "config_phone.xml";
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        initializedCount++;
        initializedOnMain = Looper.myLooper() == Looper.getMainLooper();
    }
}
