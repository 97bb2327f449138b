/*
 * Runs the splash-screen start-up as a chain of paired messages, where each GET step does blocking
 * work in the branch of handleMessage where inMain is false and posts its result to a SET step in
 * the inMain branch, which checks it and then sends the next GET. The chain loads the app and
 * library configs, then the channel list and MVPDs, then starts fetching the first channel's two
 * images, and finally hands the shared CustomData to the base class. Any failed or invalid step
 * shows a dialog and stops the chain. openMainActivity opens the main screen only after custom
 * data is set, using the image-fetch result code or a 10-second deadline to decide when.
 */
package com.garlavo.android.sporttv.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.api.bean.APIConfig;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.application.manager.TrackingManager;
import com.garlavo.android.sporttv.bean.AppConfig;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.channels.Channels;
import com.garlavo.android.sporttv.dao.parser.AdvanceConfigParser;
import com.garlavo.android.sporttv.manager.ChannelManager;
import com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil;
import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageFetchingCallback;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.parser.CommonConfigParser;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.util.DialogHelper;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.framework.activity.BaseSplashActivity;
import com.garlavo.framework.application.config.ConfigManager;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SplashActivity extends BaseSplashActivity {

    // splash loading step message ids
    private static final int MSG_GET_CONFIG = 1;
    private static final int MSG_SET_CONFIG = 2;
    private static final int MSG_GET_CHANNELS = 3;
    private static final int MSG_SET_CHANNELS = 4;
    private static final int MSG_GET_CUSTOMDATA = 5;
    private static final int MSG_SET_CUSTOMDATA = 6;
    private static final int MSG_SET_CHANNELFIRSTIMAGE = 7;
    private static final int MSG_GET_CHANNELFIRSTIMAGE = 8;

    /**
     * Accumulates cameras and channels across the steps and is handed to notifyCustomDataCreated
     * at the end.
     */
    private CustomData mCustomData;
    /**
     * Start-up timestamp used to measure elapsed time for the 10-second deadline and the splash
     * duration.
     */
    private long mStartTime;//start action time
    private long mSplashTotalTime = 1000;

    private Handler mHandler;
    /**
     * Pending deadline task, kept so a later image result can cancel it with removeCallbacks.
     */
    private Runnable mOpenMainRunnable;

    // whether has openMainActivity
    private boolean hasOpenMainActivity;
    /**
     * Set only in the final SET_CUSTOMDATA callback; openMainActivity does nothing until it is
     * true, so image callbacks that arrive earlier are held until then.
     */
    private boolean hasSetCustomData;
    /**
     * Channel whose images are fetched; the image callbacks read its id to store and check the
     * cached bitmaps.
     */
    private Channel mFirstChannel;
    /**
     * 0 while images are pending, 1 after any fetch fails, 16 once both images are cached;
     * openMainActivity branches on these three values.
     */
    private int mFetchFirstChannelImageResult = 0;

    @Override
    protected void onCreate() {
        mStartTime = System.currentTimeMillis();
        mHandler = new Handler();
        if(DeviceTypeUtil.isPhone(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_splash);
        // Starts the chain; initComponent creates mCustomData, which setConfig and setChannels
        // fill later.
        sendEmptyMessage(MSG_GET_CONFIG, false);
        initComponent();
    }

    public static Intent makeIntent(Context from) {
        return new Intent(from, SplashActivity.class);
    }

    @Override
    protected void openHomeActivity() {
        // Tracking is initialised here, right before leaving the splash for the login screen.
        NLTracking.init(this,null);
        TrackingManager.createInstance(this);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        Log.i("OPEN_MAINACTIVITY","OPEN_MAINACTIVITY" + System.currentTimeMillis());
    }

    @Override
    public void handleMessage(Message msg, boolean inMain) {
        // SET messages arrive here; isFinishing guards against showing dialogs or continuing the
        // chain after the activity is closing.
        if(inMain) {
            if(!isFinishing()) {
                switch (msg.what) {
                    case MSG_SET_CONFIG:
                        // Each SET handler receives a callback that sends the next GET, so the
                        // chain advances only when the handler calls it on success.
                        setConfig((SplashConfig) msg.obj, new Runnable() {
                            @Override
                            public void run() {
                                sendMessage(MSG_GET_CHANNELS, null, false);
                            }
                        });
                        break;
                    case MSG_SET_CHANNELS:
                        setChannels((AccessConfig) msg.obj, new Runnable() {
                            @Override
                            public void run() {
                                // fetch the first channel's images from server
                                sendMessage(MSG_GET_CHANNELFIRSTIMAGE, null, false);
                            }
                        });
                        break;
                    case MSG_SET_CHANNELFIRSTIMAGE:
                        setChannelImages(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage(MSG_GET_CUSTOMDATA,null,false);
                            }
                        });
                        break;
                    case MSG_SET_CUSTOMDATA:
                        setCustomData((CustomData) msg.obj, new Runnable() {
                            @Override
                            public void run() {
                                // The flag must be set before openMainActivity, which returns
                                // early while it is false.
                                SplashActivity.this.hasSetCustomData = true;
                                ChannelManager.createInstance(SplashActivity.this);
                                openMainActivity();
                                Log.i("OPEN_MAINACTIVITY","Set_custom_data" + System.currentTimeMillis());
                            }
                        });
                        break;
                }
            }
        } else {
            switch (msg.what) {
                case MSG_GET_CONFIG:
                    // Blocks until both config fetches finish, then posts the result (possibly
                    // null) to the SET handler.
                    sendMessage(MSG_SET_CONFIG, getConfig(), true);
                    break;
                case MSG_GET_CHANNELS:
                    sendMessage(MSG_SET_CHANNELS, getChannels(), true);
                    break;
                case MSG_GET_CUSTOMDATA:
                    sendMessage(MSG_SET_CUSTOMDATA, getCustomData(), true);
                    break;
                // fetch the first channel's images from server
                case MSG_GET_CHANNELFIRSTIMAGE:
                    // getChannelImages only starts the asynchronous fetches and returns null, so
                    // SET_CHANNELFIRSTIMAGE carries no data and the chain moves on without waiting
                    // for the images.
                    sendMessage(MSG_SET_CHANNELFIRSTIMAGE, getChannelImages(),true);
                    break;
            }
        }
    }

    /**
     * Creates the shared CustomData and registers the device id param before the configs are
     * parsed.
     */
    private void initComponent() {
        mCustomData = new CustomData();
        ConfigManager.putParam("deviceId", getUniqueDeviceId());
    }

    /**
     * Fetches the app config and the library config in parallel on a two-thread pool and waits for
     * both. An interrupted wait or a failure in either task is printed and yields null, which
     * setConfig treats as the offline error.
     */
    private SplashConfig getConfig() {
        ExecutorService pool = Executors.newFixedThreadPool(2);

        Future<AppConfig> configFuture = pool.submit(new ConfigCallable());
        Future<CommonConfigParser.CommonConfig> libConfigFuture = pool.submit(new LibConfigCallable());

        try {
            AppConfig config = configFuture.get();
            CommonConfigParser.CommonConfig libConfig = libConfigFuture.get();

            return new SplashConfig(config, libConfig);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path so the pool's threads are released whether the wait succeeds or
            // throws.
            pool.shutdown();
        }

        return null;
    }

    private void setConfig(SplashConfig config, final Runnable callback) {

        //if config could not be loaded
        if(config == null || !config.isValid()) {
            DialogHelper.showErrorDialog(this, getString(R.string.COMMON_DIALOG_TITLE_ERROR),
                    getString(R.string.APP_OFF_LINE_ERROR),
                    getString(R.string.COMMON_DIALOG_BUTTON_EXIT));

            return;
        }

        //check app status
        AppConfig appConfig = config.appConfig;
        CommonConfigParser.CommonConfig libConfig = config.libConfig;
        // This call comes before the ConfigManager lookups below, which read the isValid,
        // invalidLink, invalidTitle and invalidMessage keys.
        notifyServerConfigLoaded(appConfig.getParams());
        if (!ParseUtil.parseBoolean(ConfigManager.getValue("isValid"))) {
            String invalidLink = ConfigManager.getValue("invalidLink");
            // With a link present the user gets a link dialog with get-it-now and no-thanks
            // buttons; otherwise a plain error dialog. Either way the chain stops here.
            if (!TextUtils.isEmpty(invalidLink)) {
                DialogHelper.showLinkDialog(this, ConfigManager.getValue("invalidTitle"),
                        ConfigManager.getValue("invalidMessage"),
                        getString(R.string.COMMON_DIALOG_BUTTON_GET_IT_NOW),
                        getString(R.string.COMMON_DIALOG_BUTTON_NO_THANKS), invalidLink, true);
            } else {
                DialogHelper.showErrorDialog(this, ConfigManager.getValue("invalidTitle"),
                        ConfigManager.getValue("invalidMessage"),
                        getString(R.string.COMMON_DIALOG_BUTTON_OK));
            }
        } else {
            mCustomData.setCameras(appConfig.getCameras());
            // Must run before MSG_GET_CHANNELS, because MVPDsCallable calls
            // SportTVAPIManager.getInstance(), which this creates.
            handleLibConfig(libConfig);
            callback.run();
        }
    }

    private void handleLibConfig(CommonConfigParser.CommonConfig libConfig) {

        // Reads four server locations from the library config params to build the APIConfig.
        HashMap<String, String> params = libConfig.getParams();
        String locServer_Secure = params.get("locServer_Secure");
        String locServer = params.get("locServer");
        String locMVPDList = params.get("locMVPDList");
        String locMVPDImages = params.get("locMVPDImages");

        APIConfig apiConfig = new APIConfig(locServer_Secure, locServer, locMVPDList, locMVPDImages);
        SportTVAPIManager.createInstance(apiConfig);
    }

    /**
     * Loads the channel list and the MVPDs in parallel and waits for both; any exception is
     * printed and gives null.
     */
    private AccessConfig getChannels() {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<Channels> channelsFuture = pool.submit(new ChannelsCallable());
        Future<Boolean> loadMVPDsFuture = pool.submit(new MVPDsCallable());

        try {
            Channels channels = channelsFuture.get();
            Boolean isMVPDsLoaded = loadMVPDsFuture.get();
            return new AccessConfig(channels, isMVPDsLoaded);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            pool.shutdown();
        }

        return null;
    }

    private void setChannels(AccessConfig config, final Runnable callback) {

        // The chain goes on only when the channels exist and the MVPD load reported true;
        // otherwise the offline error is shown.
        if(config != null && config.channels != null && config.isMVPDsLoaded) {
            Channels channels = config.channels;
            // A geo failure reported by the channel feed shows its own error and stops the chain.
            if(channels.isFailedGeo()) {
                DialogHelper.showErrorDialog(this, getString(R.string.COMMON_DIALOG_TITLE_ERROR),
                        getString(R.string.COMMON_DIALOG_MESSAGE_FAILEDGEO),
                        getString(R.string.COMMON_DIALOG_BUTTON_EXIT));
            } else {
                mCustomData.setChannels(channels);
                callback.run();
            }

        } else {
            DialogHelper.showErrorDialog(this, getString(R.string.COMMON_DIALOG_TITLE_ERROR),
                    getString(R.string.APP_OFF_LINE_ERROR),
                    getString(R.string.COMMON_DIALOG_BUTTON_EXIT));
        }
    }

    /**
     * Starts fetching the selected and unselected images of the first channel.
     *
     * @return always null
     */
    private Object getChannelImages() {
        if(getCustomData().getChannels() != null){

            Channel[] channels = getCustomData().getChannels().getChannel();
            // first get the selected channel
            int currentChannelPos = 0;
            //get selected channel id from storage
            String selectedID = SharedPreferceUtil.getLiveSelectedChannlID(this);
            if(selectedID != null){
                // The loop does not break, so if several channels share the stored id the last one
                // wins; with no stored id or no match, position 0 is used.
                for(int i = 0; i < channels.length; i++){
                    if(selectedID.equals(channels[i].getId())){
                        currentChannelPos = i;
                    }
                }
            }
            mFirstChannel = channels[currentChannelPos];

            // Both fetches run asynchronously; their callbacks decide when openMainActivity may
            // proceed.
            fetchChannelImage(mFirstChannel, false);
            fetchChannelImage(mFirstChannel, true);
        }
        return null;
    }

    private void setChannelImages(final Runnable callback) {
        // Nothing to apply here because the images are stored by the fetch callbacks, so this just
        // advances to custom data.
        callback.run();
    }

    /**
     * Fetches one image of the given channel and opens the main activity once both are loaded
     * or a fetch fails.
     */
    private void fetchChannelImage(Channel channel, final boolean isSelectedImage) {
        ImageTask imageTask = new ImageTask();
        imageTask.callback = new ImageFetchingCallback() {
            @Override
            public void onFetchingStarted(ImageTask imageTask) {

            }

            @Override
            public void onFetchingFailed(ImageTask imageTask, int errorCode) {
                mFetchFirstChannelImageResult = 1;
                openMainActivity();
                Log.i("OPEN_MAINACTIVITY","onFetchingFailed" + System.currentTimeMillis());
            }

            @Override
            public void onFetchingCompleted(ImageTask imageTask, Bitmap bitmap) {
                // The flag chosen at the call site decides which cache slot receives the fitted
                // bitmap.
                if(isSelectedImage){
                    ChannelImagesFetchingUtil.putSelectedChannelImage(mFirstChannel.getId(),
                            ChannelImagesFetchingUtil.fitChannelImage(bitmap, SplashActivity.this));
                } else {
                    ChannelImagesFetchingUtil.putUnselectedChannelImage(mFirstChannel.getId(),
                            ChannelImagesFetchingUtil.fitChannelImage(bitmap, SplashActivity.this));
                }
                // Only the callback that completes the pair reports 16; the first completion just
                // stores its bitmap.
                if(ChannelImagesFetchingUtil.getSelectedChannelImage(mFirstChannel.getId()) != null &&
                        ChannelImagesFetchingUtil.getUnselectedChannelImage(mFirstChannel.getId()) != null){
                    mFetchFirstChannelImageResult = 16;
                    openMainActivity();
                    Log.i("OPEN_MAINACTIVITY","onFetchingCompleted" + System.currentTimeMillis());
                }
            }

            @Override
            public void onFetchingCanceled(ImageTask imageTask) {

            }
        };
        // The same flag picks the selected or unselected image URL of the channel.
        if(isSelectedImage) {
            imageTask.uri = channel.getChannelImageSelectedUrl();
        } else {
            imageTask.uri = channel.getChannelImageUnselectedUrl();
        }

        ImageFetcher.getPersistentFetcher().execute(imageTask);
    }

    private CustomData getCustomData() {
        return mCustomData;
    }

    /**
     * Passes the accumulated data to the base class before the callback marks it set and tries to
     * open the main screen.
     */
    private void setCustomData(CustomData customData, final Runnable callback) {
        notifyCustomDataCreated(customData);
        callback.run();
    }

    private void openMainActivity() {
        // The hasOpenMainActivity check makes every later call a no-op once notifyInitialized has
        // run.
        if(hasSetCustomData && !hasOpenMainActivity) {
            // On a failed fetch any pending deadline is cancelled and the splash total time is set
            // to 1000 ms.
            if(mFetchFirstChannelImageResult == 1) {
                if(mOpenMainRunnable != null) {
                    mHandler.removeCallbacks(mOpenMainRunnable);
                }

                setSplashTotalTime(1000);
                notifyInitialized();
                hasOpenMainActivity = true;
            } else if(mFetchFirstChannelImageResult == 16) {
                if(mOpenMainRunnable != null) {
                    mHandler.removeCallbacks(mOpenMainRunnable);
                }

                // Splash total time becomes elapsed time plus 3000 ms, e.g. images ready 1200 ms
                // after start gives 4200.
                long time = System.currentTimeMillis() - mStartTime + 3000;
                setSplashTotalTime(time);
                notifyInitialized();
                hasOpenMainActivity = true;
            } else {
                // images still loading: open anyway once 10 seconds have passed since start
                long now = System.currentTimeMillis();
                // Schedules the deadline relative to start, e.g. 2500 ms elapsed gives a 7500 ms
                // delay; a later image result cancels this via mOpenMainRunnable.
                long delay = 10 * 1000  - (now - mStartTime);

                mOpenMainRunnable = new Runnable() {
                    @Override
                    public void run() {
                        notifyInitialized();
                        hasOpenMainActivity = true;
                    }
                };

                mHandler.postDelayed(mOpenMainRunnable, delay);
            }
        }
    }

    /**
     * Returns the value last stored by setSplashTotalTime, 1000 ms until openMainActivity changes
     * it.
     */
    public long getSplashTotalTime() {
        return mSplashTotalTime;
    }

    public void setSplashTotalTime(long splashTotalTime) {
        mSplashTotalTime = splashTotalTime;
    }

    /**
     * Parses the app config from the configFeedUrl param for this device id.
     */
    private class ConfigCallable implements Callable<AppConfig> {
        @Override
        public AppConfig call() throws Exception {
            return AdvanceConfigParser.parse(
                    ConfigManager.getValue("configFeedUrl"),
                    getUniqueDeviceId(), new AppConfig());
        }
    }

    /**
     * Parses the library config from libConfigFeedUrl; its params supply the API server locations.
     */
    private class LibConfigCallable implements Callable<CommonConfigParser.CommonConfig> {
        @Override
        public CommonConfigParser.CommonConfig call() throws Exception {
            return CommonConfigParser.parse(
                    ConfigManager.getValue("libConfigFeedUrl"),
                    getUniqueDeviceId());
        }
    }

    /**
     * Parses the channel list from channelListFeedUrl into a new Channels object.
     */
    private class ChannelsCallable implements Callable<Channels> {
        @Override
        public Channels call() throws Exception {
            return CommonParser.parse(
                    ConfigManager.getValue("channelListFeedUrl"),
                    new Channels());
        }
    }

    /**
     * Returns whether the MVPD load succeeded; setChannels requires true to continue.
     */
    private class MVPDsCallable implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            return SportTVAPIManager.getInstance().loadMVPDs();
        }
    }

    /**
     * Carries both config results from the GET to the SET step; isValid requires both to be
     * non-null.
     */
    private class SplashConfig {
        private AppConfig appConfig;
        private CommonConfigParser.CommonConfig libConfig;

        public SplashConfig(AppConfig appConfig, CommonConfigParser.CommonConfig libConfig) {
            this.appConfig = appConfig;
            this.libConfig = libConfig;
        }

        public boolean isValid() {
            return appConfig != null && libConfig != null;
        }
    }

    /**
     * Carries the channel list and MVPD load result from the GET to the SET step.
     */
    private class AccessConfig {
        private Channels channels;
        private Boolean isMVPDsLoaded;

        public AccessConfig(Channels channels, Boolean isMVPDsLoaded) {
            this.channels = channels;
            this.isMVPDsLoaded = isMVPDsLoaded;
        }
    }

}
