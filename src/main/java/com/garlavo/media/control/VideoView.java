package com.garlavo.media.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface a video controller draws its video on. Placed inside the controller in a layout, or
 * added by the controller when the layout has none.
 */
public class VideoView extends SurfaceView {

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
