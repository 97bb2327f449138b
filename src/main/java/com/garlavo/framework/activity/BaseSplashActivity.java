package com.garlavo.framework.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.garlavo.framework.application.BaseApplication;
import com.garlavo.framework.application.BaseCustomData;
import com.garlavo.framework.application.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Splash base. Messages sent with inMain false reach {@link #handleMessage(Message, boolean)} on
 * a worker thread of the splash (for blocking loads), those with inMain true on the main thread.
 * {@link #notifyInitialized()} ends the splash: the application's onInitialized(), then
 * {@link #openHomeActivity()} once {@link #getSplashTotalTime()} ms have passed since the start,
 * then finish().
 */
public abstract class BaseSplashActivity extends BaseActivity {

    private static final String PREFS_NAME = "com.garlavo.framework.device";
    private static final String PREF_DEVICE_ID = "deviceId";

    private long mStartUptime;
    private Handler mMainHandler;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private boolean mInitialized;
    private String mDeviceId;
    private final List<Message> mPending = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStartUptime = SystemClock.uptimeMillis();
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseSplashActivity.this.handleMessage(msg, true);
            }
        };
        // Worker messages sent by the hook wait until it has returned, so its set-up is done first.
        onCreate();
        mWorkerThread = new HandlerThread("splash-worker");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseSplashActivity.this.handleMessage(msg, false);
            }
        };
        for (Message msg : mPending) {
            mWorkerHandler.sendMessage(msg);
        }
        mPending.clear();
    }

    @Override
    protected void onDestroy() {
        // A splash left before its end opens nothing.
        mMainHandler.removeCallbacksAndMessages(null);
        mWorkerThread.quit();
        super.onDestroy();
    }

    /** The splash's own set-up; worker messages it sends are delivered once it returns. */
    protected abstract void onCreate();

    /** Starts the screen that follows the splash. */
    protected abstract void openHomeActivity();

    /** How long the splash lasts, in ms from its start; read when notifyInitialized() runs. */
    protected abstract long getSplashTotalTime();

    /** Receives the messages sent here, on the main thread when inMain is true. */
    public abstract void handleMessage(Message msg, boolean inMain);

    protected void sendEmptyMessage(int what, boolean inMain) {
        sendMessage(what, null, inMain);
    }

    protected void sendMessage(int what, Object obj, boolean inMain) {
        if (!inMain && mWorkerHandler == null) {
            mPending.add(Message.obtain(null, what, obj));
            return;
        }
        Handler handler = inMain ? mMainHandler : mWorkerHandler;
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /** Lays the server's params over the config asset, at once. */
    protected void notifyServerConfigLoaded(Map<String, String> params) {
        ConfigManager.putServerParams(params);
    }

    protected void notifyCustomDataCreated(BaseCustomData customData) {
        BaseCustomData.setCurrentInstance(customData);
    }

    /** Ends the splash; callable from any thread, acts once. */
    protected void notifyInitialized() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInitialized) {
                    return;
                }
                mInitialized = true;
                ((BaseApplication) getApplication()).notifyInitialized();
                long delay = getSplashTotalTime() - (SystemClock.uptimeMillis() - mStartUptime);
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openHomeActivity();
                        finish();
                    }
                }, Math.max(0, delay));
            }
        });
    }

    /**
     * The device's ANDROID_ID, or else an id made once and kept in the preferences. Callable from
     * any thread.
     */
    protected synchronized String getUniqueDeviceId() {
        if (mDeviceId == null) {
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                id = preferences.getString(PREF_DEVICE_ID, null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    preferences.edit().putString(PREF_DEVICE_ID, id).commit();
                }
            }
            mDeviceId = id;
        }
        return mDeviceId;
    }
}
