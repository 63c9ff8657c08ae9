/*
 * Polls the device location and the weather forecast on a background thread, and records each
 * outcome in the shared Config fields lasterr and lastUpdate. After a successful fetch,
 * handleForecast picks the first go span that is still open and passes its next change time to
 * results, which may post one notification. update_widgets then asks every placed widget to redraw
 * from Config. The volatile fields id and updatingweather are shared between the main thread and
 * the polling threads that each start spawns.
 */
package com.mellerel.stendipanni;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

public class MyService extends Service {
    /**
     * Every polling thread reads this on each pass, so it is volatile to make a newer start
     * visible to older loops.
     */
    volatile int id = 0;
	Context context;
	@Override
	public void onCreate() {
		context = this;
		// Config is loaded only while its context is still null, so later creations keep the
		// fields already in memory.
		if(Config.getInstance().context == null)
			Config.getInstance().load(context);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only through startService.
		return null;
	}
	
	/**
	 * Set while a fetch is running. If an older loop is still fetching when a new start arrives,
	 * the newer loop skips its first pass instead of fetching twice.
	 */
	volatile boolean updatingweather;
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("debug", "onStartCommand");
		// Incrementing id makes any older loop see id != myid and exit after its current sleep, so
		// only the newest thread keeps polling. It is done here, on the main thread, one start at a
		// time, so no two loops get the same id.
		final int myid = ++id;
		new Thread(){
			public void run(){
				boolean sleepHalf = false;
				while(id == myid){
					try{
						// get location
						if(!updatingweather){
							updatingweather = true;
							Log.e("debug", "onStartCommand -> getting location from provider");
							LocationProvider lp = new LocationProvider(context);
							// lasterr 2 marks a location failure, and the widget shows it through
							// resetState's status2 text.
							if(lp.getLatLon() == false){
								Config.getInstance().lasterr = 2;
								throw new Exception();
							}
							// The coordinates are read back from Config once getLatLon returns
							// true, and are wrapped in a Location only to carry them to the
							// request.
							Location loc = new Location("config");
							loc.setLatitude(Config.getInstance().lat);
							loc.setLongitude(Config.getInstance().lon);
							
							// get forecast
							Log.e("debug", "onStartCommand -> getting weather from provider");
							WeatherProvider wp = new WeatherProvider();
							int r = wp.loadForecastsForLocation(loc);
							// A non-zero result is WeatherProvider's error code: 3 for no
							// response, 4 for a bad or empty body.
							if(r != 0){
								Config.getInstance().lasterr = r;
								throw new Exception();
							}
							
							// all's good
							Log.e("debug", "onStartCommand -> all ok, calling handleForecast");
							Config.getInstance().lasterr = 0;
							handleForecast();
							sleepHalf = false;
							updatingweather = false;
						} else {
							Log.e("debug", "onStartCommand -> was updating");
						}
					} catch (Exception e){
						Log.e("debug", "onStartCommand -> exception " + Config.getInstance().lasterr);
						// lastUpdate is stamped even on failure, but the widget also requires
						// lasterr 0, so a failed pass is not shown as fresh data.
						Config.getInstance().lastUpdate = System.currentTimeMillis();
						sleepHalf = true;
						updatingweather = false;
					}
					try{
						// The wait is 15*60*1000 = 900000 ms after a failure and 30*60*1000 =
						// 1800000 ms otherwise; an interrupt only ends the sleep early.
						Thread.sleep(sleepHalf ? 15*60*1000 : 30*60*1000);
					} catch(Exception e){
					}
				}
				Log.e("debug", "onStartCommand -> id != myid");
			}
		}.start();
	    // START_STICKY asks the system to recreate the service after it is killed, and the next
	    // onStartCommand starts a fresh loop.
	    return START_STICKY;
	}
	
	public void handleForecast(){
		Log.e("debug", "handleForecast");
		LinkedList<Stendi> result = Config.getInstance().stendi;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	Date currentLocalTime = cal.getTime();
		// This is in epoch seconds, the unit of Stendi start and end; the GMT calendar does not
		// change the epoch value.
		long now = currentLocalTime.getTime()/1000;
		
		long stendiinizio = 0;
		long stendifine = 0;
		boolean stendiadesso = false;

		// If no go span has an end still ahead, both times stay 0.
		for(Stendi s : result){
			if(s.go && s.end > now){
				stendiinizio = s.start;
				stendifine = s.end;
				stendiadesso = s.start < now;
				break;
			}
		}
		
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		start.setTimeInMillis(1000*stendiinizio);
		end.setTimeInMillis(1000*stendifine);
		
		// check
		results(result, stendiadesso, (stendiadesso?end:start).getTimeInMillis());
		update_widgets();
	}
	
    public void update_widgets(){
		Log.e("debug", "update_widgets");
    	AppWidgetManager man = AppWidgetManager.getInstance(context);
		int[] ids = man.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
		
		Intent intent = new Intent(this, MyWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		// MyWidgetProvider's onUpdate receives this broadcast, reloads Config and redraws every
		// widget.
		sendBroadcast(intent);
    }
    
    
	/**
	 * Notifies only while endWatch lies in the future, then clears it so each watch fires once.
	 * A change of 0 means no go span is ahead, so no change is coming.
	 */
	void results(LinkedList<Stendi> result, boolean si_no, long change){
		Log.e("debug", "MyService results");
		if(Config.getInstance().endWatch > System.currentTimeMillis()){
			// For example, with endWatch at 18:00 and a change at 16:00 the second test holds and
			// the notification fires.
			if(si_no == Config.getInstance().raining || change > 0 && change < Config.getInstance().endWatch){
				// pioggia
				notification();
				Config.getInstance().endWatch = 0;
				Config.getInstance().save();
			}
		}
	}
	
	void notification(){
		Log.e("debug", "notification");
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.rainicon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.meteochange));

		Intent resultIntent = new Intent(this, MainActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Any parent declared for MainActivity goes on the back stack before it.
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification n = mBuilder.build(); 
		// DEFAULT_ALL adds the default sound, vibration and lights.
		n.defaults = Notification.DEFAULT_ALL;
		// The fixed id 123 makes each new notification replace the previous one instead of
		// stacking.
		mNotificationManager.notify(123, n);
	}
}
