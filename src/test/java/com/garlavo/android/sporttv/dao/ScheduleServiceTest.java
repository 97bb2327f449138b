/*
 * Serves a fixed two-item XML guide from a local JDK HttpServer and loads it through
 * ScheduleService. The item that lacks su is dropped, while the other gives one schedule with one
 * programme whose ed text comes through.
 */
package com.garlavo.android.sporttv.dao;

import static org.junit.Assert.assertEquals;

import com.garlavo.android.sporttv.bean.channels.Schedule;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide's XML feed: each item gives a programme, and one without its start times is left out. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceTest {

    @Test
    public void anItemWithoutItsGmtStartIsSkippedAndTheRestLoads() throws Exception {
        // The second item has sl but no su, which is what gets it left out.
        final byte[] feed = ("<EPGs><EPG channelId=\"sporttv1\">"
                + "<item sl=\"2026-12-17T20:00:00.000\" su=\"2026-12-17T20:00:00.000\" d=\"90\" t=\"Futebol\" e=\"Liga\" ed=\"Jornada 15\"/>"
                + "<item sl=\"2026-12-17T21:30:00.000\" d=\"60\" t=\"Golo\" e=\"Resumo\" ed=\"Os golos\"/>"
                + "</EPG></EPGs>").getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The length sent is the exact byte count of the UTF-8 feed.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try {
            ScheduleService service = new ScheduleService();
            // The service's fields are set directly; day uses the yyyyMMdd integer form that
            // matches the items' sl dates.
            service.feed = "http://localhost:" + server.getAddress().getPort() + "/schedule.xml";
            service.timeZone = TimeZone.getTimeZone("Europe/Lisbon");
            service.day = 20261217;
            service.width = 100;
            Schedule[] schedules = service.loadSchedules();

            assertEquals(1, schedules.length);
            assertEquals(1, schedules[0].epgs.length);
            assertEquals("Jornada 15", schedules[0].epgs[0].textED);
        } finally {
            // stop(0) shuts the server at once, and the finally block runs it even after a failed
            // assertion.
            server.stop(0);
        }
    }
}
