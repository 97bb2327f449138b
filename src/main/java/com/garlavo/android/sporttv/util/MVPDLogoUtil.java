/*
 * Caches logos in two maps, one for the selected state and one for the unselected state, stored in
 * the application's MVPD logo map under MAP_SELECTED and MAP_UNSELECTED. It also supplies an image
 * fetching callback that fills those maps. initLogo must run before any put or get, because those
 * dereference the stored application and the inner maps it creates. While fetching, the callback
 * toggles an optional progress bar and list. On completion it stores the bitmap under its id and
 * state and shows it on the task's view if that view is an ImageView.
 */
package com.garlavo.android.sporttv.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garlavo.android.sporttv.application.SportTVApplication;
import com.garlavo.common.connection.image.ImageFetchingCallback;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.framework.application.BaseApplication;

import java.util.HashMap;

public class MVPDLogoUtil {

    public static final String MAP_SELECTED =
        "com.garlavo.android.sporttv.util.MVPDLogoUtil.selected";

    public static final String MAP_UNSELECTED =
        "com.garlavo.android.sporttv.util.MVPDLogoUtil.unselected";

    private static SportTVApplication mApplication;

    /**
     * Calling this again replaces both maps with empty ones, which drops every cached logo. A
     * non-SportTVApplication argument throws ClassCastException.
     */
    public static void initLogo(BaseApplication application) {
        mApplication = (SportTVApplication) application;
        mApplication.getMVPDLogoMap().put(MAP_SELECTED, new HashMap<String, Bitmap>());
        mApplication.getMVPDLogoMap().put(MAP_UNSELECTED, new HashMap<String, Bitmap>());
    }

    /**
     * Without a progress bar or list, only the caching and the ImageView update of the callback
     * take effect.
     */
    public static MVPDLogoCallBack createCallBack(String id, boolean selectedLogo) {
        return new MVPDLogoCallBack(id, selectedLogo);
    }

    /**
     * The progress bar and list are optional. When given, the bar shows and the list is hidden
     * while fetching, and both are swapped back when it completes, fails or is cancelled.
     */
    public static MVPDLogoCallBack createCallBack(String id, boolean selectedLogo,
        ProgressBar pb, ListView lv) {
        return new MVPDLogoCallBack(id, selectedLogo, pb, lv);
    }

    /**
     * A null bitmap is ignored, so an earlier logo for the id is kept rather than cleared.
     */
    public static void putSelectedLogo(String Id, Bitmap bitmap) {
        if (bitmap != null) {
            mApplication.getMVPDLogoMap().get(MAP_SELECTED).put(Id,
                bitmap);
        }
    }

    public static void putUnselectedLogo(String Id, Bitmap bitmap) {
        if (bitmap != null) {
            mApplication.getMVPDLogoMap().get(MAP_UNSELECTED).put(Id,
                bitmap);
        }
    }

    /**
     * Returns null when no logo was stored for the id.
     */
    public static Bitmap getSelectedLogo(String Id) {
        return mApplication.getMVPDLogoMap().get(MAP_SELECTED).get(Id);
    }

    public static Bitmap getUnSelectedLogo(String Id) {
        return mApplication.getMVPDLogoMap().get(MAP_UNSELECTED).get(Id);
    }

    public static class MVPDLogoCallBack implements ImageFetchingCallback {

        /**
         * The id is the map key, and selectedLogo picks which of the two maps a completed fetch
         * goes into.
         */
        private String id;
        private boolean selectedLogo;
        private ProgressBar progressBar;
        private ListView listView;

        public MVPDLogoCallBack(String id, boolean selectedLogo) {
            this(id, selectedLogo, null, null);
        }

        public MVPDLogoCallBack(String id, boolean selectedLogo, ProgressBar pb, ListView lv) {
            this.id = id;
            this.selectedLogo = selectedLogo;
            this.progressBar = pb;
            this.listView = lv;
        }

        @Override
        public void onFetchingStarted(ImageTask imageTask) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (listView != null) {
                listView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Failure is handled the same way as cancellation: the error code is ignored, and the bar
         * and list are swapped back.
         */
        @Override
        public void onFetchingFailed(ImageTask imageTask, int errorCode) {
            onFetchingCanceled(imageTask);
        }

        @Override
        public void onFetchingCanceled(ImageTask imageTask) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The bar and list are restored before storing. The bitmap is cached as fetched, with no
         * scaling, unlike channel images.
         */
        @Override
        public void onFetchingCompleted(ImageTask imageTask, Bitmap bitmap) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }

            if (selectedLogo) {
                MVPDLogoUtil.putSelectedLogo(id, bitmap);
            } else {
                MVPDLogoUtil.putUnselectedLogo(id, bitmap);
            }

            // Unlike the channel callback, a RadioButton view gets nothing here. An ImageView
            // shows the fetched bitmap itself, so a null bitmap clears it even though the cache
            // keeps the older logo.
            if (imageTask.view != null) {
                if (imageTask.view instanceof ImageView) {
                    ImageView image = (ImageView) imageTask.view;
                    image.setImageBitmap(bitmap);
                }
            }
        }

    }
}
