package com.garlavo.common.connection.image;

import android.graphics.Bitmap;

/**
 * Hears how an {@link ImageTask} goes; every method is called on the main thread.
 */
public interface ImageFetchingCallback {

    void onFetchingStarted(ImageTask task);

    /** errorCode: the HTTP status, or ImageFetcher.ERROR_IO / ERROR_DECODE. */
    void onFetchingFailed(ImageTask task, int errorCode);

    /** bitmap is never null. */
    void onFetchingCompleted(ImageTask task, Bitmap bitmap);

    void onFetchingCanceled(ImageTask task);
}
