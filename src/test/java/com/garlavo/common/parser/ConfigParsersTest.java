/*
 * Serves linked config pages from a local HttpServer and checks AdvanceConfigParser and
 * CommonConfigParser. Each main page holds an olist that sends a matching device id to a device
 * page. Each test compares an id that matches with one that does not. The asserts fix how sections
 * flatten into the params map: renamed keys, merged groups, blank text as null and element-only
 * children dropped.
 */
package com.garlavo.common.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlavo.android.sporttv.bean.AppConfig;
import com.garlavo.android.sporttv.dao.parser.AdvanceConfigParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigParsersTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        // Pages embed base in their links, so they are built once the port is known.
        final HashMap<String, String> pages = new HashMap<String, String>();
        // In this layout the device id is the text of a did element whose url attribute names the
        // target page.
        pages.put("/config.xml", "<config><olist><did url=\"" + base + "/dev.xml\">DEV1</did></olist><name>main</name>"
                + "<app><enable>false</enable></app></config>");
        pages.put("/dev.xml", "<config><name>dev</name><empty> </empty><app><enable>true</enable><invalidLink>l</invalidLink></app>"
                + "<qos><server>" + base + "/qos</server><periodTime>30</periodTime></qos><pollInterval><schedule>60</schedule></pollInterval>"
                + "<cameras><camera><id>1</id><name>Main</name></camera><camera><id>2</id><name>Goal</name></camera></cameras>"
                + "<externalURL><faq>" + base + "/faq.html</faq></externalURL><geo><x>y</x></geo></config>");
        // Here olist itself carries the url and lists device ids as did children.
        pages.put("/lib.xml", "<lib><olist url=\"" + base + "/libdev.xml\"><did>DEV1</did></olist><locServer>main</locServer></lib>");
        pages.put("/libdev.xml", "<lib><locServer>" + base + "</locServer><locMVPDList>" + base + "/mvpds.xml</locMVPDList>"
                + "<group><a>b</a></group><blank/></lib>");
        for (final String path : pages.keySet()) {
            // Each context captures its own final path and looks its page up on every request.
            server.createContext(path, exchange -> {
                byte[] body = pages.get(path).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            });
        }
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void appConfigFollowsOlistForItsDeviceAndFillsSections() throws Exception {
        // DEV1 matches the olist entry, so values come from dev.xml.
        AppConfig config = AdvanceConfigParser.parse(base + "/config.xml", "DEV1", new AppConfig());
        HashMap<String, String> params = config.getParams();
        assertEquals("dev", params.get("name"));
        // Whitespace-only text keeps the key but with a null value.
        assertTrue(params.containsKey("empty"));
        assertNull(params.get("empty"));
        // app/enable is stored as isValid and invalidLink keeps its name, but app itself gets no
        // entry.
        assertFalse(params.containsKey("app"));
        assertEquals("true", params.get("isValid"));
        assertEquals("l", params.get("invalidLink"));
        assertEquals(base + "/qos", params.get("qosServer"));
        assertEquals("30", params.get("qosPeriodTime"));
        // No qos productID element exists, so no key is created.
        assertFalse(params.containsKey("qosProductID"));
        // The poll interval of 60 in the page is stored as 60000.
        assertEquals("60000", params.get("schedulePollInterval"));
        assertEquals(base + "/faq.html", params.get("faqURL"));
        assertEquals("y", params.get("x")); // special group "geo" merged
        List<AppConfig.AppConfig_Camera> cameras = config.getCameras();
        assertEquals(2, cameras.size());
        assertEquals("2", cameras.get(1).getId());
        assertEquals("Goal", cameras.get(1).getName());

        // DEV2 matches nothing, so the main page's own values apply and no cameras list is built.
        AppConfig other = AdvanceConfigParser.parse(base + "/config.xml", "DEV2", new AppConfig());
        assertEquals("main", other.getParams().get("name"));
        assertEquals("false", other.getParams().get("isValid"));
        assertNull(other.getCameras());
    }

    @Test
    public void commonConfigFollowsOlistForItsDeviceAndKeepsTextOnlyChildren() throws Exception {
        HashMap<String, String> params = CommonConfigParser.parse(base + "/lib.xml", "DEV1").getParams();
        assertEquals(base, params.get("locServer"));
        assertEquals(base + "/mvpds.xml", params.get("locMVPDList"));
        // group has element children instead of text and is left out.
        assertFalse(params.containsKey("group"));
        assertTrue(params.containsKey("blank"));
        assertNull(params.get("blank"));

        params = CommonConfigParser.parse(base + "/lib.xml", "DEV2").getParams();
        assertEquals("main", params.get("locServer"));
        // The olist element itself is not copied into the params.
        assertFalse(params.containsKey("olist"));
    }
}
