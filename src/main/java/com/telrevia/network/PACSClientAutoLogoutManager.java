/*
 * Measures how long the app stays paused and asks a listener to log out when that gap exceeds a
 * configured limit. createInstance replaces the static singleton, and onPause records the pause
 * time. onResume compares the elapsed time with a limit chosen by the "autologout" int in the
 * "defaultserver" preferences. setListener must be called before any resume that can exceed the
 * limit, because onResume calls the listener directly.
 */
package com.telrevia.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrevia.utils.Util;

public class PACSClientAutoLogoutManager
{
    private String TAG = "PACSClientAutoLogoutManager";
    
    private PACSClientAutoLogoutManagerListener listener;
    
    protected static PACSClientAutoLogoutManager singleton = null;
    private Context context;
    private long lastMillis;
    private boolean isPause;
    private SharedPreferences prefs;
    
    /**
     * Any earlier instance is discarded, along with its listener and pause state; getInstance
     * returns null until this has run once.
     */
    public static PACSClientAutoLogoutManager createInstance(Context context)
    {
        if (singleton != null)
            singleton = null;
        
        singleton = new PACSClientAutoLogoutManager();
        singleton.context = context;
        singleton.isPause = false;
        
        return singleton;
    }
    
    public static PACSClientAutoLogoutManager getInstance()
    {
        return singleton;
    }
    
    public void setListener(PACSClientAutoLogoutManagerListener listener)
    {
        // Sets the listener on the singleton rather than on this object; these are the same when
        // the instance came from createInstance or getInstance.
        singleton.listener = listener;
    }
    
    public void onCreate()
    {
        isPause = false;
    }
    
    public void onResume()
    {
        Util.HLog("info", "syhan PACSClientAutoLogoutManager onResume");
        
        prefs = singleton.context.getSharedPreferences("defaultserver", 0); 

        long currentMillis = System.currentTimeMillis();
   
        // Only a resume that follows onPause is timed; other resumes just load the preferences.
        if(isPause == true)
        {
            isPause = false;
            
            long nowMillis = System.currentTimeMillis();
            long value = nowMillis - lastMillis;
            long time = 60000;

            int index = prefs.getInt("autologout", 0);
            Util.HLog("info", "syhan  time index : "+index);
            // Index 0 sets 600000 ms, 1 sets 1800000 ms and 2 sets 3600000 ms; any other index
            // keeps 60000 ms. For example, a pause of 700000 ms with index 0 triggers logout.
            switch(index)
            {
    
            case 0:
                time = time*10;
                break;
            case 1:
                time = time*30;
                break;
            case 2:
                time = time*60;
                break;
            
            }
            Util.HLog("info", "syhan  time value : "+time);
            Util.HLog("info", "syhan  value : "+value);
            // The comparison is strict, so a gap exactly equal to the limit does not log out.
            if(value > time)
            {
                listener.setAutoLogout();
            }
        }
    }
    
    public void onPause()
    {
        Util.HLog("info", "syhan PACSClientAutoLogoutManager onPause");
        isPause = true;
        lastMillis = System.currentTimeMillis();
    }
}
