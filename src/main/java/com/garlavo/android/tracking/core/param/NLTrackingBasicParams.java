package com.garlavo.android.tracking.core.param;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of a tracking event. A null value is kept: it clears that key when the params are
 * merged over other values, and is left out when sent.
 */
public class NLTrackingBasicParams {

    private final Map<String, Object> mParams = new HashMap<String, Object>();

    public NLTrackingBasicParams put(String key, Object value) {
        mParams.put(key, value);
        return this;
    }

    public NLTrackingBasicParams putAll(Map<String, ?> params) {
        mParams.putAll(params);
        return this;
    }

    /**
     * @return a copy of the values
     */
    public Map<String, Object> toMap() {
        return new HashMap<String, Object>(mParams);
    }
}
