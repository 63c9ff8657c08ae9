/*
 * Shows the forecast periods in Config.stendi and the current temperature and wind, rendering a
 * page built from the index.html asset in a WebView. onPostResume and the refresh button call
 * resetState(5) to open a progress dialog, then loadData, which either uses data less than 30
 * minutes old or starts MyService on a background thread and polls Config once a second. Success
 * ends in onDataReady, which fills the page and sets endCurrent and raining for AlertActivity;
 * failure ends in resetState with Config.lasterr.
 */
package com.mellerel.stendipanni;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

public class MainActivity extends Activity {
	private AdView adView;
	/**
	 * The progress dialog opened by resetState(5); null when none is showing, and only touched
	 * from code posted to the UI thread.
	 */
	ProgressDialog dialog;
	boolean loading=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Config.getInstance().load(this);
		// A new main screen has no page to keep, so onPostResume loads it even when it follows
		// AlertActivity.
		Config.getInstance().fromAlert = false;
		resetState(0);

		ImageButton button = (ImageButton)findViewById(R.id.refresh);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickUpdate();
			}
		});

		ImageButton btnAlert = (ImageButton)findViewById(R.id.btnAlert);
		btnAlert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this,AlertActivity.class);
				startActivity(i);
			}
		});


		// Look up the AdView as a resource and load a request.
		adView = (AdView)this.findViewById(R.id.adView);

		// The emulator and the listed device IDs are registered as test devices, so requests from
		// them receive test ads.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("E65E54F1D468549F7BF164BCD973BC61")
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("D80C243809F06981CBBC3241823E5BE2")
				.build();

		adView.loadAd(adRequest);	


	}

	public void onClickUpdate() {
		// Zeroing lastUpdate makes loadData's freshness check fail, so a manual refresh always
		// goes through MyService.
		Config.getInstance().lastUpdate = 0;
		resetState(5);
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

		// Cancels any notification posted under id 123 each time this screen becomes visible.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(123);		
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}


	/**
	 * Codes used here: 5 opens the progress dialog; 4, 3 and 2 show error.html with the matching
	 * status text in place of $MESSAGE$; any other value, such as 0, only hides the panels and
	 * dismisses the dialog, loading no page.
	 */
	public void resetState(int err)
	{
		Log.e("debug", "resetstate "+err);
		loading = false;
		final int state = err;
		final Activity activity = this;
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				View rl1 = findViewById(R.id.rlTemp);
				View rl2 = findViewById(R.id.rlWind);
				rl1.setVisibility(View.INVISIBLE);
				rl2.setVisibility(View.INVISIBLE);

				if (dialog!=null)
				{
					dialog.dismiss();
					dialog = null;
				}

				WebView wv1 = (WebView)findViewById(R.id.webView);
				wv1.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

				findViewById(R.id.refresh).setVisibility(View.VISIBLE);

				StringBuilder buf = new StringBuilder();
				try {
					InputStream stream = getAssets().open("error.html");
					BufferedReader in =
							new BufferedReader(new InputStreamReader(stream));
					String str;
					// Lines are joined without newlines, so the template cannot depend on line
					// breaks.
					while ((str = in.readLine()) != null) {
						buf.append(str);
					}

					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				String html = buf.toString();

				if (state == 5)
					dialog = ProgressDialog.show(activity, "", 
							getString(R.string.loading), true);
				else if (state == 4)
				{
					html = html.replace("$MESSAGE$", getString(R.string.status4));
					wv1.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
				}
				else if (state == 3)
				{
					html = html.replace("$MESSAGE$", getString(R.string.status3));
					wv1.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
				}
				else if (state == 2)
				{
					html = html.replace("$MESSAGE$", getString(R.string.status2));
					wv1.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
				}
			}
		});
		
		// Set before any data is known; onDataReady overwrites it from the chosen window.
		Config.getInstance().raining = true;
	}

	void onDataReady()
	{
		Log.e("debug", "onDataReady");
		final LinkedList<Stendi> result = Config.getInstance().stendi;
		final double curTemp;
		final double curWind;

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date currentLocalTime = cal.getTime();
		// Seconds since the epoch, the unit Stendi.start and end are compared in; they are
		// multiplied by 1000 when turned into Calendar times.
		final long now = currentLocalTime.getTime()/1000;

		final long stendiinizio;
		final long stendifine;
		final boolean stendiadesso;
		final boolean una;

		Weather[] forecast = Config.getInstance().forecast;
		// An empty forecast leaves temperature and wind at 0.
		if (forecast.length>0)
		{
			curTemp = forecast[0].temp;
			curWind = forecast[0].wind;
		} else {
			curTemp = curWind = 0;
		}

		long stendiiniziotemp = 0;
		long stendifinetemp = 0;
		boolean stendiadessotemp = false;
		boolean unatemp = false;

		int i=0;
		// Finds the first entry with go set that has not yet ended. una ends true only when the
		// loop reaches the last entry, that entry has not ended and no earlier entry matched: with
		// three entries where only the third is a future go entry, the window is the third and una
		// is true. stendiadesso is true when that window has already started.
		for (Stendi s : result)
		{
			if (s.end > now)
			{
				if ((i+1)==result.size())
					unatemp = true;	
			}

			if (s.go && s.end > now)
			{
				stendiiniziotemp = s.start;
				stendifinetemp = s.end;

				if (s.start < now)
				{
					stendiadessotemp = true;
				} else {
					stendiadessotemp = false;
				}

				break;
			}
			i++;
		}

		stendiinizio = stendiiniziotemp;
		stendifine = stendifinetemp;
		stendiadesso = stendiadessotemp;
		una = unatemp;

		final WebView wv1 = (WebView)findViewById(R.id.webView);

		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();

				start.setTimeInMillis(stendiinizio*1000);
				end.setTimeInMillis(stendifine*1000);

				String domanda = getString(R.string.posso_stendere);

				// si_no true means a window is open now, so the shown time is its end and raining
				// becomes false; otherwise it is the next window's start. endCurrent keeps that
				// time in milliseconds for AlertActivity's hour count.
				boolean si_no = stendiadesso;
				Config.getInstance().raining = !si_no;
				Calendar quando = si_no ? end : start;
				Config.getInstance().endCurrent = quando.getTimeInMillis();
				String ora = String.format("%02d:%02d",quando.get(Calendar.HOUR_OF_DAY),quando.get(Calendar.MINUTE));

				int dayofweek = quando.get(Calendar.DAY_OF_WEEK);
				String day = getLocDay(dayofweek);
				// Today or tomorrow replaces the weekday name when quando falls on either date in
				// the local time zone.
				if (sameDay(quando,Calendar.getInstance()))
					day = getString(R.string.oggi);

				Calendar domani = Calendar.getInstance();
				domani.add(Calendar.DATE, 1);
				if (sameDay(quando,domani))
					day = getString(R.string.domani);
				
				String desc = getString(si_no ? (una ? R.string.posso_si_almeno : R.string.posso_si) : (una ? R.string.posso_no_almeno : R.string.posso_no) ).replace("$DAY$",day).replace("$HOUR$",ora);
				String strOra = getString(R.string.adesso);

				// stendiinizio stays 0 when no window was found; the fixed noebasta text then
				// replaces the description, so the epoch-based day and hour above are not shown,
				// though endCurrent was set to 0.
				if (stendiinizio==0)
					desc = getString(R.string.noebasta);

				String snow = String.format("{\"raining\":%s, \"desc\":\"%s\"}",si_no ? "false" : "true", desc);
				String sprev = "[";
				boolean first=true;
				// Builds a JSON array with one object per entry that has not ended (end >= now
				// keeps an entry ending this second), each labelled by its end day and time;
				// commas go only between objects, and no qualifying entry gives [].
				for (Stendi s : result)
				{
					if (s.end>= now)
					{
						Calendar t = Calendar.getInstance();
						t.setTimeInMillis(s.end*1000);
						String et = String.format("%02d:%02d",t.get(Calendar.HOUR_OF_DAY),t.get(Calendar.MINUTE));

						int t_dayofweek = t.get(Calendar.DAY_OF_WEEK);
						String t_day = getLocDay(t_dayofweek);
						if (sameDay(t,Calendar.getInstance()))
							t_day = getString(R.string.oggi);
						Calendar t_domani = Calendar.getInstance();
						t_domani.add(Calendar.DATE, 1);
						if (sameDay(t,t_domani))
							t_day = getString(R.string.domani);
						
						String t_desc = getString(R.string.forecastdesc).replace("$DAY$",t_day).replace("$HOUR$",et);

						if (first)
							first = false;
						else
							sprev+=",";

						String jsontemp = String.format("{\"raining\":%s, \"desc\":\"%s\"}", s.go ? "false" : "true", t_desc);
						sprev += jsontemp;
					}
				}
				sprev += "]";

				WebSettings webSettings = wv1.getSettings();
				webSettings.setJavaScriptEnabled(true);

				StringBuilder buf = new StringBuilder();
				try {
					InputStream stream = getAssets().open("index.html");
					BufferedReader in =
							new BufferedReader(new InputStreamReader(stream));
					String str;
					while ((str = in.readLine()) != null) {
						buf.append(str);
					}
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				String html = buf.toString();


				// $REPLACENOW$ and $REPLACEPREV$ receive the JSON strings built above; JavaScript
				// was enabled for the WebView just before.
				html = html.replace("$REPLACEDOMANDA$",domanda);
				html = html.replace("$REPLACENOW$",snow);
				html = html.replace("$REPLACEPREV$",sprev);
				html = html.replace("$REPLACEORA$",strOra);


				// Load the HTML into the WebView.
				wv1.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");


				findViewById(R.id.refresh).setVisibility(View.VISIBLE);

				View rl1 = findViewById(R.id.rlTemp);
				View rl2 = findViewById(R.id.rlWind);
				rl1.setVisibility(View.VISIBLE);
				rl2.setVisibility(View.VISIBLE);

				TextView tvTemp = (TextView)findViewById(R.id.tvTemp);
				TextView tvWind = (TextView)findViewById(R.id.tvwind);

				tvWind.setText(String.format("%.1f", curWind) + " kn");
				// temperatura in Kelvin
				double curTempC = curTemp - 273.15;
				// Kelvin to Celsius, then Fahrenheit: 293.15 K gives 20 °C and 68 °F, each rounded
				// to whole degrees.
				tvTemp.setText(String.format("%.0f°C\n%.0f°F", curTempC, (curTempC*1.8 + 32) ));
				loading = false;
				
				

				// Keeps the progress dialog up for about one second after the page load is
				// requested, then dismisses it on the UI thread.
				new Thread( new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);}
						catch (Exception x) {}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (dialog!=null)
								{
									dialog.dismiss();
									dialog = null;
								}
							}
						});
					}
				}).start();

			}
		});
	}

	@Override
	protected void onPostResume() {
		Log.e("debug", "onPostResume");
		super.onPostResume();
		if (Config.getInstance().fromAlert) {
			// A reload is skipped only within 1 s of AlertActivity.onPause; fromAlert is cleared
			// on that path and in onCreate.
			if (Config.getInstance().backAlertTime + 1000 > System.currentTimeMillis()) {
				Config.getInstance().fromAlert = false;
				return;
			}
		}

		// Every other resume, including the first after onCreate, reloads; fresh cached data skips
		// the service.
		resetState(5);
		loadData();
	}

	public void loadData() {
		// Cached data counts as fresh for 30 minutes (1,800,000 ms) after lastUpdate, and only
		// while lasterr is 0.
		Log.e("debug", "loadData");
		// tenta l'accesso ai dati senza accedere al servizio
		if (Config.getInstance().lastUpdate + 30 * 60 * 1000 > System
				.currentTimeMillis() && Config.getInstance().lasterr == 0) {
			Log.e("debug", "loadData -> data is ready");
			onDataReady();
		} else {
			Log.e("debug", "loadData -> starting service");
			new Thread() {
				public void run() {
					Intent i = new Intent(MainActivity.this, MyService.class);
					startService(i);
					// attende un tot per la risposta
					for (int n = 0; n < 10000; n += 1000) {
						try {
							Thread.sleep(1000);
						} catch (Exception x) {
						}
						// Checked after each of up to ten one-second sleeps; on success loadData
						// runs again, takes the cached branch and calls onDataReady from this
						// background thread. After about 10 s without fresh data, resetState
						// receives lasterr, where 0 only clears the screen.
						if (Config.getInstance().lastUpdate + 30 * 60 * 1000 > System
								.currentTimeMillis() && Config.getInstance().lasterr == 0) {
							loadData();
							return;
						} 
					}

					// non e' riuscito ad ottenere il dato in tempo
					resetState(Config.getInstance().lasterr);
				}
			}.start();
		}
	}
	
	/**
	 * Compares calendar dates as yyyyMMdd strings in the default time zone, ignoring the time of
	 * day.
	 */
	boolean sameDay(Calendar c1, Calendar c2)
	{
	    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
	    return fmt.format(c1.getTime()).equals(fmt.format(c2.getTime()));
	}
	
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so 2 maps to day1 and 1 to
	 * day7; any other value returns null.
	 */
	String getLocDay(int day)
	{
		return (day==2) ? getString(R.string.day1) : 
			(day==3) ? getString(R.string.day2) :
			(day==4) ? getString(R.string.day3) :
			(day==5) ? getString(R.string.day4) :
			(day==6) ? getString(R.string.day5) :
			(day==7) ? getString(R.string.day6) :
			(day==1) ? getString(R.string.day7) : null;		
	}
}
