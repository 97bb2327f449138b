/*
 * Works out the schedule's date window and turns it into Portuguese labels. The window comes from
 * the "scheduleRange" config value and is centred on the server date that CustomData supplies.
 * getDates is the shared source for getEPGTitle, getTitleStub and the no-argument getWeeks. Each
 * of those calls it afresh, so they agree only while the config and server date stay unchanged.
 * All formatting and day packing use the zone from getTimeZone, so labels and day numbers agree on
 * where a day starts. Days are packed into year*10000 + month*100 + day integers, which compare in
 * date order and expose the day of month as value % 100.
 */
package com.garlavo.android.sporttv.util;

import android.text.TextUtils;

import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.ui.fragment.ScheduleFragmentTablet.TitleItem;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.framework.application.config.ConfigManager;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleUtil
{
    /**
     * The units build on one another; the day value, 86,400,000, still fits in an int, but
     * multiplying it by a day count in int arithmetic overflows beyond about 24 days, so widen to
     * long first.
     */
    public static final int TIME_MILLIS_SECOND = 1000;

    public static final int TIME_MILLIS_MINUTE = 60 * TIME_MILLIS_SECOND;

    public static final int TIME_MILLIS_HALF_HOUR = 30 * TIME_MILLIS_MINUTE;

    public static final int TIME_MILLIS_HOUR = 60 * TIME_MILLIS_MINUTE;

    public static final int TIME_MILLIS_DAY = 24 * TIME_MILLIS_HOUR;

    /**
     * Language tag for every SimpleDateFormat and toUpperCase call below, so weekday and month
     * names and their upper-casing follow Portuguese rules.
     */
    public static final String LOCALE = "pt";

    public static final String TIME_IN_AM = "a";

    public static final String TIME_IN_PM = "p";

    private ScheduleUtil(){}



    /**
     * Returns the first number of "scheduleRange", the count of days before the server date where
     * getDates starts; with "3,4" it returns 3, which is also the index of the server date's own
     * entry. A missing or empty value gives 0, and a non-numeric one throws NumberFormatException.
     */
    public static int getStartDatePos()
    {
        String scheduleRange = ConfigManager.getValue("scheduleRange");
        if (!TextUtils.isEmpty(scheduleRange))
        {
            return Integer.valueOf(scheduleRange.split(",")[0]).intValue();
        }

        return 0;
    }

    /**
     * Array.newInstance gives the array the runtime component type cls, so the cast to T[] holds
     * for callers; a null or empty list yields null rather than an empty array.
     */
    public static <T> T[] toArray(List<T> list, Class<T> cls)
    {
        if (list != null)
        {
            int size = list.size();
            if (size != 0)
            {
                Object[] result = (Object[])Array.newInstance(cls, size);
                for (int i = 0; i < size; i++)
                {
                    result[i] = list.get(i);
                }

                return (T[])result;
            }
        }

        return null;
    }

    /***
     * get current time in millis.
     *
     * @return current time in millis.
     */
    public static long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    public static final long getInterval(String key)
    {
        // The default interval is 60 * 1000 = 60000 milliseconds.
        return getInterval(key, 60 * TIME_MILLIS_SECOND);
    }

    public static TimeZone getTimeZone()
    {
        return getTimeZone("timezone");
    }

    public static TimeZone getTimeZone(String key)
    {
        TimeZone timezone = null;
        String value = ConfigManager.getValue("timezone");
        // A missing value or the literal "USE_LOCAL" leaves timezone null and falls back to the
        // device default; any other string goes to TimeZone.getTimeZone, which returns GMT for an
        // unrecognised ID, so such an ID never reaches the default branch.
        if (value != null && !"USE_LOCAL".equals(value))
        {
             timezone = TimeZone.getTimeZone(value);
        }

        if (timezone == null)
        {
            timezone = TimeZone.getDefault();
        }
        return timezone;
    }

    public static final long getInterval(String key, long default_value)
    {
        String value = ConfigManager.getValue(key);
        return ParseUtil.parseLong(value, default_value);
    }

    /***
     * get dates interval.
     *
     * @return date's array interval.
     */
    public static Date[] getDates()
    {
        // Needs "scheduleRange" present with at least two comma-separated integers; otherwise
        // split, indexing or parsing throws.
        String scheduleRange = ConfigManager.getValue("scheduleRange");
        String [] rangeArray = scheduleRange.split(",");
        // With "3,4": three days before, the server day and four after give 3 + 4 + 1 = 8 entries.
        int length = Integer.valueOf(rangeArray[0]) + Integer.valueOf(rangeArray[1]) + 1;
        Date[] dates = new Date[length];

        TimeZone timeZone = getTimeZone();

        Calendar calendar = Calendar.getInstance(timeZone);
        // The base is the server date rather than the device clock, and its time of day is kept,
        // so every entry carries that same time.
        calendar.setTime(CustomData.getCurrentInstance().getServerDate());
        // Setting a day of month below 1 relies on Calendar's lenient default to roll back a
        // month: day 2 minus 3 gives -1, the second-to-last day of the previous month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - Integer.valueOf(rangeArray[0]));
        for (int i = 0; i < dates.length; i++)
        {
           dates[i] = calendar.getTime();
            // add carries across month and year ends, so the dates stay consecutive.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return dates;
    }

    /***
     * get week's name.
     *
     * @return week names of the schedule dates.
     */
    public static String[] getWeeks()
    {
        return getWeeks(null);
    }

    /**
     * Puts a month-title item for the first date first, then one item per date formatted "EEE d"
     * (short weekday, day) in upper case. Before any date that is the 1st of its month it inserts
     * another month-title item. Returns null when there are no dates.
     */
    public static List<TitleItem> getEPGTitle()
    {
        SimpleDateFormat sf = new SimpleDateFormat("EEE d", new Locale(LOCALE));
        sf.setTimeZone(getTimeZone());

        Date[] dates = getDates();
        if (dates == null || dates.length == 0)
        {
            return null;
        }
        List<TitleItem> list = new ArrayList<TitleItem>();
        TitleItem itemFirstMonth = new TitleItem();
        String des = sf.format(dates[0]);
        itemFirstMonth.description =   des!= null ? des.toUpperCase(new Locale(LOCALE)) : "";
        itemFirstMonth.day = dayConversion(dates[0].getTime());
        itemFirstMonth.date = dates[0];
        itemFirstMonth.isMonthTitle = true;
        list.add(itemFirstMonth);

        for (int i = 0; i < dates.length; i++)
        {
            TitleItem item = new TitleItem();
            des = sf.format(dates[i]);
            item.description = des!= null ? des.toUpperCase(new Locale(LOCALE)) : "";
            item.day = dayConversion(dates[i].getTime());
            item.date = dates[i];

            // the first day of a month starts a new month section
            if(item.day % 100 == 1)
            {
                // If the very first date is the 1st, the leading header built above would
                // duplicate the section header added next, so it is dropped.
                if (i == 0)
                {
                    list.clear();
                }
                TitleItem itemSection = new TitleItem();
                // The section text is the packed day number as a string, not a month name.
                itemSection.description = item.day + "";
                itemSection.day = item.day ;
                itemSection.date = item.date = dates[i];
                itemSection.isMonthTitle = true;
                list.add(itemSection);
            }
            list.add(item);
        }
        return list;
    }

    public static String getTitleStub()
    {
        SimpleDateFormat sf = new SimpleDateFormat("MMMM yyyy", new Locale(LOCALE));
        sf.setTimeZone(getTimeZone());
        String titleStub = "";
        Date[] dates = getDates();
        if (dates == null || dates.length == 0)
        {
            return titleStub ;
        }
        Date currentDate;
        // With more than four dates the month is taken from index 3; for a "3,4" window that entry
        // is the server day. Shorter windows use the first date.
        if(dates.length > 4 && dates[4]!=null)
        {
            currentDate = dates[3];
        }
        else
        {
            currentDate = dates[0];
        }

        if(currentDate!=null)
        {
            String temp = sf.format(currentDate);
            titleStub = (temp!= null ? temp.toUpperCase(new Locale(LOCALE)) : "");
        }

        return titleStub;
    }

    /**
     * Calendar.MONTH counts from zero, hence the increment: month index 2 with day 15 in year Y
     * packs to Y*10000 + 315.
     */
    public static int dayConversion(long time)
    {
        Calendar calendar = Calendar.getInstance(ScheduleUtil.getTimeZone());
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        month++;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return generateDay(year, month, day);
    }

    private static int generateDay(int year, int month, int day)
    {
        // Month and day are each below 100, so the three fields never overlap and numeric order
        // matches date order.
        return year * 10000 + month * 100 + day;
    }

    /**
     * Formats each date as full weekday, day and month name, in upper case. A null or empty
     * argument falls back to the window from getDates, and null is returned only if that is empty
     * too. Each date is formatted twice, once for the emptiness check and once for the result.
     */
    public static String[] getWeeks(Date[] dates)
    {
        SimpleDateFormat sf = new SimpleDateFormat("EEEE d MMMM", new Locale(LOCALE));
        String[] weeks = null;
        sf.setTimeZone(getTimeZone());
        if (dates!=null && dates.length != 0)
        {
            weeks = new String[dates.length] ;
            for(int i=0; i < dates.length; i++)
            {
                weeks[i] = TextUtils.isEmpty(sf.format(dates[i])) ? "" :  sf.format(dates[i]).toUpperCase(new Locale(LOCALE));
            }
        }
        else
        {
            Date[] newDates = getDates();
            if (newDates == null || newDates.length == 0)
            {
                return null;
            }

            weeks = new String[newDates.length] ;
            for(int i=0; i < newDates.length; i++)
            {
                weeks[i] = TextUtils.isEmpty(sf.format(newDates[i])) ? "" : sf.format(newDates[i]).toUpperCase(new Locale(LOCALE));
            }
        }

        return weeks;
    }

    public static boolean isSame(Object lhs, Object rhs)
    {
        // Null-safe equality: two nulls are equal, a null never equals a non-null, and otherwise
        // lhs.equals(rhs) decides.
        return lhs != null ? lhs.equals(rhs) : rhs == null;
    }
}
