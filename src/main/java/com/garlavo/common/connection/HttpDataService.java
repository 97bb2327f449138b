/*
 * Performs blocking HTTP GET or form POST requests and returns the reply body as a string.
 * Process-wide settings live in static fields: default headers, a CookieManager whose store
 * supplies and receives cookies on each request, default cache and request modes, and an optional
 * DiscCache. Each getRemoteData overload builds an HttpDataTask and ends in
 * getRemoteData(HttpDataTask). That method resolves the modes, calls request() and, for cached
 * GETs, stores the reply or falls back to the last stored reply when the connection fails. The
 * setters may be called from any thread; the volatile fields let a running request see either the
 * old or the new value whole.
 */
package com.garlavo.common.connection;

import android.content.Context;

import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Fetches text over HttpURLConnection. Every request sends the default headers and the cookies kept
 * for its host, and stores the cookies the reply sets. HTTP 404 or an empty body throws
 * NotFoundException; any other failure throws ConnectionException.
 */
public class HttpDataService {

    private static final String CHARSET = "UTF-8";

    private static final CookieManager sCookieManager = new CookieManager();
    /**
     * Replaced as a whole by setHttpHeaders and never changed in place, so request() can iterate
     * it without locking.
     */
    private static volatile Map<String, String> sHttpHeaders = Collections.emptyMap();
    private static volatile HttpDataTask.CacheMode sDefaultCacheMode = HttpDataTask.CacheMode.NO_CACHE;
    private static volatile HttpDataTask.RequestMode sDefaultRequestMode = HttpDataTask.RequestMode.AUTO;
    private static volatile DiscCache sDiscCache;

    public static void setDefaultCacheMode(HttpDataTask.CacheMode mode) {
        sDefaultCacheMode = mode;
    }

    public static void setDefaultRequestMode(HttpDataTask.RequestMode mode) {
        sDefaultRequestMode = mode;
    }

    /** Headers sent with every request, e.g. the User-Agent. */
    public static void setHttpHeaders(Map<String, String> headers) {
        // Copied, so later changes to the caller's map do not reach requests.
        sHttpHeaders = new HashMap<String, String>(headers);
    }

    /** A cache in the app's cache directory; it keeps replies across runs. */
    public static DiscCache newDiscCache(Context context) {
        return new DiscCache(new File(context.getCacheDir(), "http"));
    }

    public static void setDiscCache(DiscCache cache) {
        sDiscCache = cache;
    }

    public static List<HttpCookie> getCookies(String url) {
        return sCookieManager.getCookieStore().get(URI.create(url));
    }

    /** Keeps the cookie for the host of url; a cookie without a path counts for the whole host. */
    public static void addCookie(String url, HttpCookie cookie) {
        // "/" makes the cookie match every path of the host.
        if (cookie.getPath() == null) {
            cookie.setPath("/");
        }
        sCookieManager.getCookieStore().add(URI.create(url), cookie);
    }

    /**
     * @param all true removes every cookie; false only the session cookies (those with no expiry).
     */
    public static void clearCookies(boolean all) {
        CookieStore store = sCookieManager.getCookieStore();
        if (all) {
            store.removeAll();
            return;
        }
        for (HttpCookie cookie : store.getCookies()) {
            // getMaxAge() is -1 for a cookie that came with neither Max-Age nor Expires, which
            // lasts only for the session.
            if (cookie.getMaxAge() == -1) {
                store.remove(null, cookie);
            }
        }
    }

    public static String getRemoteData(String url) throws ConnectionException, NotFoundException {
        return getRemoteData(new HttpDataTask(url));
    }

    /** Non-empty params are sent as a form-encoded POST. */
    public static String getRemoteData(String url, List<NameValuePair> postParams) throws ConnectionException, NotFoundException {
        return getRemoteData(new HttpDataTask(url, postParams, null, null));
    }

    /** post true sends a POST even without params. */
    public static String getRemoteData(String url, boolean post) throws ConnectionException, NotFoundException {
        // Passing false gives a null request mode, so the default from setDefaultRequestMode
        // applies.
        return getRemoteData(new HttpDataTask(url, null, null, post ? HttpDataTask.RequestMode.POST : null));
    }

    @Deprecated
    public static String getRemoteData(String url, List<NameValuePair> postParams, boolean needCache) throws ConnectionException, NotFoundException {
        // needCache true maps to READ_CACHE_IF_NEEDED, and false to NO_CACHE.
        return getRemoteData(url, postParams, needCache ? HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED : HttpDataTask.CacheMode.NO_CACHE);
    }

    public static String getRemoteData(String url, List<NameValuePair> postParams, HttpDataTask.CacheMode mode) throws ConnectionException, NotFoundException {
        return getRemoteData(new HttpDataTask(url, postParams, mode, null));
    }

    public static String getRemoteData(HttpDataTask task) throws ConnectionException, NotFoundException {
        // Values set on the task win; null fields fall back to the static defaults.
        HttpDataTask.RequestMode requestMode = task.requestMode != null ? task.requestMode : sDefaultRequestMode;
        HttpDataTask.CacheMode cacheMode = task.cacheMode != null ? task.cacheMode : sDefaultCacheMode;
        // A request is a POST when the mode says so or when there are params; for example, mode
        // AUTO with two params posts them, while AUTO with an empty list sends a GET.
        boolean post = requestMode == HttpDataTask.RequestMode.POST || task.postParams != null && !task.postParams.isEmpty();
        // The disc cache is used only for GETs in READ_CACHE_IF_NEEDED mode, and only when one is
        // set; POST replies are never cached.
        DiscCache cache = !post && cacheMode == HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED ? sDiscCache : null;

        String data;
        try {
            data = request(task.url, post ? task.postParams : null, post);
        } catch (ConnectionException e) {
            // Only a ConnectionException falls back to the cache; a NotFoundException (404 or
            // empty body) propagates even when a reply is stored.
            String cached = cache != null ? cache.get(task.url) : null;
            if (cached == null) {
                throw e;
            }
            return cached;
        }
        if (cache != null) {
            // Each successful cached GET overwrites the stored reply for its URL, which is the
            // cache key.
            cache.put(task.url, data);
        }
        return data;
    }

    /** The reply last stored for this key (the request URL), or null. */
    public static String getCacheData(String cacheKey) {
        DiscCache cache = sDiscCache;
        return cache != null ? cache.get(cacheKey) : null;
    }

    private static String request(String url, List<NameValuePair> postParams, boolean post) throws ConnectionException, NotFoundException {
        HttpURLConnection connection = null;
        try {
            // URI.create throws IllegalArgumentException for a malformed url, and the catch below
            // turns that into a ConnectionException.
            URI uri = URI.create(url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : sHttpHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The manager returns the matching cookies as a header map, for example "Cookie"
            // mapped to a list of "name=value" strings, which are joined here with "; ".
            Map<String, List<String>> cookies = sCookieManager.get(uri, Collections.<String, List<String>>emptyMap());
            for (Map.Entry<String, List<String>> header : cookies.entrySet()) {
                if (!header.getValue().isEmpty()) {
                    connection.setRequestProperty(header.getKey(), join(header.getValue(), "; "));
                }
            }
            if (post) {
                byte[] body = encodeForm(postParams).getBytes(CHARSET);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
                // Fixed-length streaming sends Content-Length up front instead of buffering or
                // chunking the body.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            int code = connection.getResponseCode();
            // Cookies are stored before the status is checked, so those set by a 404 or error
            // reply are kept too.
            sCookieManager.put(uri, connection.getHeaderFields());
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new NotFoundException("Not found: " + url);
            }
            // Any code outside 200 to 299 other than 404, for example 500, is a
            // ConnectionException, so getRemoteData may still answer from the cache.
            if (code < 200 || code >= 300) {
                throw new ConnectionException("HTTP " + code + ": " + url);
            }
            // The body is decoded with the charset the Content-Type names, or UTF-8 when it names
            // none.
            String data = new String(readAll(connection.getInputStream()), charsetOf(connection.getContentType()));
            if (data.length() == 0) {
                throw new NotFoundException("No data: " + url);
            }
            return data;
        } catch (IOException | IllegalArgumentException e) {
            throw new ConnectionException(url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encodeForm(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (NameValuePair param : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder writes a space as "+" and other reserved characters as %XX of their
                // UTF-8 bytes; for example, "a b&c" becomes "a+b%26c".
                sb.append(URLEncoder.encode(param.getName(), CHARSET)).append('=').append(URLEncoder.encode(param.getValue(), CHARSET));
            }
        }
        return sb.toString();
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                // A case-insensitive match of the first 8 characters, so "Charset=UTF-8" counts
                // too.
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        // Quotes are stripped, so charset="ISO-8859-1" gives ISO-8859-1; an
                        // unknown or illegal name throws an IllegalArgumentException subclass and
                        // falls through to UTF-8.
                        return Charset.forName(part.substring(8).replace("\"", ""));
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName(CHARSET);
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream; a short read just appends fewer
            // bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally so the stream is released even when reading fails.
            in.close();
        }
    }

    /** Replies kept as files in one directory, one file per key. */
    public static class DiscCache {
        private final File mDirectory;

        public DiscCache(File directory) {
            mDirectory = directory;
        }

        /**
         * Synchronized with put on the same instance, so a read never sees a file this cache is
         * still writing.
         */
        public synchronized String get(String key) {
            File file = fileOf(key);
            // A missing key reads as null, the same as an unreadable file.
            if (!file.isFile()) {
                return null;
            }
            try {
                return new String(readAll(new FileInputStream(file)), CHARSET);
            } catch (IOException e) {
                return null;
            }
        }

        public synchronized void put(String key, String data) {
            // Creates the directory on first use; if creating it fails, the failure shows up as
            // the IOException below.
            mDirectory.mkdirs();
            try {
                OutputStream out = new FileOutputStream(fileOf(key));
                try {
                    out.write(data.getBytes(CHARSET));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A failed write deletes the partial file, so get() later returns null instead of
                // a truncated reply.
                fileOf(key).delete();
            }
        }

        private File fileOf(String key) {
            try {
                // The MD5 hex digest turns any URL into a fixed 32-character file name with no
                // path separators; for example, a byte of -1 becomes "ff" through the & 0xff mask.
                byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(CHARSET));
                StringBuilder name = new StringBuilder();
                for (byte b : digest) {
                    name.append(String.format("%02x", b & 0xff));
                }
                return new File(mDirectory, name.toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
