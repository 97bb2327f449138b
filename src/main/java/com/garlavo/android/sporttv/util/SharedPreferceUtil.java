/*
 * Keeps two selected channel IDs and two boolean flags in the app's default shared preferences.
 * The channel methods take a caller's Context and go through getSharedPreferences. The flag
 * methods use SportTVApplication.getInstance(), so they work only once that instance exists. Every
 * write uses commit(), which writes synchronously and returns a success result that is ignored
 * here.
 */
package com.garlavo.android.sporttv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlavo.android.sporttv.application.SportTVApplication;

/**
 * The <code>SharedPreferceUtil</code> class provides methods to access or update the app's shared preferences.
 */
public class SharedPreferceUtil
{
    public static final String SHARE_PREFERENCES_LIVE_SELECTED_CHANNEL_ID = "com.garlavo.sporttv.share.preferences.LIVE_SELECTED_CHANNEL_ID";

    public static final String SHARE_PREFERENCES_EPG_SELECTED_CHANNEL_ID = "com.garlavo.sporttv.share.preferences.EPG_SELECTED_CHANNEL_ID";
    
    private SharedPreferceUtil() {}
    
    /**
     * Rejects a null context with IllegalArgumentException, and all four channel methods share
     * that rule by calling through here.
     */
    public static SharedPreferences getSharedPreferences(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Context can not be NULL");
        }
        
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Passing null as the ID removes the stored entry, as putString with a null value does in
     * SharedPreferences.Editor.
     */
    public static void setLiveSelectedChannlID(Context context, String selectedChannlID)
    {
        SharedPreferences sp = getSharedPreferences(context);
        if( sp != null )
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString( SHARE_PREFERENCES_LIVE_SELECTED_CHANNEL_ID, selectedChannlID );
            editor.commit();
        }
    }

    /**
     * Returns null when no live channel ID was ever stored.
     */
    public static String getLiveSelectedChannlID( Context context )
    {
        SharedPreferences sp = getSharedPreferences( context);
        if( sp != null )
        {
            return sp.getString( SHARE_PREFERENCES_LIVE_SELECTED_CHANNEL_ID, null );
        }
        return null;
    }

    public static void setEPGSelectedChannlID( Context context, String selectedChannlID)
    {
        SharedPreferences sp = getSharedPreferences(context);
        if( sp != null )
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(SHARE_PREFERENCES_EPG_SELECTED_CHANNEL_ID, selectedChannlID);
            editor.commit();
        }
    }

    public static String getEPGSelectedChannlID( Context context )
    {
        SharedPreferences sp = getSharedPreferences( context);
        if( sp != null )
        {
            return sp.getString(SHARE_PREFERENCES_EPG_SELECTED_CHANNEL_ID, null);
        }
        return null;
    }

    /**
     * Notifications count as on until a value is stored, because the default is true.
     */
    public static Boolean IsNotifacation(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( SportTVApplication.getInstance());
        return sp.getBoolean("notifacation_all",true);
    }

    public static void setNotifacation(Boolean notifacatio_all){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( SportTVApplication.getInstance());
        sp.edit().putBoolean("notifacation_all",notifacatio_all).commit();
    }


    public static Boolean  IsFirstTime(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( SportTVApplication.getInstance());
        return sp.getBoolean("first_time",true);
    }

    /**
     * The Boolean argument is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public static void setFirstTime(Boolean noFirst){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( SportTVApplication.getInstance());
        sp.edit().putBoolean("first_time",noFirst).commit();
    }

}
