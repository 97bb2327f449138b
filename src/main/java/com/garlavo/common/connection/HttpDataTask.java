package com.garlavo.common.connection;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * One request for HttpDataService: the URL, optional POST params, and how the cache and the
 * request method are chosen. A null mode means the service's default.
 */
public class HttpDataTask {

    /** How the disc cache takes part in a GET request. POST replies are never cached. */
    public enum CacheMode {
        /** Network only; nothing is read from or written to the cache. */
        NO_CACHE,
        /** Network first, the reply is stored; when the network fails, the stored reply is used. */
        READ_CACHE_IF_NEEDED
    }

    public enum RequestMode {
        /** POST when there are params, GET otherwise. */
        AUTO,
        POST
    }

    public String url;
    public List<NameValuePair> postParams;
    public CacheMode cacheMode;
    public RequestMode requestMode;

    public HttpDataTask(String url) {
        this.url = url;
    }

    public HttpDataTask(String url, List<NameValuePair> postParams, CacheMode cacheMode, RequestMode requestMode) {
        this.url = url;
        this.postParams = postParams;
        this.cacheMode = cacheMode;
        this.requestMode = requestMode;
    }
}
