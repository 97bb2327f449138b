package com.garlavo.android.sporttv.api.bean;

/**
 * What the sign-in page reported through the web view bridge on success: its type and result, the
 * provider id (code) and the description (desc).
 */
public class OauthResponse {

    private String type;
    private String result;
    private String code;
    private String desc;

    public OauthResponse(String type, String result, String code, String desc) {
        this.type = type;
        this.result = result;
        this.code = code;
        this.desc = desc;
    }

    /**
     * The page passes the provider id as its code.
     */
    public String getMvpdId() {
        return code;
    }
}
