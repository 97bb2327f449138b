/*
 * Checks DeviceTypeUtil on Robolectric's default configuration and on the sw800dp landscape
 * qualifier used by the tablet tests: the default counts as a phone only, that qualifier as a
 * 10-inch tablet only.
 */
package com.garlavo.android.sporttv.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceTypeUtilTest {

    @Test
    public void phoneByDefault() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DeviceTypeUtil.isPhone(context));
        assertFalse(DeviceTypeUtil.is10InchTablet(context));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tenInchTabletFromItsQualifier() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DeviceTypeUtil.is10InchTablet(context));
        assertFalse(DeviceTypeUtil.isPhone(context));
    }
}
