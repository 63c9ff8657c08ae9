/*
 * Draws the home-screen widget from the forecast held in Config. onUpdate rebuilds the views for
 * every placed widget, wires its click targets and calls loaddata. loaddata shows a loading state
 * and then either renders at once through onDataReady and setState, or starts MyService and waits
 * on a background thread, falling back to resetState with the error code. onDataReady picks the
 * same first open go span as MyService and turns its next change time into a localized day and
 * hour. The Context saved in onUpdate is what every other method uses to load strings and
 * resources.
 */
package com.mellerel.stendipanni;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

public class MyWidgetProvider extends AppWidgetProvider {        
	/**
	 * This is set at the start of onUpdate. The helpers below read strings and resources through
	 * it, so they work only after onUpdate has run.
	 */
	Context context;
	private static final String ACTION_CLICK = "ACTION_CLICK";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) 
	{
		this.context = context;
		Log.e("debug", "onUpdate");
		// Config is reloaded on every update before any of its fields are read.
		Config.getInstance().load(context);
		
		ComponentName thisWidget = new ComponentName(context,
				MyWidgetProvider.class);
		// This redraws every widget of this provider, not only the ids passed in appWidgetIds.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);

			// Register an onClickListener
			Intent intent = new Intent(context, MyWidgetProvider.class);

			// Tapping rl1 rebroadcasts this update, so a tap refreshes the widget. Request code 0
			// with FLAG_UPDATE_CURRENT makes all widgets share one PendingIntent whose extras are
			// replaced on each pass.
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					appWidgetIds);
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(R.id.rl1, pendingIntent);

			Intent activityIntent = new Intent();
			activityIntent.setClass(context, MainActivity.class);
			PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0,
					activityIntent, 0);
			// Tapping tv1 opens MainActivity, but tv1 stays hidden until setState shows it with
			// real data.
			remoteViews.setOnClickPendingIntent(R.id.tv1, activityPendingIntent);
			remoteViews.setViewVisibility(R.id.tv1, View.INVISIBLE);

		
			loaddata(appWidgetManager, widgetId, remoteViews);
		}
	}
	
	/**
	 * Returns a copy of bitmap with corners rounded to radius pixels. An opaque rounded rectangle
	 * is drawn as a mask, and SRC_IN keeps the bitmap only where the mask has pixels.
	 */
	public static Bitmap roundCorner(Bitmap bitmap, int pixels){

	    // Get dimension
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();

	    // Create an empty bitmap of same dimension
	    Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, w, h);
	    RectF rectF = new RectF(rect);
	    float roundPx = pixels;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);

	    paint.setColor(0xff424242);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	    paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    // The band between the top and bottom corner rows is overwritten in SRC mode, and the
	    // bitmap is drawn into it again, so only the corners lose pixels.
	    Rect rectMiddle = new Rect(0, pixels, w, h-pixels);
	    paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC));
	    paint.setColor(0xff424242);
	    canvas.drawRect(rectMiddle, paint);
	    paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
	
	/**
	 * The text depends on state: 5 is loading, and 2 to 4 are the lasterr codes for location and
	 * forecast failures. Any other value, such as 0, leaves the text empty.
	 */
	public void resetState(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, int state){
		Log.e("debug", "widget resetState " + state);
		String message = "";
		if(state == 5) message = context.getString(R.string.loading);
		if(state == 4) message = context.getString(R.string.status4);
		if(state == 3) message = context.getString(R.string.status3);
		if(state == 2) message = context.getString(R.string.status2);

		remoteViews.setImageViewResource(R.id.imageView1, R.drawable.nullimg);
		remoteViews.setImageViewResource(R.id.imageView2, R.drawable.rainicon);
		remoteViews.setTextViewText(R.id.state, message);
		// Hiding tv1 and the wind and temperature rows keeps values from an earlier setState from
		// showing.
		remoteViews.setViewVisibility(R.id.tv1, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.rlWind, View.GONE);
		remoteViews.setViewVisibility(R.id.rlTemp, View.GONE);

		appWidgetManager.updateAppWidget(id, remoteViews);
	}
	
	public void setState(AppWidgetManager appWidgetManager, int id, RemoteViews remoteViews, boolean n, String desc, double curTemp, double curWind){
		Log.e("debug", "widget setState");
		// When n is true the rain images are used. The photo is rounded with a 50 pixel radius
		// before it is sent.
		remoteViews.setImageViewBitmap(R.id.imageView1, roundCorner(BitmapFactory.decodeResource(context.getResources(), n?R.drawable.rain:R.drawable.sunny), 50));
		remoteViews.setImageViewResource(R.id.imageView2, n?R.drawable.wrain:R.drawable.wsunny);
		remoteViews.setTextViewText(R.id.state, desc);
		
		remoteViews.setViewVisibility(R.id.tv1, View.VISIBLE);
		// curWind arrives in knots from WeatherProvider; e.g. 9.72 prints as 9.7 kn.
		remoteViews.setTextViewText(R.id.tvwind, String.format("%.1f", curWind) + " kn");
		// curTemp is in kelvin; e.g. 293.15 K prints as 20°C and 68°F.
		remoteViews.setTextViewText(R.id.tvTemp, String.format("%.0f\u00b0C\n%.0f\u00b0F", curTemp-273.15, (curTemp-273.15)*1.8+32));
		remoteViews.setViewVisibility(R.id.rlWind, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.rlTemp, View.VISIBLE);
		appWidgetManager.updateAppWidget(id, remoteViews);
	}
	
	/**
	 * Data counts as ready when fetched within the last 30 minutes with lasterr 0. Otherwise it
	 * starts the service and polls once a second, up to 10 times, on a thread of its own.
	 */
	public void loaddata(AppWidgetManager awm, int id, RemoteViews rv){
		// The loading text is pushed first, so the widget shows it while data is fetched.
		resetState(awm, id, rv, 5);
		
		Log.e("debug", "widget loaddata");
		// 30*60*1000 is 1800000 ms; e.g. data fetched 20 minutes ago with lasterr 0 renders
		// without contacting the service.
		if(Config.getInstance().lastUpdate + 30*60*1000 > System.currentTimeMillis()
		&& Config.getInstance().lasterr == 0){
			Log.e("debug", "widget loaddata -> data ready");
			onDataReady(awm, id, rv);
		} else {
			// chiedi update al service
			Log.e("debug", "widget loaddata -> asking service update");
			Intent intent = new Intent(context, MyService.class);
			context.startService(intent);
			// aspetta 10 secondi, fuori dal thread principale che deve avviare il servizio
			new Thread(){
				public void run(){
					// n runs 0, 1000, ..., 9000, which gives ten one-second sleeps, about ten
					// seconds in all.
					for(int n=0; n<10000; n+=1000){
						try{
							Thread.sleep(1000);
						} catch (Exception e){}
				
						// ok, ricarica ora
						if(Config.getInstance().lastUpdate + 30*60*1000 > System.currentTimeMillis()
						&& Config.getInstance().lasterr == 0){
							Log.e("debug", "widget loaddata received");
							// loaddata repeats the same check and, finding it true, renders
							// through onDataReady.
							loaddata(awm, id, rv);
							return;
						}
					}
					// non sono riuscito ad aspettare, va in errore
					Log.e("debug", "widget loaddata error " + Config.getInstance().lasterr);
					// After about ten seconds without fresh data the widget shows the text for the
					// current lasterr. A 0 here, with stale lastUpdate, gives empty text.
					resetState(awm, id, rv, Config.getInstance().lasterr);
				}
			}.start();
		}
	}
	
	public void onDataReady(AppWidgetManager awm, int id, RemoteViews rv){
		Log.e("debug", "widget onDataReady");
		LinkedList<Stendi> result = Config.getInstance().stendi;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	Date currentLocalTime = cal.getTime();
		long now = currentLocalTime.getTime()/1000;
		
		// The current temperature and wind come from the first forecast entry; with an empty array
		// both stay 0.
		Weather[] forecast = Config.getInstance().forecast;
		double curTemp = 0;
		double curWind = 0;
		if(forecast.length>0){
			curTemp = forecast[0].temp;
			curWind = forecast[0].wind;
		}
		
		long stendiinizio = 0;
		long stendifine = 0;
		boolean stendiadesso = false;
		boolean una = false;
		
		int i=0;
		// una becomes true when the loop reaches the last span and that span has not ended. For
		// example, with three spans whose first two are passed over, the third sets it whether or
		// not it is go.
		for(Stendi s : result){
			if(s.end > now && i+1 == result.size())
				una = true;
			if(s.go && s.end > now){
				stendiinizio = s.start;
				stendifine = s.end;
				stendiadesso = s.start < now;
				break;
			}
			i++;
		}

		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		// When no go span was found both times are 0, the epoch start; the text built from them is
		// dropped further down.
		start.setTimeInMillis(1000*stendiinizio);
		end.setTimeInMillis(1000*stendifine);
		
		String desc = context.getString(R.string.posso_stendere);
		boolean si_no = stendiadesso;

		// While a span is under way the text names its end, otherwise its start, the same time
		// MyService passes to results.
		Calendar quando = si_no ? end : start;
		
		String ora = String.format("%02d:%02d", quando.get(Calendar.HOUR_OF_DAY), quando.get(Calendar.MINUTE));
		int dayofweek = quando.get(Calendar.DAY_OF_WEEK);
		String day = getLocDay(dayofweek);
		// The today and tomorrow words replace the weekday name; both compare by calendar date
		// only.
		if(sameDay(quando, Calendar.getInstance()))
			day = context.getString(R.string.oggi);
		Calendar domani = Calendar.getInstance();
		domani.add(Calendar.DAY_OF_MONTH, 1);
		if(sameDay(quando, domani))
			day = context.getString(R.string.domani);
		
		// $DAY$ and $HOUR$ are filled into the chosen string; e.g. a change tomorrow at 09:00 puts
		// the domani text and 09:00.
		desc = context.getString(si_no ? (una?R.string.posso_si_almeno:R.string.posso_si) : (una?R.string.posso_no_almeno:R.string.posso_no)).replace("$DAY$", day).replace("$HOUR$", ora);

		if(stendiinizio == 0)
			desc = "";
		
		// Span tags are dropped and </span><em> becomes a space. Then everything up to and
		// including the first '!' is cut; with no '!', indexOf gives -1 and the whole text stays.
		desc = desc.replace("<span>", "").replace("</span><em>", " ").replace("</em>", "");
		desc = desc.substring(desc.indexOf('!')+1);

		// setState takes a rain flag, so the rain images show whenever no go span is under way
		// now.
		setState(awm, id, rv, !si_no, desc, curTemp, curWind);
	}
	
	boolean sameDay(Calendar c1, Calendar c2){
		// The dates are compared as yyyyMMdd strings in the default time zone, so any two times on
		// the same local date match.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		return fmt.format(c1.getTime()).equals(fmt.format(c2.getTime()));
	}
	
	/**
	 * Maps Calendar.DAY_OF_WEEK, where Sunday is 1 and Monday is 2, to day1 for Monday through
	 * day7 for Sunday; any other value gives null.
	 */
	String getLocDay(int day){
		if(day == 2)
			return context.getString(R.string.day1);
		if(day == 3)
			return context.getString(R.string.day2);
		if(day == 4)
			return context.getString(R.string.day3);
		if(day == 5)
			return context.getString(R.string.day4);
		if(day == 6)
			return context.getString(R.string.day5);
		if(day == 7)
			return context.getString(R.string.day6);
		if(day == 1)
			return context.getString(R.string.day7);
		return null;
	}
}
