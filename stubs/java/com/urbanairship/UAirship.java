/*
 * Stand-in for Urban Airship's com.urbanairship.UAirship (push service SDK, not served by any
 * registry). Only what the app calls; the service itself is not contacted.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.actions.ActionRegistry;
import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;

/**
 * The shared Airship instance. takeOff creates it and reports it to the callback on the main
 * looper, after the caller has returned, as the real takeOff does.
 */
public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static volatile UAirship sharedAirship;
    private static Application application;

    private final PushManager pushManager = new PushManager();
    private final UALocationManager locationManager = new UALocationManager();
    private final ActionRegistry actionRegistry = new ActionRegistry();

    private UAirship() {
    }

    public static void takeOff(Application app, final OnReadyCallback readyCallback) {
        synchronized (UAirship.class) {
            if (sharedAirship != null) {
                return;
            }
            application = app;
            sharedAirship = new UAirship();
        }
        if (readyCallback != null) {
            final UAirship airship = sharedAirship;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    readyCallback.onAirshipReady(airship);
                }
            });
        }
    }

    public static UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    public static Context getApplicationContext() {
        if (application == null) {
            throw new IllegalStateException("TakeOff must be called first.");
        }
        return application.getApplicationContext();
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public UALocationManager getLocationManager() {
        return locationManager;
    }

    public ActionRegistry getActionRegistry() {
        return actionRegistry;
    }
}
