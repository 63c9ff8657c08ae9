/*
 * Checks LocationProvider.getLatLon in three states. A last known fix replaces the saved 1,2 in
 * Config and in the "stendipanni" prefs. With no fix, the saved position stays and the call still
 * succeeds. With no fix and 0,0 saved, it fails.
 */
package com.mellerel.stendipanni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;

public class LocationProviderTest extends ProvaApp {
	@Test
	public void ultimaNotaPoiSalvataPoiNessuna() throws Exception {
		Config config = Config.getInstance();
		config.load(app);
		config.lat = 1;
		config.lon = 2;
		Avvio.posizione(45.46, 9.19);
		assertTrue(new LocationProvider(app).getLatLon());
		assertEquals(45.46f, config.lat, 0);
		assertEquals(9.19f, app.getSharedPreferences("stendipanni", 0).getFloat("lon", 0), 0);

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		config.lat = 1;
		config.lon = 2;
		assertTrue(new LocationProvider(app).getLatLon());
		assertEquals(1f, config.lat, 0);

		config.lat = 0;
		config.lon = 0;
		// 0,0 counts as no saved position.
		assertFalse(new LocationProvider(app).getLatLon());
	}
}
