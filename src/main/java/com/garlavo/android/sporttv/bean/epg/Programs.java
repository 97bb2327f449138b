package com.garlavo.android.sporttv.bean.epg;

import com.garlavo.common.parser.CommonParser;

/**
 * A guide feed: {@code {"programs": [ {sl, su, d, t, e, ed, mc}, ... ]}}.
 */
public class Programs implements CommonParser.IJSONObject {

    private Program[] programs;

    public Program[] getPrograms() {
        return programs;
    }

    /**
     * A new Programs holding first's programmes, then second's, in their order. A missing array
     * counts as empty.
     */
    public static Programs concat(Programs first, Programs second) {
        Program[] a = first.programs != null ? first.programs : new Program[0];
        Program[] b = second.programs != null ? second.programs : new Program[0];
        Programs result = new Programs();
        result.programs = new Program[a.length + b.length];
        System.arraycopy(a, 0, result.programs, 0, a.length);
        System.arraycopy(b, 0, result.programs, a.length, b.length);
        return result;
    }
}
