/*
 * Parsed logout reply: a code string, which the manager compares against "logout", and an optional
 * MVPD logout URL annotated with the data path.
 */
package com.garlavo.android.sporttv.api.bean;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;

public class LogoutResponse implements CommonParser.IXMLObject {
    private String code;
    @AutoFill(path = "data")
    private String mvpdLogoutUrl;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMvpdLogoutUrl() {
        return mvpdLogoutUrl;
    }

    public void setMvpdLogoutUrl(String mvpdLogoutUrl) {
        this.mvpdLogoutUrl = mvpdLogoutUrl;
    }
}
