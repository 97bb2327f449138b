/*
 * Parsed list of channels together with a result code. It is used to test for a geo failure and to
 * map a channel name to its id. getChannelId walks the array in order and returns the id of the
 * first matching entry.
 */
package com.garlavo.android.sporttv.bean.channels;

import android.text.TextUtils;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;

import java.io.Serializable;

public class Channels implements CommonParser.IXMLObject, Serializable {

    private static final long serialVersionUID = 636472739492611140L;
    @AutoFill(path = "channels")
    private Channel[] channel;
    private String code;

    public Channel[] getChannel() {
        return channel;
    }

    public void setChannel(Channel[] channel) {
        this.channel = channel;
    }

    public boolean isFailedGeo() {
        // The comparison ignores case, so "FAILEDGEO" also counts, and a null code gives false.
        return "failedgeo".equalsIgnoreCase(code);
    }

    // Matches against the SEO name, falling back to the display name.
    public String getChannelId(String chanel) {
        String cid = null;
        // Returns null when the array is null or empty, the query is empty, or no entry matches,
        // and null entries are skipped. Example: a channel with seoName "sport1" and id "7" is
        // found by "SPORT1" and yields "7". Its display name is not checked, because a non-empty
        // seoName takes its place.
        if (this.channel != null && this.channel.length != 0 && !TextUtils.isEmpty(chanel)) {
            for (Channel c : this.getChannel()) {

                if (null != c) {
                    String name;
                    if (TextUtils.isEmpty(c.getSeoName())) {
                        name = c.getName();
                    } else {
                        name = c.getSeoName();
                    }
                    if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(chanel)) {
                        return c.getId();
                    }
                }
            }
        }
        return cid;
    }
}
