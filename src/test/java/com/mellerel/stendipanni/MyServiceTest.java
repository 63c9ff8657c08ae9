/*
 * Starts MyService through ProvaApp.avviaServizio and checks what a refresh leaves behind:
 * Config's forecast, spans and error code, the saved prefs, the widget update broadcast, and a
 * notification when the weather turns while a watch set by avviso is running.
 */
package com.mellerel.stendipanni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class MyServiceTest extends ProvaApp {
	/** Sets the watch to end ore hours from now and the state saved for now, as AlertActivity does. */
	void avviso(double ore, boolean raining) {
		Config config = Config.getInstance();
		config.load(app);
		// 6.5 h gives 23,400,000 ms; 0 ends the watch now.
		config.endWatch = System.currentTimeMillis() + (long) (ore * 3600000);
		config.raining = raining;
		config.save();
	}

	NotificationManager notifiche() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void avvioScaricaSalvaEAggiornaIWidget() throws Exception {
		previsioni("-1 20 5 0", "2 22 3 0", "5 18 6 2", "8 16 4 1");
		Avvio.posizione(45.46, 9.19);
		avviso(1, false);
		avviaServizio();
		Config config = Config.getInstance();
		assertEquals(0, config.lasterr);
		assertEquals(4, config.forecast.length);
		assertEquals(2, config.stendi.size());
		// The test's first broadcast is the widget update sent to MyWidgetProvider.
		Intent widget = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget.getAction());
		assertEquals(MyWidgetProvider.class.getName(), widget.getComponent().getClassName());

		long endWatch = config.endWatch;
		// prepara resets Config to defaults; load then reads back what the service saved: the
		// position and the unchanged watch end.
		prepara();
		config.load(app);
		assertEquals(45.46f, config.lat, 0);
		assertEquals(9.19f, config.lon, 0);
		assertEquals(endWatch, config.endWatch);
	}

	@Test
	public void unErroreSalvaIlSuoCodice() throws Exception {
		previsioni("-1 20 5 0", "2 22 3 0");
		avviaServizio();
		assertEquals(2, Config.getInstance().lasterr);
		Avvio.posizione(45.46, 9.19);
		server.stop(0);
		avviaServizio();
		assertEquals(3, Config.getInstance().lasterr);
	}

	@Test
	public void notificaSeIlTempoCambiaDuranteLAvviso() throws Exception {
		// It is raining now, dry at 2 and 5 h, and raining at 8 h. The 3 h watch was saved as dry,
		// so the service sees a change, posts notification 123 and clears the saved watch to 0.
		previsioni("-1 15 4 2", "2 15 4 0", "5 15 4 0", "8 15 4 1");
		Avvio.posizione(45.46, 9.19);
		avviso(3, false);
		avviaServizio();
		Notification n = shadowOf(notifiche()).getNotification(123);
		assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
		assertEquals(app.getString(R.string.meteochange), shadowOf(n).getContentText());
		assertEquals(R.drawable.rainicon, n.getSmallIcon().getResId());
		Intent[] tocco = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(MainActivity.class.getName(), tocco[tocco.length - 1].getComponent().getClassName());
		assertEquals(0, app.getSharedPreferences("stendipanni", 0).getLong("endwatch", -1));

		// Opening main removes the notification.
		Avvio.avviaMain();
		assertTrue(shadowOf(notifiche()).getAllNotifications().isEmpty());
	}

	@Test
	public void avvisoSoloConAvvisoECambio() throws Exception {
		// Dry until 5 h. A watch ending now posts nothing, and a 3 h watch ends before the rain;
		// only the 6.5 h watch reaches it.
		previsioni("-1 15 4 0", "2 15 4 0", "5 15 4 2", "8 15 4 1");
		Avvio.posizione(45.46, 9.19);
		avviso(0, true);
		avviaServizio();
		avviso(3, false);
		avviaServizio();
		assertNull(shadowOf(notifiche()).getNotification(123));
		avviso(6.5, false);
		avviaServizio();
		assertNotNull(shadowOf(notifiche()).getNotification(123));
	}
}
