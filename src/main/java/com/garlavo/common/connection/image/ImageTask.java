package com.garlavo.common.connection.image;

import android.view.View;
import android.widget.ProgressBar;

/**
 * One image to fetch with {@link ImageFetcher#execute(ImageTask)}. With a callback, the callback
 * gets the outcome and handles the view itself; without one, an ImageView target gets the bitmap,
 * and the defaultResId image while loading or after a failure. The progress bar, if any, shows
 * while the image loads. A task obtained for an {@link ImageTaskContext} follows that context;
 * one made with new is bound to none.
 */
public class ImageTask {

    public String uri;
    public ImageFetchingCallback callback;
    public View view;
    public ProgressBar pbLoading;
    public int defaultResId;

    ImageTaskContext context;

    public static ImageTask obtain(ImageTaskContext context) {
        ImageTask task = new ImageTask();
        task.context = context;
        return task;
    }

    public static ImageTask obtain(ImageTaskContext context, String uri, View view) {
        ImageTask task = obtain(context);
        task.uri = uri;
        task.view = view;
        return task;
    }

    public static ImageTask obtain(ImageTaskContext context, String uri, View view, ProgressBar pbLoading,
                                   int defaultResId) {
        ImageTask task = obtain(context, uri, view);
        task.pbLoading = pbLoading;
        task.defaultResId = defaultResId;
        return task;
    }
}
