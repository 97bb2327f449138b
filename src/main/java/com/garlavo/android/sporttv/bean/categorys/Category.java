package com.garlavo.android.sporttv.bean.categorys;

import android.content.Context;

import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.common.parser.CommonParser;

/**
 * A sub-category (id, name) or a programme (also runtime, description, release date and image)
 * of a video category page.
 */
public class Category implements CommonParser.IXMLObject {

    private String id;
    private String name;
    /**
     * Display text, e.g. "01:32:00". Only programmes have one.
     */
    private String runtime;
    private String description;
    /**
     * yyyy-MM-dd'T'HH:mm:ss.SSS
     */
    private String releaseDate;
    /**
     * Image path on the image server without its size, e.g. "programs/101".
     */
    private String image;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRuntime() {
        return runtime;
    }

    public String getDescription() {
        return description;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * The image's path on the image server in the size for this device: "_small.png" on phones,
     * "_large.png" on tablets.
     */
    public String getImagesuffix(Context context) {
        return image + (DeviceTypeUtil.isPhone(context) ? "_small.png" : "_large.png");
    }
}
