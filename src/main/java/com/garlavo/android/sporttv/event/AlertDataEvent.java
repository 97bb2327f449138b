/*
 * Posted by AlertManager when stored alerts change; global marks day-independent changes.
 */
package com.garlavo.android.sporttv.event;

public class AlertDataEvent
{

    public boolean global;

    public int day = 0;

}
