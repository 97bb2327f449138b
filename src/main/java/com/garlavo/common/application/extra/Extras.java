package com.garlavo.common.application.extra;

public class Extras {

    /**
     * The declaring enum's canonical name, a dot and the constant's name, e.g.
     * "com.garlavo.android.sporttv.K.ALERT.NOTIFICATION".
     */
    public static String key(ExtraKey key) {
        Class<?> type = key instanceof Enum ? ((Enum<?>) key).getDeclaringClass() : key.getClass();
        String name = type.getCanonicalName();
        return (name != null ? name : type.getName()) + "." + key.name();
    }
}
