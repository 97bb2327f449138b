/*
 * Shared integer and string constants: event bus type codes 0 to 2, a timestamp key, a
 * server-date-change action and a logout key.
 */
package com.garlavo.android.sporttv;

public class C {

	public static final int EVENT_BUS_TYPE_NONE = 0;
	public static final int EVENT_BUS_TYPE_VIEW = 1;
	public static final int EVENT_BUS_TYPE_LOGIC = 2;

    public static final String KEY_TIME_STAMP = "timeStamp";
    public static final String ACTION_ON_SERVER_DATE_CHANGED = "action_on_server_date_changed";

    public static final String KEYLOGOUT = "logout";
}
