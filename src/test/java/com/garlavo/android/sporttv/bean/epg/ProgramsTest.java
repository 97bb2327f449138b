/*
 * Fetches a channel's guide for a given Lisbon date from the stub server's EPG feed and parses it
 * into Programs through CommonParser. One test checks that a day's programmes form an unbroken
 * chain up to the next day's first start. The other checks that concat appends the second day's
 * programmes after the first's.
 */
package com.garlavo.android.sporttv.bean.epg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.framework.application.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** A channel's guide: the EPG feed's JSON through CommonParser into Programs. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    /**
     * Today in the Lisbon zone, so the day used for the feed does not depend on the JVM's default
     * zone.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Lisbon"));

    @Test
    public void theFeedFillsADayOfProgrammesOneAfterTheOther() throws Exception {
        Program[] day = guide(TODAY.minusDays(1)).getPrograms();

        // Yesterday's guide opens at midnight, in the sl format.
        assertEquals(TODAY.minusDays(1) + "T00:00:00.000", day[0].getsl());
        for (int i = 0; i < day.length; i++) {
            assertFalse(day[i].getT().isEmpty());
            assertFalse(day[i].getRenewE().isEmpty());
            assertTrue(day[i].getD() > 0);
            // each ends when the next starts; the last at midnight.
            assertEquals(i + 1 < day.length ? day[i + 1].getStartDate() : guide(TODAY).getPrograms()[0].getStartDate(),
                    day[i].getEndDate());
        }
    }

    @Test
    public void concatKeepsTheFirstDayThenTheSecond() throws Exception {
        Programs yesterday = guide(TODAY.minusDays(1));
        Programs today = guide(TODAY);

        List<Program> expected = new ArrayList<>(Arrays.asList(yesterday.getPrograms()));
        expected.addAll(Arrays.asList(today.getPrograms()));
        assertArrayEquals(expected.toArray(), Programs.concat(yesterday, today).getPrograms());
        // a feed that gave no array counts as empty.
        assertArrayEquals(today.getPrograms(), Programs.concat(new Programs(), today).getPrograms());
    }

    private static Programs guide(LocalDate date) throws Exception {
        StubServer.ensureStarted();
        // The feed URL comes from the epgFeedUrl config value with the channel and a yyyy/MM/dd
        // date filled in.
        return CommonParser.parse(ConfigManager.getValue("epgFeedUrl", null, new String[]{"channel", "sporttv1"},
                new String[]{"date", date.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))}), new Programs());
    }
}
