package com.garlavo.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Dialogs that end an activity's flow; shown from the UI thread. */
public class DialogHelper {

    /** One button, which closes the activity. */
    public static void showErrorDialog(final Activity activity, String title, String message, String buttonText) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }

    /**
     * The positive button opens link in a browser, then closes the activity when finishOnOpen is
     * set; the negative button closes the activity.
     */
    public static void showLinkDialog(final Activity activity, String title, String message, String positiveText, String negativeText,
            final String link, final boolean finishOnOpen) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        if (finishOnOpen) {
                            activity.finish();
                        }
                    }
                }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }
}
