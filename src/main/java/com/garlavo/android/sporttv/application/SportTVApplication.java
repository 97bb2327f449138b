/*
 * Application class that wires up the app's singletons at start-up and supplies the
 * device-dependent settings the framework base class asks for. onCreate creates the image, push,
 * schedule, font and alert helpers, then publishes itself through getInstance. onInitialized later
 * sets the video decoder strategy from config values and resets the schedule data. Phone and
 * tablet differ only in the runtime config file and the HTTP User-Agent. The two bitmap maps are
 * shared caches handed out by reference.
 */
package com.garlavo.android.sporttv.application;

import android.graphics.Bitmap;
import android.util.Log;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.manager.AirshipManager;
import com.garlavo.android.sporttv.manager.AlertManager;
import com.garlavo.android.sporttv.manager.ScheduleManager;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.android.sporttv.schedule.ScheduleConfiguration;
import com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil;
import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.android.sporttv.util.MVPDLogoUtil;
import com.garlavo.common.connection.HttpDataService;
import com.garlavo.common.connection.HttpDataTask;
import com.garlavo.framework.application.BaseApplication;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.media.control.MediaConfigurator;
import com.garlavo.media.control.MediaLog;
import com.garlavo.media.control.MediaStrategy;

import java.util.HashMap;
import java.util.Hashtable;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class SportTVApplication extends BaseApplication {

    /**
     * Two-level cache from a string key to an inner string-to-Bitmap map; the getter returns this
     * same object, so a caller's changes are seen app-wide.
     */
    private HashMap<String, HashMap<String, Bitmap>> mChannelImagesMap = new HashMap<>();

    private HashMap<String, HashMap<String, Bitmap>> mMVPDLogoMap = new HashMap<>();

    public static final String ANDROID_USERAGENT_PHONE = "Android Mobile";
    public static final String ANDROID_USERAGENT_TABLET = "Android";
    /**
     * Set near the end of onCreate, so getInstance returns null before then, including while the
     * helpers created earlier in onCreate are set up.
     */
    private static SportTVApplication instance;

    public static SportTVApplication getInstance() {
        return instance;
    }

    @Override
    protected String getAppName() {
        return getString(R.string.APP_NAME);
    }

    public void onCreate() {
        super.onCreate();
        CalligraphyConfig.initDefault(getString(R.string.r_roman_cond));

        ChannelImagesFetchingUtil.initGlobalData(this);

        MVPDLogoUtil.initLogo(this);

        AirshipManager.createInstance(this);

        ScheduleConfiguration.createInstance(this);

        TypefaceManager.createInstance(this);

        AlertManager.createInstance(this);
        // AlertManager.getInstance is only valid after createInstance, so restore must follow it.
        AlertManager.getInstance().restore();

        instance = this;

        mediaLog();
    }

    private void mediaLog() {
        // Every message goes to logcat under this fixed tag; the tag argument passed in is
        // ignored, and isEnabled never turns logging off.
        MediaLog.setLogger(new MediaLog.MediaLogger() {
            private static final String TAG = "NeuPlayer";

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void i(String tag, CharSequence msg) {
                Log.i(TAG, msg.toString());
            }

            @Override
            public void e(String tag, CharSequence msg) {
                Log.e(TAG, msg.toString());
            }

            @Override
            public void d(String tag, CharSequence msg) {
                Log.d(TAG, msg.toString());
            }
        });
    }

    private static final String RUNTIME_LOAD_CONFIG_PHONE = "config_phone.xml";
    private static final String RUNTIME_LOAD_CONFIG_TABLET = "config_tablet.xml";
    /**
     * The runtime config file depends on device type: phones load the phone file, every other
     * device the tablet file.
     */
    protected String getDefaultConfig(){
        return DeviceTypeUtil.isPhone(this) ? RUNTIME_LOAD_CONFIG_PHONE : RUNTIME_LOAD_CONFIG_TABLET;
    }

    @Override
    protected void initHttpDataService() {
        HttpDataService.setDefaultCacheMode(HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED);
        HttpDataService.setDefaultRequestMode(HttpDataTask.RequestMode.AUTO);
        HttpDataService.setDiscCache(HttpDataService.newDiscCache(this));

        Hashtable<String, String> httpHeaders = new Hashtable<>();
        // The User-Agent header tells phones from tablets: "Android Mobile" for a phone, plain
        // "Android" otherwise.
        httpHeaders.put("User-Agent", DeviceTypeUtil.isPhone(this) ? ANDROID_USERAGENT_PHONE : ANDROID_USERAGENT_TABLET);
        HttpDataService.setHttpHeaders(httpHeaders);
    }

    protected boolean isSupportTemporaryImage() {
        return true;
    }

    @Override
    protected void onInitialized() {
        // The base initialisation runs first, so the ConfigManager reads in setMediaStrategy and
        // the schedule setup come after it.
        super.onInitialized();

        setMediaStrategy();

        ScheduleManager.createInstance(this);
        // The new schedule manager starts from cleared data on each launch.
        ScheduleManager.getInstance().clearData();

    }

    private void setMediaStrategy() {
        MediaConfigurator.DefaultMediaConfigurator configurator = MediaConfigurator.DefaultMediaConfigurator.newVideoInstance(getApplicationContext());
        MediaStrategy mediaStrategy = configurator.getMediaStrategy();
        // The "sdk" value sets the lowest SDK level for hardware decoding and "decoder" the
        // decoder choice; the changed strategy is then written back to the configurator.
        mediaStrategy.parseMinHardwareDecoderSDK(ConfigManager.getValue("sdk"));
        mediaStrategy.parseDecoder(ConfigManager.getValue("decoder"));
        configurator.setMediaStrategy(mediaStrategy);
    }

    public HashMap<String, HashMap<String, Bitmap>> getChannelImageMap() {
        return mChannelImagesMap;
    }

    public HashMap<String, HashMap<String, Bitmap>> getMVPDLogoMap() {
        return mMVPDLogoMap;
    }

}
