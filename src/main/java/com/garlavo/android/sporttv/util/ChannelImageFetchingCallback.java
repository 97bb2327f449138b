/*
 * Receives a fetched channel bitmap and scales it for the device through
 * ChannelImagesFetchingUtil.fitChannelImage. It stores the result in the shared selected or
 * unselected channel image map, keyed by the channel id, and then shows the stored copy on the
 * task's view. The started, failed and cancelled callbacks do nothing. The constructor only
 * forwards to init, so an instance can later be pointed at another channel.
 */
package com.garlavo.android.sporttv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.common.connection.image.ImageFetchingCallback;
import com.garlavo.common.connection.image.ImageTask;

public class ChannelImageFetchingCallback implements ImageFetchingCallback {

    private Channel mChannel;

    private boolean mIsSelectedImage;

    private Context mContext;

    public ChannelImageFetchingCallback(Channel channel, boolean isSelectedImage,
        Context context) {
        init(channel, isSelectedImage, context);
    }

    /**
     * Replaces all three fields at once, so a reused callback keeps nothing from its previous
     * channel or state.
     */
    public void init(Channel channel, boolean isSelectedImage, Context context) {
        this.mChannel = channel;
        this.mIsSelectedImage = isSelectedImage;
        this.mContext = context;
    }

    @Override
    public void onFetchingStarted(ImageTask imageTask) {

    }

    @Override
    public void onFetchingFailed(ImageTask imageTask, int errorCode) {

    }

    @Override
    public void onFetchingCanceled(ImageTask imageTask) {

    }

    @Override
    public void onFetchingCompleted(ImageTask imageTask, Bitmap bitmap) {
        // Without a channel there is no id to key the image by, so a completed fetch is dropped
        // and the view is left unchanged.
        if (mChannel != null) {
            if (mIsSelectedImage) {
                ChannelImagesFetchingUtil.putSelectedChannelImage(mChannel.getId(),
                    ChannelImagesFetchingUtil.fitChannelImage(bitmap, mContext));

                // Reads the image back from the map rather than reusing the scaled bitmap, so the
                // view shows whatever the map now holds for this id.
                resetBitmap(imageTask,
                    ChannelImagesFetchingUtil.getSelectedChannelImage(mChannel.getId()));
            } else {
                ChannelImagesFetchingUtil.putUnselectedChannelImage(mChannel.getId(),
                    ChannelImagesFetchingUtil.fitChannelImage(bitmap, mContext));

                resetBitmap(imageTask,
                    ChannelImagesFetchingUtil.getUnselectedChannelImage(mChannel.getId()));
            }
        }
    }

    /**
     * An ImageView gets the bitmap directly and a RadioButton gets it as its button drawable; a
     * null view or any other view type is left unchanged.
     */
    private void resetBitmap(ImageTask imageTask, Bitmap bitmap) {
        if (imageTask.view != null) {
            if (imageTask.view instanceof ImageView) {
                ImageView image = (ImageView) imageTask.view;
                image.setImageBitmap(bitmap);
            }

            if (imageTask.view instanceof RadioButton) {
                RadioButton image = (RadioButton) imageTask.view;
                image.setButtonDrawable(new BitmapDrawable(bitmap));
            }
        }
    }

}
