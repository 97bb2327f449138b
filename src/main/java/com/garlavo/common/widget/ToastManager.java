package com.garlavo.common.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts on the application context; a new toast replaces the one still showing. Call on the main
 * thread.
 */
public class ToastManager {

    private static Context sContext;
    private static Toast sToast;

    /** Sets the context toasts are made with (BaseApplication). */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** duration as for Toast: Toast.LENGTH_LONG for a long toast, any other value a short one. */
    public static void show(String text, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(sContext, text, duration);
        sToast.show();
    }
}
