/*
 * Serializable bean for a program's detail record, with plain getters and setters, that is marked
 * as an XML-parsable object through CommonParser.IXMLObject.
 */
package com.garlavo.android.sporttv.bean.categorys;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;

import java.io.Serializable;

public class ProgramDetail implements Serializable, CommonParser.IXMLObject {
    /**
     * A fixed serialVersionUID means that adding fields does not by itself stop earlier serialized
     * instances from being read.
     */
    private static final long serialVersionUID = 1101347217631711742L;
    private String id;
    private String seoName;
    private String name;
    private String description;
    /**
     * epg and noAccess default to false when never set.
     */
    private boolean epg;
    private String extId;
    private boolean noAccess;
    /**
     * Unlike the other fields, deny and blackoutDesc are annotated to take their values from keys
     * under a blackout path. For deny the key is isDeny rather than the field name.
     */
    @AutoFill(key = "isDeny", path = "blackout")
    private boolean deny;
    @AutoFill(key = "description", path = "blackout")
    private String blackoutDesc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSeoName() {
        return seoName;
    }

    public void setSeoName(String seoName) {
        this.seoName = seoName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEpg() {
        return epg;
    }

    public void setEpg(boolean epg) {
        this.epg = epg;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public boolean isNoAccess() {
        return noAccess;
    }

    public void setNoAccess(boolean noAccess) {
        this.noAccess = noAccess;
    }

    public boolean isDeny() {
        return deny;
    }

    public void setDeny(boolean deny) {
        this.deny = deny;
    }

    public String getBlackoutDesc() {
        return blackoutDesc;
    }

    public void setBlackoutDesc(String blackoutDesc) {
        this.blackoutDesc = blackoutDesc;
    }
}
