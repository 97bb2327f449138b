/*
 * Drives DialogHelper's dialogs through ShadowAlertDialog, clicking buttons and checking what the
 * activity started and whether it is finishing. Each case uses a fresh activity, since the
 * previous one is left finishing.
 */
package com.garlavo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogHelperTest {

    @Test
    public void buttonsOpenTheLinkAndCloseTheActivity() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With the last argument true, both buttons end the activity, and the positive one first
        // opens the link.
        DialogHelper.showLinkDialog(activity, "Update", "Old version", "Get it now", "No thanks", "http://localhost:8765/app", true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The link opens as an ACTION_VIEW intent whose data is the given URL.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8765/app", browser.getDataString());
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(Activity.class);
        DialogHelper.showLinkDialog(activity, "Update", "Old version", "Get it now", "No thanks", "http://localhost:8765/app", true);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button starts nothing but still finishes the activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(Activity.class);
        DialogHelper.showErrorDialog(activity, "Error", "Offline", "Exit");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The error dialog leaves the activity running until its button is pressed.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
