package com.garlavo.android.sporttv.util;

import static org.junit.Assert.assertEquals;

import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.ui.fragment.ScheduleFragmentTablet.TitleItem;
import com.garlavo.framework.application.BaseCustomData;
import com.garlavo.framework.application.config.ConfigManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide's days: the dates of the configured range, their labels and the month title. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleUtilTest {

    private final TimeZone mDefault = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mDefault);
    }

    /** USE_LOCAL: 20:00 on the 17th in Honolulu is already the 18th in GMT; a day and its label agree. */
    @Test
    public void localZoneDaysAndLabelsAgreeAndAShortRangeHasATitle() {
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("timezone", "USE_LOCAL");
        params.put("scheduleRange", "1,2");
        ConfigManager.putServerParams(params);
        CustomData data = new CustomData(); // as the splash makes it
        data.setServerDate(new Date(1797573600000L)); // 2026-12-18T06:00Z
        BaseCustomData.setCurrentInstance(data);

        for (TitleItem item : ScheduleUtil.getEPGTitle()) {
            if (!item.isMonthTitle) {
                assertEquals(item.day % 100 + "", item.description.substring(item.description.indexOf(' ') + 1));
            }
        }
        assertEquals(20261217, ScheduleUtil.dayConversion(ScheduleUtil.getDates()[1].getTime()));
        assertEquals("DEZEMBRO 2026", ScheduleUtil.getTitleStub());
    }
}
