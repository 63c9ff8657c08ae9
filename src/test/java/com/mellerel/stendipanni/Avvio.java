/*
 * Runs the whole app with no phone. The test classes reuse posizione, avviaMain, ospita, pagina
 * and immagine. ospita is the one loop that lets work finish: it turns queued service starts into
 * MyService calls and idles the main looper. The static servizio carries the service from one call
 * to the next.
 */
package com.mellerel.stendipanni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import meteo.ServerMeteo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric plays Android, and this class does the host's part. It serves the
 * forecast file -Dprevisioni through the weather stand-in, gives the phone the location -Dlat
 * -Dlon (none without them), launches MainActivity as the launcher would, adds one home-screen
 * widget and prints what the main screen, the widget and the notification area show. It is not a
 * test: `mvn test -Dtest=Avvio` runs it, plain `mvn test` does not.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {
	/**
	 * This field is held across calls and tests. ospita replaces it when it belongs to an
	 * Application from an earlier test, and ProvaApp.avviaServizio reads its updatingweather.
	 */
	static ServiceController<MyService> servizio;

	@Test
	public void avvia() throws Exception {
		// Without -Dprevisioni, the file path is taken relative to the working directory.
		HttpServer server = ServerMeteo.avvia(new File(System.getProperty("previsioni", "stubs/previsioni.txt")));
		System.setProperty("stendipanni.meteo", ServerMeteo.indirizzo(server));
		// -Dlat needs -Dlon as well; without it, parseDouble gets null and throws.
		if (System.getProperty("lat") != null)
			posizione(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
		MainActivity main = avviaMain().get();
		int widget = shadowOf(AppWidgetManager.getInstance(main)).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		// The widget starts on the loading text. Wait at least 0.5 s, then until it shows
		// something else, for at most 20 s.
		ospita(500, 20000, () -> !widget(widget).contains(main.getString(R.string.loading)));
		System.out.println("\n== Schermata principale ==\n" + schermo(main));
		System.out.println("== Widget ==\n" + widget(widget));
		System.out.println("== Notifiche ==\n" + notifiche());
		server.stop(0);
	}

	/** Gives the phone a last known location. */
	static void posizione(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// This sets the fix for the GPS provider only, through Robolectric's shadow; setting null
		// leaves no fix, as LocationProviderTest does.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** Launches MainActivity as the launcher would, and hosts it until its loading dialog is gone. */
	static ActivityController<MainActivity> avviaMain() throws InterruptedException {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Returns after 20 s even if the dialog stays, so callers must check the result
		// themselves.
		ospita(0, 20000, () -> main.get().dialog == null);
		return main;
	}

	/**
	 * The host: creates MyService once and starts it for each startService the app makes, and runs
	 * the main looper while the app's threads work, for at least min ms, then until fatto holds or
	 * max ms have passed.
	 */
	static void ospita(long min, long max, BooleanSupplier fatto) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long inizio = System.currentTimeMillis();
		while (true) {
			Intent intent;
			// Drains every start queued since the last round; each one becomes one startCommand on
			// the same controller.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Each test has a new Application, so a controller left from an earlier test is
				// rebuilt from the current intent.
				if (servizio == null || servizio.get().getApplication() != app)
					servizio = Robolectric.buildService(MyService.class, intent).create();
				servizio.startCommand(0, 0);
			}
			// Runs the tasks due on the main looper, which is how results posted from the app's
			// other threads reach the UI.
			shadowOf(Looper.getMainLooper()).idle();
			long t = System.currentTimeMillis() - inizio;
			// && binds first. With min 500 and max 20000: at t = 300 fatto is not asked, at t =
			// 600 a true fatto returns, and at t ≥ 20000 the loop returns whatever fatto says.
			if (t >= max || t >= min && fatto.getAsBoolean())
				return;
			// Gives the app's worker threads real time to run, since the looper is only idled by
			// hand.
			Thread.sleep(50);
		}
	}

	/** The page in the main screen's WebView, as its script shows it, with temperature and wind. */
	static String schermo(MainActivity main) {
		String html = pagina(main);
		StringBuilder s = new StringBuilder();
		Matcher domanda = Pattern.compile("<h1>(.*?)</h1>").matcher(html);
		// A page with no <h1> is an error page: strip the style block and tags and return its
		// text.
		if (!domanda.find())
			return html.replaceAll("<style>.*</style>|<[^>]+>", " ").trim() + "\n";
		s.append(domanda.group(1)).append('\n');
		// Matches each raining/desc pair in the page's script, "adesso" first and then each "prev"
		// entry; the first is labelled "Adesso" and the rest are indented.
		Matcher riga = Pattern.compile("\"raining\":(\\w+), \"desc\":\"(.*?)\"").matcher(html);
		for (String prima = "Adesso: "; riga.find(); prima = "  ")
			s.append(prima).append(riga.group(1).equals("true") ? "[pioggia] " : "[asciutto] ")
					.append(riga.group(2).replaceAll("<[^>]+>", " ").replaceAll(" +", " ").trim()).append('\n');
		// testo gives "" for hidden views, so a hidden temperature block prints as blanks.
		return s.append(testo(main.findViewById(R.id.tvTemp)).replace('\n', ' ')).append("  ")
				.append(testo(main.findViewById(R.id.tvwind))).append('\n').toString();
	}

	/** The page last loaded in the main screen's WebView. */
	static String pagina(MainActivity main) {
		// Only pages given through loadDataWithBaseURL are seen here.
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	/** The drawable resource the widget's small picture shows. */
	static int immagine(View widget) {
		// Gives the resource id the drawable was created from, which tests compare with R.drawable
		// values.
		return shadowOf(((ImageView) widget.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId();
	}

	/** The widget's picture, its text, temperature and wind. */
	static String widget(int id) {
		View v = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
		// getResourceEntryName turns the picture's id into its name, such as wsunny.
		return "[" + v.getResources().getResourceEntryName(immagine(v)) + "] " + testo(v.findViewById(R.id.state)).trim()
				+ "\n" + testo(v.findViewById(R.id.tvTemp)).replace('\n', ' ') + "  " + testo(v.findViewById(R.id.tvwind)) + "\n";
	}

	static String notifiche() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		StringBuilder s = new StringBuilder();
		for (Notification n : shadowOf(nm).getAllNotifications())
			s.append(shadowOf(n).getContentTitle()).append(": ").append(shadowOf(n).getContentText()).append('\n');
		// Prints "nessuna" when the notification area is empty.
		return s.length() == 0 ? "nessuna\n" : s.toString();
	}

	/** A view's text, or nothing when it or the layout holding it is hidden. */
	static String testo(View v) {
		// Looks at the direct parent only, so a view hidden further up still counts as shown.
		boolean visibile = v.getVisibility() == View.VISIBLE && ((View) v.getParent()).getVisibility() == View.VISIBLE;
		return visibile ? ((TextView) v).getText().toString() : "";
	}
}
