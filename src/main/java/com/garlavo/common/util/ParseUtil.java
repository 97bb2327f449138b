package com.garlavo.common.util;

/** Lenient parsing: null or unparsable text gives the default. */
public class ParseUtil {

    /** True only for "true" in any case; null and anything else (also "1") give false. */
    public static boolean parseBoolean(String text) {
        return Boolean.parseBoolean(text == null ? null : text.trim());
    }

    public static long parseLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
