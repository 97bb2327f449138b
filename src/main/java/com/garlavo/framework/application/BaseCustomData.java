package com.garlavo.framework.application;

/**
 * Data the app keeps for the whole process once the splash has made it. There is no current
 * instance until one is registered.
 */
public abstract class BaseCustomData {

    private static volatile BaseCustomData sCurrentInstance;

    /** The registered instance, or null before the splash registers one. */
    public static BaseCustomData getCurrentInstance() {
        return sCurrentInstance;
    }

    /** Registers the current instance (BaseSplashActivity.notifyCustomDataCreated). */
    public static void setCurrentInstance(BaseCustomData customData) {
        sCurrentInstance = customData;
    }
}
