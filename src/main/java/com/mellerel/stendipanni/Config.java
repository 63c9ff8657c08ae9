/*
 * Holds the app's shared state in one instance created on the first getInstance call, and persists
 * lat, lon, raining, endCurrent and endWatch in private SharedPreferences. Forecast, stendi,
 * lastUpdate, lasterr, backAlertTime and fromAlert live in memory only.
 */
package com.mellerel.stendipanni;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

public class Config {
    public Weather[] forecast;

	public Context context;
	
    float lat;
    float lon;
    long lastUpdate;
    public long backAlertTime;
    public int lasterr;
    public boolean fromAlert=false;
    public LinkedList<Stendi> stendi;
    
    
    boolean raining;

    long endCurrent;
    long endWatch;

	private Config() {
		
	}

	private static class Container {
		private static final Config INSTANCE = new Config();
	}
	
	public static Config getInstance() { return Container.INSTANCE; }


	/**
	 * Uses context, which only load sets, so load must run before save; commit writes
	 * synchronously.
	 */
	void save()
	{
		SharedPreferences settings = context.getSharedPreferences("stendipanni",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("lat", lat);
		editor.putFloat("lon", lon);
		editor.putBoolean("raining", raining);
		editor.putLong("endcurrent",endCurrent);
		editor.putLong("endwatch",endWatch);
		editor.commit();
	}
	
	void load(Context context)
	{
		this.context = context;
		SharedPreferences settings = context.getSharedPreferences("stendipanni",Context.MODE_PRIVATE);
		// Missing keys read as 0 or false; LocationProvider treats a 0,0 position as not yet
		// known.
		lat = settings.getFloat("lat", 0);
		lon = settings.getFloat("lon", 0);
		raining = settings.getBoolean("raining", false);
		endCurrent = settings.getLong("endcurrent", 0);
		endWatch = settings.getLong("endwatch", 0);
	}
}
