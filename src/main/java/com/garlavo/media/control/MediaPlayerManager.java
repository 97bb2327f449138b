package com.garlavo.media.control;

import android.content.Context;

/**
 * Makes the players. Both kinds run on the platform's MediaPlayer; the video one draws on the
 * surface given with {@link MediaControl#setDisplay}.
 */
public final class MediaPlayerManager {

    private MediaPlayerManager() {
    }

    public static MediaControl newAudioInstance(Context context) {
        return new SystemMediaPlayer(context);
    }

    public static MediaControl newVideoInstance(Context context) {
        return new SystemMediaPlayer(context);
    }
}
