/*
 * Programme guide entry whose start comes from the timestamp string sl and whose length d is in
 * minutes. Start and end dates are recomputed on every call. sl is parsed in the ScheduleUtil time
 * zone, and the end is the start plus d minutes. isLive and getDurationDesc both use these dates.
 * A trailing "(DIRETO)" marker on the event text e turns on isShowEye, and getRenewE strips it
 * off.
 */
package com.garlavo.android.sporttv.bean.epg;

import android.text.TextUtils;

import com.garlavo.android.sporttv.util.ScheduleUtil;
import com.garlavo.common.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Program {

    public static final String SHOWEYESUBFIX = "(DIRETO)";

    private String su;
    private String t;
    private int d;
    private String e;
    private String ed;
    private boolean mc;
    private String sl;

    public boolean isLive(Date curDate) {
        // Both bounds are strict, so at exactly the start or the end time the program is not live.
        return getStartDate().before(curDate) && getEndDate().after(curDate);
    }

    public String getDurationDesc() {

        String timezone = ScheduleUtil.getTimeZone().getID();

        StringBuffer sb = new StringBuffer();

        sb.append(DateUtil.format(getStartDate(), "HH:mm", timezone, Locale.US) + " - ");

        String endStr = DateUtil.format(getEndDate(), "HH:mm", timezone, Locale.US);
        // A program ending at midnight is shown as ending at 24:00.
        if ("00:00".equalsIgnoreCase(endStr) && getEndDate().after(getStartDate())) {
            sb.append(endStr.replaceAll("00:00", "24:00"));
        } else {
            sb.append(endStr);
        }

        return sb.toString();
    }

    public Date getStartDate() {
        return DateUtil.parse(sl, "yyyy-MM-dd'T'HH:mm:ss.SSS",
                ScheduleUtil.getTimeZone().getID(), Locale.US);
    }

    public Date getEndDate() {

        Calendar calendar = Calendar
                .getInstance(ScheduleUtil.getTimeZone());
        calendar.setTime(getStartDate());
        // Adding the minutes in a Calendar of the same time zone lets the end roll over into the
        // next day.
        calendar.add(Calendar.MINUTE, d);
        return calendar.getTime();
    }

    public String getsl() {
        return sl;
    }

    public void setsL(String sl) {
        this.sl = sl;
    }

    public int getD() {
        return d;
    }

    public void setD(int d) {
        this.d = d;
    }

    public void setE(String e) {
        this.e = e;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getSu() {
        return su;
    }

    public void setSu(String su) {
        this.su = su;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public boolean isMc() {
        return mc;
    }

    public void setMc(boolean mc) {
        this.mc = mc;
    }

    public boolean isShowEye() {
        return !TextUtils.isEmpty(e) && e.endsWith(SHOWEYESUBFIX);
    }

    public String getRenewE() {
        String _textE = "";
        if (!TextUtils.isEmpty(e)) {
            if (e.endsWith(SHOWEYESUBFIX)) {
                // indexOf finds the first occurrence of the marker, so "Final (DIRETO)" becomes
                // "Final " with its trailing space kept. A null or empty e yields "".
                _textE = e.substring(0, e.indexOf(SHOWEYESUBFIX));
            } else {
                _textE = e;
            }
        }
        return _textE;
    }

}
