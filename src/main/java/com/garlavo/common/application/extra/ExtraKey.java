package com.garlavo.common.application.extra;

/** Implemented by enums whose constants name Intent extras, Bundle keys or actions (see Extras). */
public interface ExtraKey {
    String name();
}
