/*
 * Channel record with the same parsed fields as the program detail bean, plus a list position and
 * lookups of its image URLs. It implements ScheduleView.Row, so it can serve as a row of that
 * view. The image URL getters ask ConfigManager for a value by key name and pass this channel's id
 * as the id parameter. The index is set by the caller and is neither parsed nor serialized.
 */
package com.garlavo.android.sporttv.bean.channels;

import com.garlavo.android.sporttv.ui.widget.ScheduleView;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;
import com.garlavo.framework.application.config.ConfigManager;

import java.io.Serializable;

public class Channel implements ScheduleView.Row, Serializable, CommonParser.IXMLObject {

    private static final long serialVersionUID = -251818581956022013L;
    private String id;
    private String seoName;
    private String name;
    private String description;
    private boolean epg;
    private String extId;
    private boolean noAccess;
    @AutoFill(key = "isDeny", path = "blackout")
    private boolean deny;
    @AutoFill(key = "description", path = "blackout")
    private String blackoutDesc;

    /**
     * The field is transient and excluded from auto-fill. A deserialized channel therefore reports
     * 0 until setIndex is called again.
     */
    @AutoFill(ignore = true)
    private transient int mIndex;

    /**
     * Both keys are prefixed with the fully qualified class name, so they cannot match keys built
     * from another class's name.
     */
    public static final String UNSELECTED_IMAGE = Channel.class.getName() + ".unselected";

    public static final String SELECTED_IMAGE = Channel.class.getName() + ".selected";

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

    public String getChannelImageSelectedUrl() {
        // The URL is looked up on every call rather than stored, so a changed id or configuration
        // takes effect at once.
        return ConfigManager.getValue("channelImageSelectedUrl", null,
                new String[][] { { "id", id } });
    }

    public String getChannelImageUnselectedUrl() {
        return ConfigManager.getValue("channelImageUnselectedUrl", null,
                new String[][] { { "id", id } });
    }

    /**
     * Stores whatever the caller passes, with no range check.
     */
    public void setIndex(int index) {
        this.mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

}
