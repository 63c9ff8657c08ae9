/*
 * Calls WeatherProvider.loadForecastsForLocation directly against ServerMeteo and checks the code
 * it returns and what it leaves in Config.
 */
package com.mellerel.stendipanni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;

import java.util.LinkedList;

import org.junit.Test;

public class WeatherProviderTest extends ProvaApp {
	static Location milano() {
		Location loc = new Location("config");
		loc.setLatitude(45.46);
		loc.setLongitude(9.19);
		return loc;
	}

	@Test
	public void spanAsciuttiEBagnatiConEstremiComuni() throws Exception {
		// Dry at 0 and 3 h, rain at 6 and 9 h, dry at 12 h. This gives a dry span from t to t+6h
		// marked true and a rainy span from t+6h to t+12h marked false; the two share t+6h.
		previsioni("0 20 5 0", "3 21 4 0", "6 19 6 2", "9 17 7 1", "12 16 3 0");
		assertEquals(0, new WeatherProvider().loadForecastsForLocation(milano()));
		Weather[] forecast = Config.getInstance().forecast;
		long t = forecast[0].time;
		assertEquals("[" + t + " " + (t + 6 * 3600) + " true, " + (t + 6 * 3600) + " " + (t + 12 * 3600) + " false]",
				Config.getInstance().stendi.toString());
		// Temperature is kept in kelvin as served, 20 + 273.15; wind is stored in knots, so 5 m/s
		// becomes 9.72.
		assertEquals(293.15, forecast[0].temp, 0.001);
		assertEquals(9.72, forecast[0].wind, 0.01);
	}

	@Test
	public void codiciDErroreLascianoLaPrevisione() throws Exception {
		previsioni("0 20 5 0", "3 21 4 2");
		new WeatherProvider().loadForecastsForLocation(milano());
		LinkedList<Stendi> stendi = Config.getInstance().stendi;
		previsioni();
		// An empty list gives 4 and a stopped server gives 3, and neither replaces the earlier
		// stendi list.
		assertEquals(4, new WeatherProvider().loadForecastsForLocation(milano()));
		server.stop(0);
		assertEquals(3, new WeatherProvider().loadForecastsForLocation(milano()));
		assertSame(stendi, Config.getInstance().stendi);
	}
}
