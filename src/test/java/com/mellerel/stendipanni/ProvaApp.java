/*
 * Gives each test a Config reset to defaults, its own forecast file and server, and three helpers:
 * previsioni rewrites the file, avviaServizio runs MyService to the end of a refresh, and testo
 * builds the text the app shows for a slot.
 */
package com.mellerel.stendipanni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import meteo.ServerMeteo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where each test starts: Config as in a new process, and the weather stand-in serving what
 * previsioni writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProvaApp {
	Application app;
	File file;
	HttpServer server;

	@Before
	public void prepara() throws Exception {
		Config config = Config.getInstance();
		// Array.newInstance(type, 1)[0] is the type's default, so every instance field of the
		// singleton becomes 0, false or null; static fields are left as they are.
		for (Field f : Config.class.getDeclaredFields())
			if (!Modifier.isStatic(f.getModifiers()))
				f.set(config, Array.get(Array.newInstance(f.getType(), 1), 0));
		app = RuntimeEnvironment.getApplication();
		// Each test gets a new empty file and a server on a free loopback port, and the property
		// points WeatherProvider at that server.
		file = File.createTempFile("previsioni", ".txt");
		file.deleteOnExit();
		server = ServerMeteo.avvia(file);
		System.setProperty("stendipanni.meteo", ServerMeteo.indirizzo(server));
	}

	@After
	public void chiudi() {
		server.stop(0);
	}

	/** The forecast the stand-in serves, a slot a line: hours, °C, wind m/s, rain mm. */
	void previsioni(String... slot) throws IOException {
		// Calling with no arguments writes an empty file, which the server sends back as an empty
		// list.
		Files.write(file.toPath(), Arrays.asList(slot));
	}

	/** Starts MyService as the app does, and hosts it until its refresh is done. */
	void avviaServizio() throws InterruptedException {
		// Cleared first, so the wait cannot end on an earlier refresh's stamp.
		Config.getInstance().lastUpdate = 0;
		app.startService(new Intent(app, MyService.class));
		Avvio.ospita(0, 20000, () -> Config.getInstance().lastUpdate != 0 && !Avvio.servizio.get().updatingweather);
		// One more idle runs anything the service posted as it finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A posso_* or forecastdesc text for the slot ore hours after the start of the hour the
	 * forecast was served in; the forecasts' first slot is an hour before it.
	 */
	String testo(int id, int ore) {
		Calendar t = Calendar.getInstance();
		// forecast[0].time is in seconds and falls one hour before the hour start: ore 5 gives
		// time + 6 × 3600 s, which is 5 h after it.
		t.setTimeInMillis((Config.getInstance().forecast[0].time + (ore + 1) * 3600) * 1000);
		boolean oggi = t.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		return app.getString(id).replace("$DAY$", app.getString(oggi ? R.string.oggi : R.string.domani))
				.replace("$HOUR$", String.format("%02d:%02d", t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE)));
	}
}
