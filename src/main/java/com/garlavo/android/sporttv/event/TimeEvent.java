/*
 * Carries a current time in milliseconds; AlertManager uses it to purge expired alerts hourly.
 */
package com.garlavo.android.sporttv.event;

public class TimeEvent
{

    public long currentTime;

}
