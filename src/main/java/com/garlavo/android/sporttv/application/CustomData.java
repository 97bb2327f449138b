/*
 * Holds app-wide session data on the current BaseCustomData instance: the channel list, the server
 * clock, the camera list and a logout flag. Only the logout flag lives in the default
 * SharedPreferences, so it outlasts the process while the other fields do not.
 */
package com.garlavo.android.sporttv.application;

import android.preference.PreferenceManager;

import com.garlavo.android.sporttv.bean.AppConfig;
import com.garlavo.android.sporttv.bean.channels.Channels;
import com.garlavo.framework.application.BaseCustomData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class CustomData extends BaseCustomData implements Serializable{
    private static final long serialVersionUID = 4805020619273362161L;
    private Channels channels;
    private Date serverDate;
    private ArrayList<AppConfig.AppConfig_Camera> cameras;

    /**
     * Casts the base class's current instance, so it throws ClassCastException if that instance is
     * not a CustomData.
     */
    public static CustomData getCurrentInstance(){
        return (CustomData) BaseCustomData.getCurrentInstance();
    }

    public Channels getChannels(){
        return channels;
    }

    public void setChannels(Channels channels){
        this.channels=channels;
    }

    public Date getServerDate(){
        // Until a server date is set, each call returns the device's current time as a new Date.
        if(serverDate==null){
            return new Date();
        }
        return serverDate;
    }

    public void setServerDate(Date serverDate){
        this.serverDate=serverDate;
    }

    public ArrayList<AppConfig.AppConfig_Camera> getCameras() {
        return cameras;
    }

    public void setCameras(ArrayList<AppConfig.AppConfig_Camera> cameras) {
        this.cameras = cameras;
    }

    public Boolean logout(){
        return PreferenceManager.getDefaultSharedPreferences(SportTVApplication.getInstance()).getBoolean("logout", false);
    }

    public void setLogout(Boolean isLogout){
        PreferenceManager.getDefaultSharedPreferences(SportTVApplication.getInstance()).edit().putBoolean("logout", isLogout).commit();
    }
}
