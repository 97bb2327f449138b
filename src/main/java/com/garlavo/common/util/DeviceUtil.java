package com.garlavo.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtil {

    /** "WiFi" on Wi-Fi, the system's name for any other active network, null when offline. */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return null;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WiFi" : info.getTypeName();
    }
}
