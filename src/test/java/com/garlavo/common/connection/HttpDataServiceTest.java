/*
 * Runs HttpDataService against an in-process JDK HttpServer. Each handler exposes one behaviour:
 * echoing the request, setting a cookie, a 404, an empty 200, or one success followed by failures.
 * setUp binds a fresh port and clears the static cookie store. tearDown stops the server and
 * removes the disc cache, so static service state does not leak between tests.
 */
package com.garlavo.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpDataServiceTest {

    private HttpServer server;
    private String base;
    /**
     * Counts /flaky hits so only the first gets 200 and every later one 500.
     */
    private final AtomicInteger flakyCalls = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        // Echoes method, decoded form body, Cookie and User-Agent headers.
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // The whole body is read and then URL-decoded in one piece, so an encoded separator
            // inside a value comes back plain, e.g. token a&b=c.
            for (int b; (b = in.read()) != -1;) {
                body.write(b);
            }
            // getFirst yields null for an absent header, printed as "null", which tests use to see
            // that no cookie was sent.
            reply(exchange, 200, exchange.getRequestMethod() + "|" + URLDecoder.decode(body.toString("UTF-8"), "UTF-8") + "|"
                    + exchange.getRequestHeaders().getFirst("Cookie") + "|" + exchange.getRequestHeaders().getFirst("User-Agent"));
        });
        server.createContext("/login", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            reply(exchange, 200, "ok");
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "gone"));
        server.createContext("/empty", exchange -> reply(exchange, 200, ""));
        server.createContext("/flaky", exchange -> reply(exchange, flakyCalls.getAndIncrement() == 0 ? 200 : 500, "v1"));
        server.start();
        HttpDataService.clearCookies(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
        HttpDataService.setDiscCache(null);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws java.io.IOException {
        byte[] body = text.getBytes("UTF-8");
        // A length of -1 tells HttpServer the reply has no body, which is how /empty sends a
        // zero-length 200.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Test
    public void postsFormParamsWithDefaultHeaders() throws Exception {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("User-Agent", "Android Mobile");
        // These headers apply to every later request, so all three calls below carry the
        // User-Agent.
        HttpDataService.setHttpHeaders(headers);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", "1 2"));
        params.add(new BasicNameValuePair("token", "a&b=c"));
        // Params make the request a POST. The null-params overload sends a GET, and the boolean
        // overload a POST with an empty body.
        assertEquals("POST|id=1 2&token=a&b=c|null|Android Mobile", HttpDataService.getRemoteData(base + "/echo", params));
        assertEquals("GET||null|Android Mobile", HttpDataService.getRemoteData(base + "/echo", null));
        assertEquals("POST||null|Android Mobile", HttpDataService.getRemoteData(base + "/echo", true));
    }

    @Test
    public void keepsCookiesPerHostUntilCleared() throws Exception {
        HttpDataService.getRemoteData(base + "/login");
        assertEquals("sid", HttpDataService.getCookies(base + "/echo").get(0).getName());
        // The third echoed field is the Cookie header, here the session set by /login.
        assertEquals("sid=abc", HttpDataService.getRemoteData(base + "/echo").split("\\|")[2]);
        assertTrue(HttpDataService.getCookies("http://127.0.0.2:1/echo").isEmpty());

        HttpCookie cookie = new HttpCookie("web", "1");
        // Version 0 sends the cookie in the plain name=value form the contains check expects.
        cookie.setVersion(0);
        // Added under /x yet sent to /echo, as cookies are expected to be kept per host.
        HttpDataService.addCookie(base + "/x", cookie);
        String cookies = HttpDataService.getRemoteData(base + "/echo").split("\\|")[2];
        assertTrue(cookies, cookies.contains("sid=abc") && cookies.contains("web=1"));

        HttpDataService.clearCookies(true);
        assertEquals("null", HttpDataService.getRemoteData(base + "/echo").split("\\|")[2]);
    }

    @Test
    public void notFoundEmptyAndFailedRequestsThrow() throws Exception {
        // A 404 and an empty 200 must both surface as NotFoundException.
        for (String path : new String[] { "/missing", "/empty" }) {
            try {
                HttpDataService.getRemoteData(base + path);
                fail(path);
            } catch (NotFoundException expected) {
            }
        }
        // With the server stopped the connection fails, which must surface as ConnectionException.
        server.stop(0);
        try {
            HttpDataService.getRemoteData(base + "/echo");
            fail();
        } catch (ConnectionException expected) {
        }
    }

    @Test
    public void cacheModeFallsBackToTheStoredReplyWhenTheNetworkFails() throws Exception {
        HttpDataService.setDiscCache(new HttpDataService.DiscCache(Files.createTempDirectory("http").toFile()));
        String url = base + "/flaky";
        // The first call gets 200 and stores "v1"; the second gets 500 and falls back to the
        // stored copy.
        assertEquals("v1", HttpDataService.getRemoteData(url, null, HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED));
        assertEquals("v1", HttpDataService.getRemoteData(url, null, HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED));
        assertEquals("v1", HttpDataService.getCacheData(url));
        try {
            // Without the cache, the same 500 raises ConnectionException.
            HttpDataService.getRemoteData(url, null, HttpDataTask.CacheMode.NO_CACHE);
            fail();
        } catch (ConnectionException expected) {
        }
    }
}
