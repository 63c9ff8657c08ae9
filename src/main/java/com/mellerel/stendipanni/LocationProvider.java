/*
 * Finds a device position and stores it in Config as lat and lon, saving it to preferences.
 * getLatLon tries the last known fix of the first enabled provider, then the saved position, and
 * only then calls updateGPS and polls Config for up to MAX_WAIT_TIME_POSITION ms. updateGPS's
 * listeners write straight into Config, which is the only channel back to the polling loop.
 */
package com.mellerel.stendipanni;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LocationProvider {
	/**
	 * Milliseconds; used both as the polling limit in getLatLon and as the delay before updateGPS
	 * removes its listeners.
	 */
	int MAX_WAIT_TIME_POSITION = 5000;
	
	private boolean positionObtained;
	Context context;
	public LocationProvider(Context context)
	{
		this.context = context;
	}
	
	public boolean getLatLon() {
		Log.e("debug","getLatLon");
		Location loc = null;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// recupera l'ultima posizione nota
		loc = locationManager.getLastKnownLocation(locationManager.getProviders(true).get(0));

		// se non calcolabile allora utilizza l'ultima posizione salvata
		if (loc == null)
		{
			float lat = Config.getInstance().lat;
			float lon = Config.getInstance().lon;
			// A stored 0,0 equals the preferences default, so it counts as no saved position.
			if (lat != 0 || lon != 0)
			{
				loc = new Location("config");
				loc.setLatitude(lat);
				loc.setLongitude(lon);
			}
		}

		// se non ho ancora un valore allora richiedo un aggiornamento gps
		if (loc == null) {
			updateGPS();

			// ora attende latitudine e longitudine salvate nella configurazione
			for (int n = 0; n < MAX_WAIT_TIME_POSITION; n += 1000) {
				// Sleeps before each check, so with 5000 the loop checks at about 1, 2, 3, 4 and 5
				// seconds, five times in all, stopping at the first non-zero position.
				try {
					Thread.sleep(1000);
				} catch (Exception x) {
				}

				float lat = Config.getInstance().lat;
				float lon = Config.getInstance().lon;
				if (lat != 0 || lon != 0) {
					loc = new Location("config");
					loc.setLatitude(lat);
					loc.setLongitude(lon);
					break;
				}
			}	
		}

		if (loc==null)
			return false;

		// Whichever source supplied loc is written back, so a last known fix replaces the stored
		// position used as a later fallback.
		Config.getInstance().lat = (float) loc.getLatitude();
		Config.getInstance().lon = (float) loc.getLongitude();
		Config.getInstance().save();
		return true;
	}

	public void updateGPS() {
		positionObtained = false;

		final LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		final Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);

		final LocationListener coarseListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				Config.getInstance().lat = (float) location.getLatitude();
				Config.getInstance().lon = (float) location.getLongitude();
				Config.getInstance().save();
				positionObtained = true;
			}
		};

		// Callbacks run on the main looper, whatever thread calls updateGPS.
		locationManager.requestSingleUpdate(crit, coarseListener, Looper.getMainLooper());

		// ora fa lo stesso con accuratezza fine
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		// A second, independent single request; if both answer, the later callback overwrites the
		// earlier position in Config.
		final LocationListener fineListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				Config.getInstance().lat = (float) location.getLatitude();
				Config.getInstance().lon = (float) location.getLongitude();
				Config.getInstance().save();
				positionObtained = true;
			}
		};

		locationManager.requestSingleUpdate(crit, fineListener, Looper.getMainLooper());

		Handler myHandler = new Handler(Looper.getMainLooper());
		// After the wait both listeners are removed, so a request that never answered is
		// withdrawn; failures on removal are ignored.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				try
				{
					locationManager.removeUpdates(coarseListener);
				}
				catch(Exception x){}
				try
				{
					locationManager.removeUpdates(fineListener);
				}
				catch(Exception x){}
			}
		}, MAX_WAIT_TIME_POSITION);
	}

}
