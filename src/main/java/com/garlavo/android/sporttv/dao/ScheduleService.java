/*
 * Downloads a program-guide feed, as XML or JSON, and turns it into Schedule objects, each holding
 * a channel id and an array of EPG entries with display fields already computed. Callers set feed,
 * timeZone, startTime, day and width first, because every load method calls prepare to build the
 * date formats and alert builder from them. Each load method calls setChannel before filling that
 * channel's entries, so each EPG and its alert take the current channel id. fill then derives the
 * end time, the horizontal positions, the title and text, an alert and a time label. loadSchedules
 * and loadJsonSchedule also point every returned Schedule at the whole result array through
 * related.
 */
package com.garlavo.android.sporttv.dao;

import android.text.TextUtils;

import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.bean.channels.Channels;
import com.garlavo.android.sporttv.bean.channels.Schedule;
import com.garlavo.android.sporttv.schedule.AlertDatabase;
import com.garlavo.android.sporttv.util.ScheduleUtil;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.DOMParser;
import com.garlavo.common.parser.JSONParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.ParseUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScheduleService {

    /**
     * URL handed to the DOM or JSON parser by each load method.
     */
    public String feed;

    /**
     * Epoch millis mapped to position 0 by generatePosition; entries starting earlier clamp to 0.
     */
    public long startTime;

    /**
     * Zone for local start times (sl) and for the h:mma label; prepare reads it, so set it before
     * loading.
     */
    public TimeZone timeZone;

    /**
     * Copied into the alert builder by prepare, so every alert built during one load shares it.
     */
    public int day;

    /**
     * Pixel width that ScheduleUtil.TIME_MILLIS_DAY of elapsed time maps onto in generatePosition.
     */
    public int width;

    private DateFormat mDateParser;

    private DateFormat mTimeFormat;

    private DateFormat mDateGTMParser;

    /**
     * One builder per load, reused for every entry: fill overwrites its per-entry fields before
     * each build, while channel and day carry over.
     */
    private AlertDatabase.Alert.Builder mBuilder;

    /**
     * Current channel, copied into each filled EPG and into the Schedule that convert makes.
     */
    private String mChannelId;

    public ScheduleService() {
    }

    /**
     * Parses the XML feed: each EPG element with a channelId attribute becomes one Schedule. Its
     * item descendants need a parsable sl, a parsable su and a positive d. Items that fail any of
     * these are dropped without error.
     */
    public Schedule[] loadSchedules() throws ConnectionException, NotFoundException, ParserException {
        final Document document = DOMParser.parseFromUrl(feed);

        // Runs after the download, so a connection or parser exception leaves the previous formats
        // and builder in place.
        prepare();

        final ArrayList<Schedule> schedules = new ArrayList<Schedule>();
        final NodeList epgNodes = document.getElementsByTagName("EPG");
        final int epgNodeCount = epgNodes.getLength();
        Element epgNode;
        String channleId;
        Element itemNode;
        long startTime;
        long startTimeGMT;
        long duration;
        Schedule.EPG epg;
        for (int i=0; i<epgNodeCount; i++) {
            epgNode = getElement(epgNodes, i);
            if (epgNode == null) continue;
            channleId = getAttribute(epgNode, "channelId");
            // An EPG element without a usable channelId is skipped along with all of its items.
            if (channleId == null) continue;

            // Has to come before fill, which reads mChannelId and the builder's channel for every
            // entry in this element.
            setChannel(channleId);

            final ArrayList<Schedule.EPG> epgs = new ArrayList<Schedule.EPG>();
            itemNode = null;
            // getElementsByTagName matches item elements at any depth below this EPG element, not
            // only direct children.
            final NodeList itemNodes = epgNode.getElementsByTagName("item");
            final int itemNodeCount = itemNodes.getLength();
            for (int j=0; j<itemNodeCount; j++) {
                itemNode = getElement(itemNodes, j);
                if (itemNode == null) continue;
                startTime = parseTime(getAttribute(itemNode, "sl"));
                if (startTime < 0) continue;
                startTimeGMT = parseGMTTime(getAttribute(itemNode, "su"));
                if (startTimeGMT < 0) continue;
                duration = parseDuration(getAttribute(itemNode, "d"));
                // A zero duration is dropped here, as is the -1 fallback that parseDuration scales
                // for a missing or unparsable d.
                if (duration <= 0) continue;

                epg = new Schedule.EPG();
                epg.startTime = startTime;
                epg.startTimeGMT = startTimeGMT;
                epg.duration = duration;
                epg.textT = getAttribute(itemNode, "t");
                epg.textE = getAttribute(itemNode, "e");
                epg.textED = getAttribute(itemNode, "ed");
                epg.programId = getAttribute(itemNode, "progId");

                fill(epg);

                epgs.add(epg);
            }

            // convert returns null when ScheduleUtil.toArray gives no array, and the channel is
            // then left out of the result.
            final Schedule schedule = convert(epgs);
            if (schedule != null) {
                schedules.add(schedule);
            }
        }

        // Every Schedule gets the same array as related, so any one of them can reach all the
        // channels loaded with it.
        final Schedule[] temp = ScheduleUtil.toArray(schedules, Schedule.class);
        if (temp != null) {
            for (final Schedule schedule : temp) {
                schedule.related = temp;
            }
        }

        return temp;
    }

    /**
     * Null is returned for non-element nodes and for positions where item yields null, so callers
     * only need a null check.
     */
    private static Element getElement(final NodeList nodeList, final int position) {
        final Node node = nodeList.item(position);
        return (node instanceof Element) ? (Element) node : null;
    }

    /**
     * DOM returns an empty string for an absent attribute, so absent, empty and whitespace-only
     * values all come back as null.
     */
    private static String getAttribute(final Element element, final String name) {
        String attribute = element.getAttribute(name);
        if (attribute != null) {
            if ((attribute = attribute.trim()).length() > 0) {
                return attribute;
            }
        }
        return null;
    }


    /**
     * Parses a JSON object whose keys name channels and whose values are arrays of program
     * objects. Unlike the XML path, entries are not rejected: an invalid sl, su or d just leaves
     * that field unset, and every object element becomes an EPG.
     */
    public Schedule[] loadJsonSchedule() throws ConnectionException, NotFoundException, ParserException {
        final JSONObject jsonObject = JSONParser.parseObjectFromUrl(feed);
        prepare();

        final ArrayList<Schedule> schedules = new ArrayList<Schedule>();
        // A null parse result gives null rather than an empty array, after prepare has already
        // run.
        if (null == jsonObject){
            return null;
        }
        Iterator<?> keys = jsonObject.keys();
        while( keys.hasNext() ) {
            String key = keys.next().toString();
            if (TextUtils.isEmpty(key)){
                continue;
            }
            Channels resultChannels = CustomData.getCurrentInstance().getChannels();
            // While CustomData holds no channels, every key is skipped and the result is built
            // from an empty list.
            if (null == resultChannels){
                continue;
            }
            // The feed key is translated to a channel id through the loaded Channels, and that
            // result becomes mChannelId.
            setChannel(resultChannels.getChannelId(key));

            final ArrayList<Schedule.EPG> epgs = new ArrayList<Schedule.EPG>();
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                Object object = null;
                JSONObject itemObject = null;
                for (int i=0; i<jsonArray.length(); i++){
                    object = jsonArray.get(i);
                    Schedule.EPG epg = new Schedule.EPG();
                    // Array elements that are not JSON objects are skipped without making an EPG.
                    if (null != object && object instanceof JSONObject){
                        //执行解析
                        itemObject = (JSONObject) object;
                        Iterator<?> itemKeys = itemObject.keys();
                        while (itemKeys.hasNext()){
                            String itemKey = itemKeys.next().toString();
                            if (TextUtils.isEmpty(itemKey)){
                                continue;
                            }
                            // Non-string values are turned into text, so a numeric d of 90 becomes
                            // "90" and reaches parseDuration as a string.
                            object = itemObject.get(itemKey);
                            String value = null;
                            if (object instanceof String){
                                value = (String) object;
                            } else {
                                value = object.toString();
                            }
                            if (TextUtils.isEmpty(value)){
                                continue;
                            }
                            long startTime;
                            long startTimeGMT;
                            long duration;
                            if (itemKey.equals("sl")){
                                startTime = parseTime(value);
                                if (startTime >= 0) {
                                    epg.startTime = startTime;
                                }
                            }else if (itemKey.equals("su")){
                                startTimeGMT = parseGMTTime(value);
                                if (startTimeGMT >= 0) {
                                    epg.startTimeGMT = startTimeGMT;
                                }
                            } else if (itemKey.equals("d")){
                                duration = parseDuration(value);
                                if (duration > 0) {
                                    epg.duration = duration;
                                }
                            } else if (itemKey.equals("t")){
                                epg.textT = value;
                            } else if (itemKey.equals("e")){
                                if (TextUtils.isEmpty(value)){
                                    epg.isShowEye = false;
                                    epg.textE = "";
                                } else {
                                    // A trailing "(DIRETO)" marker sets isShowEye and is cut off
                                    // at its first occurrence, so "Jogo (DIRETO)" gives textE
                                    // "Jogo " with the trailing space kept.
                                    if (value.endsWith("(DIRETO)")){
                                        epg.isShowEye = true;
                                        epg.textE = value.substring(0, value.indexOf("(DIRETO)"));
                                    } else {
                                        epg.isShowEye = false;
                                        epg.textE = value;
                                    }
                                }
                            } else if (itemKey.equals("ed")){
                                epg.textED = value;
                            } else if (itemKey.equals("progId")){
                                epg.programId = value;
                            }
                        }
                        fill(epg);
                        epgs.add(epg);
                    }
                }
                final Schedule schedule = convert(epgs);
                if (schedule != null) {
                    schedules.add(schedule);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final Schedule[] temp = ScheduleUtil.toArray(schedules, Schedule.class);
        if (temp != null) {
            for (final Schedule schedule : temp) {
                schedule.related = temp;
            }
        }

        return temp;
    }


    /**
     * Loads one channel from a "programs" array. Only sl and d are required, and su is never read,
     * so startTimeGMT is not set by this path. No related array is assigned here.
     */
    public Schedule loadSchedule(final String channelId) throws ConnectionException, NotFoundException, ParserException {
        final JSONObject jsonObject = JSONParser.parseObjectFromUrl(feed);


        prepare();
        // The channel is set before the null check, so the service keeps this channel id even when
        // null is returned.
        setChannel(channelId);
        if (null == jsonObject){
            return null;
        }

        JSONArray jsonArray;
        JSONObject programObject;
        long startTime;
        long duration;
        final ArrayList<Schedule.EPG> epgs = new ArrayList<Schedule.EPG>();
        try {
            jsonArray = jsonObject.getJSONArray("programs");
            final int count = jsonArray.length();
            for (int i=0; i<count; i++) {
                // getJSONObject throws on a non-object element; the catch below then ends the
                // loop, and the entries gathered so far are still converted.
                programObject = jsonArray.getJSONObject(i);
                startTime = parseTime(programObject.optString("sl", null));
                if (startTime < 0) continue;
                // optLong falls back to -1 when d is absent or not numeric, so such programs fail
                // the check below.
                duration = parseDuration(programObject.optLong("d", -1));
                if (duration <= 0) continue;

                final Schedule.EPG epg = new Schedule.EPG();
                epg.startTime = startTime;
                epg.duration = duration;
                epg.textT = programObject.optString("t", null);
                epg.textE = programObject.optString("e", null);
                epg.textED = programObject.optString("ed", null);
                // A program without a start or duration is skipped; a missing t, e, ed or progId
                // is left null, as the XML items leave it.
                if (programObject.has("progId")) {
                    epg.programId = programObject.getString("progId");
                }

                fill(epg);

                epgs.add(epg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result is null when ScheduleUtil.toArray returns no array.
        return convert(epgs);
    }

    /**
     * Rebuilds all three formats on every load, so a changed timeZone takes effect on the next
     * call. sl and the labels use timeZone, while su always uses GMT with the same pattern.
     */
    private void prepare() {
        mBuilder = new AlertDatabase.Alert.Builder().setDay(day);
        mDateParser = generateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        mTimeFormat = generateFormat("h:mma");
        mDateGTMParser = generateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone("GMT"));
    }

    /**
     * Returns -1 as a sentinel for null or unparsable text, and callers test for a negative value.
     */
    private long parseTime(final String str) {
        long value = -1;
        if (str == null) {
            return value;
        }
        try {
            value = mDateParser.parse(str).getTime();
        } catch (ParseException e) {
            value = -1;
        }
        return value;
    }

    /**
     * Same sentinel contract as parseTime, but the text is read as GMT regardless of timeZone.
     */
    private long parseGMTTime(final String str) {
        long value = -1;
        if (str == null) {
            return value;
        }
        try {
            value = mDateGTMParser.parse(str).getTime();
        } catch (ParseException e) {
            value = -1;
        }
        return value;
    }

    private long parseDuration(final String str) {
        return parseDuration(ParseUtil.parseLong(str, -1));
    }

    /**
     * Converts a minute count to millis, so 90 becomes 90 * TIME_MILLIS_MINUTE; negative input
     * stays negative.
     */
    private long parseDuration(final long value) {
        return value * ScheduleUtil.TIME_MILLIS_MINUTE;
    }

    /**
     * Keeps the builder's channel and mChannelId in step for the entries filled next.
     */
    private void setChannel(final String channelId) {
        mBuilder.setChannel(channelId);
        mChannelId = channelId;
    }

    /**
     * Computes the display fields from the raw ones. If t is null or equals e ignoring case, e
     * alone is the title. Otherwise t="Futebol" and e="Benfica x Porto" give the title "Futebol: "
     * and the text "Futebol: Benfica x Porto". With e null, t alone is the title.
     */
    private void fill(final Schedule.EPG epg) {
        epg.endTime = epg.startTime + epg.duration;
        epg.computedLeft = generatePosition(epg.startTime);
        epg.computedRight = generatePosition(epg.endTime);

        epg.computedChannelId = mChannelId;
        final boolean noDescription = (epg.textT == null) || (epg.textT.equalsIgnoreCase(epg.textE));
        if (noDescription) {
            epg.computedTitle = epg.textE;
            epg.computedDescription = null;
            epg.computedText = epg.computedTitle;
        } else {
            epg.computedDescription = epg.textE;
            if (epg.computedDescription != null) {
                epg.computedTitle = epg.textT + ": ";
                epg.computedText = epg.computedTitle + epg.computedDescription;
            } else {
                epg.computedTitle = epg.textT;
                epg.computedText = epg.computedTitle;
            }
        }

        // These setters replace the previous entry's values before build, so each alert reflects
        // only this EPG.
        mBuilder.setStartTime(epg.startTime);
        mBuilder.setEndTime(epg.endTime);
        mBuilder.setTitle(epg.textT);
        mBuilder.setDescription(epg.computedText);
        mBuilder.setAlertMessage(epg.computedText);
        epg.computedAlert = mBuilder.build();

        // Must be set before the details string below appends it, e.g. "Futebol : <ed> : 8pm -
        // 9:30pm".
        epg.computedSchedulTime = generatTime(epg.startTime, epg.endTime);
        final StringBuilder builder = new StringBuilder();
        if (!noDescription) {
            builder.append(epg.textT);
            builder.append(" : ");
        }
        builder.append(epg.textED);
        builder.append(" : ");
        builder.append(epg.computedSchedulTime);
        epg.computedDetails = builder.toString();
    }

    private Schedule convert(final ArrayList<Schedule.EPG> epgs) {
        final Schedule.EPG[] dates = ScheduleUtil.toArray(epgs, Schedule.EPG.class);
        if (dates != null) {
            final Schedule schedule = new Schedule();
            schedule.channleId = mChannelId;
            schedule.epgs = dates;
            return schedule;
        }
        return null;
    }

    /**
     * Reads the timeZone field at call time, which is why prepare must run after it is set.
     */
    private DateFormat generateFormat(final String pattern) {
        return generateFormat(pattern, timeZone);
    }

    private DateFormat generateFormat(final String pattern, final TimeZone timeZone) {
        // Locale.US keeps the AM/PM markers in English whatever the device locale is.
        final DateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return  format;
    }

    private int generatePosition(final long time) {
        return generatePosition(time, startTime, width);
    }

    /**
     * Scales the offset from dayStartTime by width over a day and truncates it. An entry half of
     * TIME_MILLIS_DAY after the start with width 1000 lands at 500. Negative offsets become 0, and
     * times beyond a day can exceed width.
     */
    private int generatePosition(final long time, final long dayStartTime, final int width) {
        final long spaceMillis = time - dayStartTime;
        int spaceDay = (int) ((double)spaceMillis / ScheduleUtil.TIME_MILLIS_DAY * width);
        if (spaceDay <= 0) {
            spaceDay = 0;
        }
        return spaceDay;
    }

    /**
     * Formats a range such as 20:00 to 21:30 as "8:00PM - 9:30PM". Stripping ":00" turns that into
     * "8PM - 9:30PM", and lowercasing gives "8pm - 9:30pm".
     */
    private String generatTime(final long dateStart, final long dateEnd) {
        final String start = mTimeFormat.format(new Date(dateStart));
        final String end = mTimeFormat.format(new Date(dateEnd));
        String time = start + " - " + end;
        time = time.replace(":00", "");
        return time.toLowerCase(Locale.US);
    }

}
