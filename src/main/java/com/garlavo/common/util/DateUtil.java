package com.garlavo.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Formatting and parsing with a pattern, a time zone id (null: the default zone) and a locale. */
public class DateUtil {

    public static DateFormat createDateFormater(String pattern, String timeZoneId, Locale locale) {
        SimpleDateFormat format = locale != null ? new SimpleDateFormat(pattern, locale) : new SimpleDateFormat(pattern);
        if (timeZoneId != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return format;
    }

    /** Null for a null date. */
    public static String format(Date date, String pattern, String timeZoneId, Locale locale) {
        return date == null ? null : createDateFormater(pattern, timeZoneId, locale).format(date);
    }

    /** Null when the text is null or does not match the pattern. */
    public static Date parse(String text, String pattern, String timeZoneId, Locale locale) {
        if (text == null) {
            return null;
        }
        try {
            return createDateFormater(pattern, timeZoneId, locale).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** In the default zone and locale. */
    public static Date parse(String text, String pattern) {
        return parse(text, pattern, null, null);
    }
}
