package com.garlavo.media.control;

import android.os.Build;

/**
 * How video is decoded: the decoder kind ("system" for the platform player, "hardware" for
 * platform codecs) and the lowest SDK level from which hardware decoding is used. Values come from
 * the config keys "sdk" and "decoder"; a missing or unknown value keeps the current one. This
 * build plays every stream through the platform player.
 */
public class MediaStrategy {

    public static final String DECODER_SYSTEM = "system";
    public static final String DECODER_HARDWARE = "hardware";

    private int mMinHardwareDecoderSDK = Build.VERSION_CODES.JELLY_BEAN;
    private String mDecoder = DECODER_SYSTEM;

    /**
     * @param sdk an SDK level such as "16"
     * @return the level in force afterwards
     */
    public int parseMinHardwareDecoderSDK(String sdk) {
        try {
            mMinHardwareDecoderSDK = Integer.parseInt(sdk);
        } catch (NumberFormatException e) {
            // keeps the current level.
        }
        return mMinHardwareDecoderSDK;
    }

    /**
     * @param decoder "system" or "hardware", in any case
     * @return the decoder in force afterwards
     */
    public String parseDecoder(String decoder) {
        if (DECODER_SYSTEM.equalsIgnoreCase(decoder)) {
            mDecoder = DECODER_SYSTEM;
        } else if (DECODER_HARDWARE.equalsIgnoreCase(decoder)) {
            mDecoder = DECODER_HARDWARE;
        }
        return mDecoder;
    }
}
