/*
 * Keeps per-channel tab images in two maps, one for the selected state and one for the unselected
 * state, held in the application's channel image map under MAP_SELECTED and MAP_UNSELECTED.
 * initGlobalData must run before any put or get, because those dereference the stored application
 * and the inner maps it creates. fitChannelImage scales a bitmap down by a factor chosen from
 * device type and screen density. getLocalSelectedChannelImage decodes a bundled selected-tab
 * drawable for a known channel id and scales it the same way.
 */
package com.garlavo.android.sporttv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.SportTVApplication;
import com.garlavo.framework.application.BaseApplication;

import java.util.HashMap;

public class ChannelImagesFetchingUtil {

    /**
     * Key under which the selected-state map is stored in the application's channel image map;
     * MAP_UNSELECTED plays the same role for the unselected map.
     */
    public static final String MAP_SELECTED =
        "com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil.selected";
    public static final String MAP_UNSELECTED =
        "com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil.unselected";

    private static SportTVApplication mGlobalData;

    /**
     * Calling this again replaces both inner maps with empty ones, which discards every cached
     * image. The cast throws ClassCastException if the application is not a SportTVApplication.
     */
    public static void initGlobalData(BaseApplication globalData) {
        mGlobalData = (SportTVApplication) globalData;
        mGlobalData.getChannelImageMap().put(MAP_SELECTED, new HashMap<String, Bitmap>());
        mGlobalData.getChannelImageMap().put(MAP_UNSELECTED, new HashMap<String, Bitmap>());
    }

    /**
     * Overwrites any earlier image for the same id, and the id is matched exactly as a HashMap
     * key, case included.
     */
    public static void putSelectedChannelImage(String ChannelId, Bitmap bitmap) {
        mGlobalData.getChannelImageMap().get(MAP_SELECTED).put(
            ChannelId, bitmap);
    }

    public static void putUnselectedChannelImage(String ChannelId, Bitmap bitmap) {
        mGlobalData.getChannelImageMap().get(MAP_UNSELECTED).put(
            ChannelId, bitmap);
    }

    /**
     * Returns null when nothing was stored for the id in the selected map.
     */
    public static Bitmap getSelectedChannelImage(String ChannelId) {
        return mGlobalData.getChannelImageMap().get(MAP_SELECTED)
            .get(ChannelId);
    }

    /**
     * Ids are compared ignoring case, and only the six listed ids have a drawable; for example
     * "27" decodes tab_sporttv4_sel. Any other id returns null, and a null id throws
     * NullPointerException.
     */
    public static Bitmap getLocalSelectedChannelImage(String channelId, Context context) {
        Bitmap bitmap;
        if (channelId.equalsIgnoreCase("1")) {
            bitmap =
                BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_sporttv1_sel);
            return fitChannelImage(bitmap, context);
        }
        else if (channelId.equalsIgnoreCase("2")) {
            bitmap =
                BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_sporttv2_sel);
            return fitChannelImage(bitmap, context);
        }
        else if (channelId.equalsIgnoreCase("3")) {
            bitmap =
                BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_sporttv3_sel);
            return fitChannelImage(bitmap, context);
        }
        else if (channelId.equalsIgnoreCase("27")) {
            bitmap =
                BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_sporttv4_sel);
            return fitChannelImage(bitmap, context);
        }
        else if (channelId.equalsIgnoreCase("28")) {
            bitmap =
                BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_sporttv5_sel);
            return fitChannelImage(bitmap, context);
        }
        else if (channelId.equalsIgnoreCase("6")) {
            bitmap =
                BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_allsporttv_sel);
            return fitChannelImage(bitmap, context);
        }
        else {
            return null;
        }
    }

    public static Bitmap getUnselectedChannelImage(String ChannelId) {
        return mGlobalData.getChannelImageMap().get(MAP_UNSELECTED)
            .get(ChannelId);
    }


    /**
     * On a phone the factor is 0.67 below density 2 and 0.8 otherwise; on any other device type it
     * is 0.5 below density 2 and 0.8 otherwise. For example, a 300 by 150 bitmap on a tablet with
     * density 1 becomes 150 by 75.
     */
    public static Bitmap fitChannelImage(Bitmap bitmap, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        Matrix matrix = new Matrix();
        if (DeviceTypeUtil.isPhone(context)) {

            if (density < 2) {
                matrix.postScale(0.67f, 0.67f);
            }
            else {
                matrix.postScale(0.8f, 0.8f);
            }
        }
        else {
            if (density < 2) {
                matrix.postScale(0.5f, 0.5f);
            }
            else {
                matrix.postScale(0.8f, 0.8f);
            }
        }

        // The final true turns on filtering, so the downscaled image is smoothed rather than
        // nearest-pixel sampled.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}
