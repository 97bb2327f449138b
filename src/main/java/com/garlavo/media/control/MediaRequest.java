package com.garlavo.media.control;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What to play: the stream URL, the kind of source as the caller states it, and the headers to
 * send with it. It travels in Intents, so it is Serializable.
 */
public class MediaRequest implements Serializable {

    private static final long serialVersionUID = -3418409613250236742L;

    private String dataSource;

    /**
     * The kind of source as the caller states it (the app uses 1, and 2 for a live channel). The
     * system player opens every kind the same way.
     */
    private int dataSourceType;

    private HashMap<String, String> requestHeaders;

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public int getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(int dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = null != requestHeaders ? new HashMap<String, String>(requestHeaders) : null;
    }

    /**
     * The stream URL; tracking sends it as the publish point.
     */
    @Override
    public String toString() {
        return dataSource;
    }
}
