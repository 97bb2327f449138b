package com.garlavo.framework.application;

import android.app.Application;

import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.widget.ToastManager;
import com.garlavo.framework.application.config.ConfigManager;

/**
 * Application base: on create it keeps the instance, lets the app set up its HTTP service, loads
 * the config asset named by {@link #getDefaultConfig()} and sets up the image fetchers and
 * toasts. {@link #onInitialized()} runs when the splash has loaded everything.
 */
public abstract class BaseApplication extends Application {

    private static BaseApplication sInstance;

    public static BaseApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        initHttpDataService();
        ConfigManager.load(this, getDefaultConfig());
        ImageFetcher.init(this, isSupportTemporaryImage());
        ToastManager.init(this);
    }

    protected abstract String getAppName();

    /** Asset file of the config, e.g. "config_phone.xml". */
    protected abstract String getDefaultConfig();

    /** Hook to set the HttpDataService defaults (cache, headers); runs before the config loads. */
    protected void initHttpDataService() {
    }

    /** Whether temporary images get their own memory-only fetcher; otherwise they are kept like persistent ones. */
    protected boolean isSupportTemporaryImage() {
        return false;
    }

    /** Runs on the main thread once the splash is done, after the server config is merged. */
    protected void onInitialized() {
    }

    /** Called by the splash at its end: runs {@link #onInitialized()}. */
    public final void notifyInitialized() {
        onInitialized();
    }
}
