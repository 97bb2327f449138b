package com.garlavo.android.sporttv.api.bean;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;

/**
 * One TV provider of the provider list (an mvpd element of MVPDs). Its two logos live under the
 * provider image server given by setLocMVPDImages: light/&lt;id&gt;.png for a light background and
 * dark/&lt;id&gt;.png for a dark one.
 */
public class MVPD implements CommonParser.IXMLObject {

    private String id;
    private boolean hide;
    private boolean enable;
    /**
     * A custom provider signs in through the service's own page (/mvpd) instead of OAuth (/oauth).
     */
    private boolean custom;
    private boolean largeDialog;

    @AutoFill(ignore = true)
    private String locMVPDImages;

    public String getId() {
        return id;
    }

    public boolean isHide() {
        return hide;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isCustomMVPD() {
        return custom;
    }

    public boolean isLargeDialog() {
        return largeDialog;
    }

    public void setLocMVPDImages(String locMVPDImages) {
        this.locMVPDImages = locMVPDImages;
    }

    public String getLightBgLogoUrl() {
        return locMVPDImages + "/light/" + id + ".png";
    }

    public String getDarkBgLogoUrl() {
        return locMVPDImages + "/dark/" + id + ".png";
    }
}
