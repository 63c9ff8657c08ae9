/*
 * Fetches the forecast JSON for a location and parses each entry into a Weather. It then groups
 * runs of dry or rainy entries into Stendi spans. Results are written to Config only after the
 * whole parse succeeds, so a failure leaves the earlier data in place. The return value is 0 on
 * success, 3 when no document arrives and 4 when the body cannot be parsed or has no entries.
 */
package com.mellerel.stendipanni;

import android.location.Location;
import android.util.Log;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class WeatherProvider {
	public int loadForecastsForLocation(Location loc) {
		Log.e("debug", "loadForecastsForLocation");
		// With no units parameter, OpenWeatherMap returns temperature in kelvin and wind in m/s.
		// The setting stendipanni.meteo points at another server with the same API.
		String url = System.getProperty("stendipanni.meteo", "https://api.openweathermap.org") + "/data/2.5/forecast?lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude() + "&mode=json&lang=it";
		Log.e("debug", "api url: " + url);
		// chiama
		String json = getDocument(url);
		int err = 3;
		
		if(json == null)
			return err;
		
		Log.e("debug", "json " + json);
		
		// canari
		err=4;
		
		try{
			// parsa json
			JSONObject jsonObj = new JSONObject(json);
			JSONArray prev = jsonObj.getJSONArray("list");
			if(prev.length() == 0)
				return err;
	
			// traccia meteo
			Weather[] forecast = new Weather[prev.length()];
			{
				for(int k=0; k<prev.length(); k++){
					JSONObject cur = prev.getJSONObject(k);
					long ora = cur.getLong("dt");
					JSONObject rain = cur.has("rain") ? cur.getJSONObject("rain") : null;
					JSONObject weather = cur.getJSONArray("weather").getJSONObject(0);
					
					JSONObject wind = cur.has("wind") ? cur.getJSONObject("wind") : null;
					double curSpeed = 0;
					if(wind!=null)  {
						// One knot is 0.514444 m/s; e.g. 5 m/s becomes about 9.72 kn.
						curSpeed = wind.getDouble("speed") / 0.514444;
					}
					
					JSONObject main = cur.has("main") ? cur.getJSONObject("main") : null;
					double curTemp = 0;
					if(main!=null){
						curTemp = main.getDouble("temp");
					}
					
					Weather w = new Weather(
							ora,
							weather.getInt("id"),
							weather.getString("description"),
							rain == null ? 0 : rain.getDouble("3h"),
							curSpeed,
							curTemp);
					forecast[k] = w;
				}
			}
			// crea lista stendi
			LinkedList<Stendi> result;
			{
				// forecast[0] exists because an empty list has already returned 4.
				boolean wasraining = forecast[0].rq > 0;
				int start = 0;
				int pos = 0;
				result = new LinkedList<Stendi>();
				for(Weather w : forecast){
					boolean israining = w.rq > 0;
					// A span closes when the rain state flips or at the last entry. For example,
					// rain amounts 0,0,2,0 at times t0 to t3 give (t0,t2,go) and (t2,t3,not go),
					// so neighbouring spans share their boundary time.
					if(wasraining != israining || pos == forecast.length-1){
						Stendi stendi = new Stendi(forecast[start].time, forecast[pos].time, !wasraining);
						result.add(stendi);
						start = pos;
						wasraining = israining;
					}
					pos++;
				}
			}
			// These fields are set only after every entry has parsed; a JSON exception above skips
			// them and returns 4.
			Config.getInstance().lastUpdate = System.currentTimeMillis();
			Config.getInstance().forecast = forecast;
			Config.getInstance().stendi = result;
			Log.e("debug", "weather " + forecast);
			Log.e("debug", "stendi " + result);
			return 0;
		} catch( Exception e){
			
		}
		return err;
	}
	
	public String getDocument(String url){
		String t;
		try {
			// Waits up to 5000 ms and returns the parsed document's text, which for a JSON
			// response is the JSON itself; any failure returns null.
			t = Jsoup.connect(url).timeout(5000).userAgent("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").ignoreContentType(true).get().text();
		} catch (Exception e) {
			e.printStackTrace();
			t = null;
		}
		return t;
	}
}
