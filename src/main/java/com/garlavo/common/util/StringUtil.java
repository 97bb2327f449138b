package com.garlavo.common.util;

public class StringUtil {

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlankSpace(String text) {
        return text == null || text.trim().length() == 0;
    }
}
