/*
 * Checks that CommonParser fills beans from XML and JSON. The XML cases fill app beans from
 * strings and from a local stub server. They show values taken by path and key from direct
 * children only, trimmed, with booleans read regardless of case. The JSON case uses the nested
 * classes below to show type conversion, AutoFill paths, skipped fields and nulls.
 */
package com.garlavo.common.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.android.sporttv.api.bean.LogoutResponse;
import com.garlavo.android.sporttv.api.bean.SessionCheck;
import com.garlavo.android.sporttv.bean.categorys.ProgramDetail;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.channels.Channels;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.reflect.AutoFill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoFillTest {

    @Test
    public void xmlFillsTheAppBeansByPathAndKeyFromDirectChildrenOnly() throws Exception {
        SessionCheck session = CommonParser.parseFromString(
                "<r><data><currentDate>2024-05-01T10:00:00.000</currentDate><isLoggedIn>TRUE</isLoggedIn><uid>u1</uid></data></r>", new SessionCheck());
        assertEquals("2024-05-01T10:00:00.000", session.getCurrentDate());
        assertTrue(session.isLoggedIn());
        assertEquals("u1", session.getUid());

        LogoutResponse logout = CommonParser.parseFromString("<r><code>logout</code><data><mvpdLogoutUrl> http://localhost/out </mvpdLogoutUrl></data></r>",
                new LogoutResponse());
        assertEquals("logout", logout.getCode());
        // The spaces around the element text are trimmed.
        assertEquals("http://localhost/out", logout.getMvpdLogoutUrl());

        ProgramDetail detail = CommonParser.parseFromString("<r><id>7</id><description>Match</description><epg>true</epg><noAccess>1</noAccess>"
                + "<blackout><isDeny>true</isDeny><description>Blocked</description></blackout><more><name>deep</name></more></r>", new ProgramDetail());
        assertEquals("7", detail.getId());
        assertEquals("Match", detail.getDescription());
        // The root description and the one under blackout fill different fields.
        assertEquals("Blocked", detail.getBlackoutDesc());
        assertTrue(detail.isDeny());
        assertTrue(detail.isEpg());
        // A boolean field leaves its value unchanged when the element text cannot be read as a
        // boolean.
        assertFalse(detail.isNoAccess()); // "1" is no boolean: left unchanged
        assertNull(detail.getName()); // only under <more>, not a direct child
    }

    /** Channels reads its array under the channels path; Channel takes its blackout by key and path. */
    @Test
    public void xmlFillsTheStubServersChannelListAndDetail() throws Exception {
        // The feeds come from StubServer on port 8765, which the URLs below address.
        StubServer.ensureStarted();
        Channel[] channels = CommonParser.parse("http://localhost:8765/feeds/channels.xml?did=any", new Channels()).getChannel();
        assertEquals(5, channels.length);
        assertEquals("sporttv2", channels[1].getSeoName());
        assertTrue(channels[2].isEpg());
        assertTrue(channels[4].isNoAccess());
        assertFalse(channels[4].isEpg());

        Channel detail = new Channel();
        // Set before parsing and still 7 afterwards, so the parse leaves this field alone.
        detail.setIndex(7);
        CommonParser.parse("http://localhost:8765/feeds/channel.xml?id=4", detail);
        assertEquals("stv4", detail.getExtId());
        assertEquals("Handball and cycling.", detail.getDescription());
        assertTrue(detail.isDeny());
        assertEquals("This match cannot be shown in your region.", detail.getBlackoutDesc());
        assertEquals(7, detail.getIndex());
    }

    @Test
    public void blankDataIsRefused() throws Exception {
        // Null, empty and whitespace-only input are all refused rather than producing an empty
        // bean.
        for (String blank : new String[] { null, "", " \n " }) {
            try {
                CommonParser.parseFromString(blank, new SessionCheck());
                fail();
            } catch (NotFoundException expected) {
            }
        }
    }

    @Test
    public void jsonFillsProgramLikeData() throws Exception {
        // code is declared on Base, so inherited fields are filled too.
        Programs programs = CommonParser.parseFromString("{\"code\":\"ok\",\"programs\":["
                + "{\"sl\":\"2024-05-01T20:00:00.000\",\"d\":105,\"t\":\"Derby\",\"mc\":\"true\",\"e\":3,\"meta\":{\"ch\":\"sporttv1\"},"
                + "\"tags\":[\"a\",\"b\"],\"skipped\":\"x\",\"COUNT\":9},"
                + "{\"sl\":\"2024-05-01T22:00:00.000\",\"d\":\"90\",\"mc\":false,\"t\":null}]}", new Programs());
        assertEquals("ok", programs.code);
        assertEquals(2, programs.programs.length);
        Program first = programs.programs[0];
        assertEquals("2024-05-01T20:00:00.000", first.sl);
        // Values convert across types: 105 and "90" fill an int, the number 3 fills a String as
        // "3", and the string "true" fills a boolean.
        assertEquals(105, first.d);
        assertEquals("Derby", first.t);
        assertTrue(first.mc);
        assertEquals("3", first.e);
        assertEquals("sporttv1", first.channel);
        assertArrayEquals(new String[] { "a", "b" }, first.tags);
        assertEquals("keep", first.skipped);
        // COUNT is static and stays 0 despite "COUNT":9 in the data.
        assertEquals(0, Program.COUNT);
        Program second = programs.programs[1];
        assertEquals(90, second.d);
        assertFalse(second.mc);
        // A JSON null leaves the default "none" in place.
        assertEquals("none", second.t);
    }

    /**
     * Programs gets IJSONObject through Base; Program lacks it and is still filled as an array
     * element.
     */
    static class Base implements CommonParser.IJSONObject {
        String code;
    }

    static class Programs extends Base {
        Program[] programs;
    }

    static class Program {
        static int COUNT;
        String sl;
        int d;
        String t = "none";
        boolean mc;
        String e;
        /**
         * Read from "ch" inside the "meta" object instead of a top-level key.
         */
        @AutoFill(key = "ch", path = "meta")
        String channel;
        String[] tags;
        /**
         * Excluded from filling, so "keep" survives the "skipped" key in the data.
         */
        @AutoFill(ignore = true)
        String skipped = "keep";
    }
}
