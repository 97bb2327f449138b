/*
 * Event payload holding a single current day number.
 */
package com.garlavo.android.sporttv.event;

public class DayEvent
{

    public int currentDay;

}
