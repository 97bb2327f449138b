/*
 * Classifies the device by reading the integer resource runtime_device_type, which can differ per
 * resource configuration, and comparing it with the three constants.
 */
package com.garlavo.android.sporttv.util;

import android.content.Context;

import com.garlavo.android.sporttv.R;

public class DeviceTypeUtil {

    public static final int DEVICE_PHONE = 0;

    public static final int DEVICE_TABLET_7_INCH = 1;

    public static final int DEVICE_TABLET = 2;

    /**
     * A resource value other than 0, 1 or 2 makes all three checks below return false.
     */
    public static int getDeviceType(final Context context) {
        return context.getResources().getInteger(R.integer.runtime_device_type);
    }

    public static boolean isPhone(final Context context) {
        return getDeviceType(context) == DEVICE_PHONE;
    }

    public static boolean is7InchTablet(final Context context) {
        return getDeviceType(context) == DEVICE_TABLET_7_INCH;
    }

    public static boolean is10InchTablet(final Context context) {
        return getDeviceType(context) == DEVICE_TABLET;
    }
}
