/*
 * One channel's run of EPG entries, with related schedules nested inside it. The entry type serves
 * as a cell in ScheduleView. Equality looks only at the data parsed into the entries, not at the
 * channel id, the related schedules or the computed display fields.
 */
package com.garlavo.android.sporttv.bean.channels;

import com.garlavo.android.sporttv.schedule.AlertDatabase;
import com.garlavo.android.sporttv.ui.widget.ScheduleView;
import com.garlavo.android.sporttv.util.ScheduleUtil;

import java.io.Serializable;
import java.util.Arrays;

public class Schedule {

    public String channleId;
    public EPG[] epgs;
    public Schedule[] related;

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Schedule))
            return false;
        Schedule c = (Schedule) o;
        // Arrays.equals compares entries pairwise with EPG.equals, so two schedules with equal
        // entries are equal even when their channel ids or related lists differ.
        return Arrays.equals(epgs, c.epgs);
    }

    public static class EPG implements ScheduleView.Cell, Serializable {
        private static final long serialVersionUID = 1138154956994059763L;
        public String programId;
        public long startTime;
        public long endTime;
        public long duration;
        public String textT;// title
        public String textE;// event
        public String textED;// event describe

        public boolean isShowEye;

        /**
         * These computed fields are plain public values that nothing in this class fills in.
         * getLeft and getRight return them exactly as stored.
         */
        public int computedLeft;
        public int computedRight;
        public String computedSchedulTime;
        public String computedText;
        public String computedDetails;
        public AlertDatabase.Alert computedAlert;
        public String computedChannelId;
        public String computedTitle;
        public String computedDescription;
        public long startTimeGMT;

        @Override
        public int getLeft() {
            return computedLeft;
        }

        @Override
        public int getRight() {
            return computedRight;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof EPG))
                return false;
            EPG e = (EPG) o;
            // Two entries with the same times and texts are equal even when their programId,
            // startTimeGMT, isShowEye or computed fields differ.
            return startTime == e.startTime && endTime == e.endTime && duration == e.duration
                    && ScheduleUtil.isSame(textT, e.textT) && ScheduleUtil.isSame(textE, e.textE)
                    && ScheduleUtil.isSame(textED, e.textED);
        }
    }

}
