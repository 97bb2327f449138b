package com.garlavo.android.sporttv.api.bean;

/**
 * Publish point request: type ("channel" or "video"), content id, token, network type nt ("1"
 * WiFi, "2" other) and, for a replay, start st (epoch ms) and duration dur (ms).
 */
public class PPRequest {

    private String type;
    private String id;
    private String token;
    private String nt;
    private String st;
    private String dur;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public String getNt() {
        return nt;
    }

    public void setNt(String nt) {
        this.nt = nt;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getDur() {
        return dur;
    }

    public void setDur(String dur) {
        this.dur = dur;
    }
}
