/*
 * Fully qualified names of three custom app permissions, held as string constants inside a nested
 * permission class.
 */
package com.garlavo.android.sporttv;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_ADM_MESSAGE = "com.garlavo.android.sporttv.permission.RECEIVE_ADM_MESSAGE";
        public static final String C2D_MESSAGE = "com.garlavo.android.sporttv.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.garlavo.android.sporttv.permission.UA_DATA";
    }
}
