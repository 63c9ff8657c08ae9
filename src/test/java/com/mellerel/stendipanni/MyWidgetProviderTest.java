/*
 * Checks the home-screen widget against ServerMeteo through Robolectric's AppWidgetManager shadow.
 * The tests cover its picture, answer text, temperature and wind after each refresh, its loading
 * and error states, and what its two tap areas do.
 */
package com.mellerel.stendipanni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class MyWidgetProviderTest extends ProvaApp {
	ShadowAppWidgetManager widget() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	static String testo(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void mostraLaRispostaAOgniAggiornamento() throws Exception {
		previsioni("-1 20 5 0", "2 22 3 0", "5 18 6 2", "8 16 4 1");
		Avvio.posizione(45.46, 9.19);
		avviaServizio();
		int id = widget().createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		View v = widget().getViewFor(id);
		assertEquals(R.drawable.wsunny, Avvio.immagine(v));
		// The widget shows the posso_si text with its tags removed, and with everything up to and
		// including the first "!" and the spaces after it dropped.
		assertEquals(testo(R.string.posso_si, 5).replaceAll("<[^>]+>", "").replaceFirst(".*?! *", ""), testo(v, R.id.state).trim());
		assertEquals("20°C\n68°F", testo(v, R.id.tvTemp));
		assertEquals("9.7 kn", testo(v, R.id.tvwind));
		// tv1 shows once there is data.
		assertEquals(View.VISIBLE, v.findViewById(R.id.tv1).getVisibility());

		previsioni("-1 10 2 3", "2 12 3 0", "5 18 6 2.5", "8 16 4 1");
		avviaServizio();
		v = widget().getViewFor(id);
		// Rain now turns the picture to wrain and the answer to posso_no at 2 h.
		assertEquals(R.drawable.wrain, Avvio.immagine(v));
		assertEquals(testo(R.string.posso_no, 2).replaceAll("<[^>]+>", "").replaceFirst(".*?! *", ""), testo(v, R.id.state).trim());
	}

	@Test
	public void senzaDatiAttendeIlServizioSenzaBloccare() throws Exception {
		previsioni("-1 20 5 0", "2 22 3 0");
		Avvio.posizione(45.46, 9.19);
		int id = widget().createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		// No data yet, so the widget shows loading. Hosting for at least 2.5 s then runs the
		// service that the widget's creation queued, with no start from the test, until tv1 shows.
		assertEquals(app.getString(R.string.loading), testo(widget().getViewFor(id), R.id.state));
		Avvio.ospita(2500, 20000, () -> widget().getViewFor(id).findViewById(R.id.tv1).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.wsunny, Avvio.immagine(widget().getViewFor(id)));
	}

	@Test
	public void senzaDatiMostraLoStato() throws Exception {
		Avvio.posizione(45.46, 9.19);
		// The server is down before the first refresh: the widget shows status3 and the rain icon,
		// and the temperature block is GONE.
		server.stop(0);
		avviaServizio();
		int id = widget().createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		Avvio.ospita(0, 20000, () -> !testo(widget().getViewFor(id), R.id.state).equals(app.getString(R.string.loading)));
		View v = widget().getViewFor(id);
		assertEquals(app.getString(R.string.status3), testo(v, R.id.state));
		assertEquals(R.drawable.rainicon, Avvio.immagine(v));
		assertEquals(View.GONE, v.findViewById(R.id.rlTemp).getVisibility());
	}

	@Test
	public void tocchiAggiornanoEApronoLApp() throws Exception {
		previsioni("-1 20 5 0", "2 22 3 0");
		Avvio.posizione(45.46, 9.19);
		avviaServizio();
		int id = widget().createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		// Tapping rl1 broadcasts an update naming only this widget; tapping tv1 opens
		// MainActivity.
		widget().getViewFor(id).findViewById(R.id.rl1).performClick();
		Intent aggiorna = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, aggiorna.getAction());
		assertArrayEquals(new int[] {id}, aggiorna.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		widget().getViewFor(id).findViewById(R.id.tv1).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
