/*
 * Runs MainActivity against ServerMeteo and reads the page it loads into its WebView, plus the
 * temperature and wind views. Each forecast is chosen by where rain falls, so each test names the
 * answer the page must carry. aggiorna taps refresh and hosts the app until the loading dialog is
 * gone.
 */
package com.mellerel.stendipanni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends ProvaApp {
	static String testo(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	void aggiorna(MainActivity main) throws InterruptedException {
		main.findViewById(R.id.refresh).performClick();
		Avvio.ospita(0, 20000, () -> main.dialog == null);
	}

	@Test
	public void mostraLaRispostaConRigheTemperaturaEVento() throws Exception {
		// The slots are dry until 5 h, with rain at 5 and 8. The answer is posso_si up to slot 5,
		// and prev holds a dry entry with slot 5's time and a rainy one with slot 8's.
		previsioni("-1 20 5 0", "2 22 3 0", "5 18 6 2.5", "8 16 4 1");
		Avvio.posizione(45.46, 9.19);
		MainActivity main = Avvio.avviaMain().get();
		String html = Avvio.pagina(main);
		assertTrue(html.contains("<h1>" + app.getString(R.string.posso_stendere) + "</h1>"));
		assertTrue(html.contains("var adesso = {\"raining\":false, \"desc\":\"" + testo(R.string.posso_si, 5) + "\"};"));
		assertTrue(html.contains("var prev = [{\"raining\":false, \"desc\":\"" + testo(R.string.forecastdesc, 5)
				+ "\"},{\"raining\":true, \"desc\":\"" + testo(R.string.forecastdesc, 8) + "\"}];"));
		assertTrue(html.contains("var ora = \"" + app.getString(R.string.adesso) + "\";"));
		// 20 °C is also shown as 20 × 9/5 + 32 = 68 °F, on a second line.
		assertEquals("20°C\n68°F", testo(main, R.id.tvTemp));
		// 5 m/s × 1.944 = 9.72, shown in knots to one decimal.
		assertEquals("9.7 kn", testo(main, R.id.tvwind));
	}

	@Test
	public void risposteNoAlmenoENoebasta() throws Exception {
		Avvio.posizione(45.46, 9.19);
		// Rain now, dry at 2 h, then rain again at 5 h gives posso_no with slot 2's time.
		previsioni("-1 20 5 3", "2 22 3 0", "5 18 6 2.5", "8 16 4 1");
		MainActivity main = Avvio.avviaMain().get();
		assertTrue(Avvio.pagina(main).contains("\"raining\":true, \"desc\":\"" + testo(R.string.posso_no, 2)));
		// Rain now, then dry from 2 h to the end of the data, gives posso_no_almeno.
		previsioni("-1 20 5 3", "2 22 3 0", "5 18 6 0");
		aggiorna(main);
		assertTrue(Avvio.pagina(main).contains("\"raining\":true, \"desc\":\"" + testo(R.string.posso_no_almeno, 2)));
		// Dry throughout gives posso_si_almeno with the last slot, 2 h.
		previsioni("-1 20 5 0", "2 22 3 0");
		aggiorna(main);
		assertTrue(Avvio.pagina(main).contains("\"raining\":false, \"desc\":\"" + testo(R.string.posso_si_almeno, 2)));
		// Rain in every slot gives noebasta, with no time.
		previsioni("-1 20 5 3", "2 22 3 1");
		aggiorna(main);
		assertTrue(Avvio.pagina(main).contains("\"raining\":true, \"desc\":\"" + app.getString(R.string.noebasta)));
	}

	@Test
	public void aggiornaMostraCioCheIlServerDiceOra() throws Exception {
		Avvio.posizione(45.46, 9.19);
		previsioni("-1 20 5 0", "2 22 3 0", "5 18 6 2.5", "8 16 4 1");
		MainActivity main = Avvio.avviaMain().get();
		// A refresh must fetch this new forecast: rain now, and 10 °C shown as 50 °F.
		previsioni("-1 10 2 3", "2 12 3 0", "5 18 6 2.5", "8 16 4 1");
		aggiorna(main);
		assertTrue(Avvio.pagina(main).contains(testo(R.string.posso_no, 2)));
		assertEquals("10°C\n50°F", testo(main, R.id.tvTemp));
	}

	@Test
	public void datiRecentiRiusatiSenzaScaricare() throws Exception {
		Avvio.posizione(45.46, 9.19);
		previsioni("-1 20 5 0", "2 22 3 0", "5 18 6 2.5", "8 16 4 1");
		ActivityController<MainActivity> controller = Avvio.avviaMain();
		// Data just loaded is reused. Resuming starts no service, so the dry forecast still shows
		// even though the server now serves rain.
		previsioni("-1 10 2 3", "2 12 3 3");
		controller.pause().resume();
		assertNull(shadowOf(app).peekNextStartedService());
		Avvio.ospita(0, 20000, () -> controller.get().dialog == null);
		assertTrue(Avvio.pagina(controller.get()).contains(testo(R.string.posso_si, 5)));
	}

	@Test
	public void ricreataMentreLAvvisoEApertoCarica() throws Exception {
		previsioni("-1 20 5 0", "2 22 3 0", "5 18 6 2.5", "8 16 4 1");
		Avvio.posizione(45.46, 9.19);
		// Main is destroyed and the alert screen is left paused; a new main must still load and
		// show the forecast.
		Avvio.avviaMain().pause().stop().destroy();
		Robolectric.buildActivity(AlertActivity.class).setup().pause();
		MainActivity main = Avvio.avviaMain().get();
		assertTrue(Avvio.pagina(main).contains(testo(R.string.posso_si, 5)));
	}

	@Test
	public void erroriSullaPaginaDiErrore() throws Exception {
		// No location given: the page shows status2 and the temperature block is hidden. An empty
		// list then gives status4, and a stopped server gives status3, the same codes
		// Config.lasterr takes in MyServiceTest.
		previsioni("-1 20 5 0", "2 22 3 0");
		MainActivity main = Avvio.avviaMain().get();
		assertTrue(Avvio.pagina(main).contains("<p>" + app.getString(R.string.status2) + "</p>"));
		assertFalse(main.findViewById(R.id.rlTemp).isShown());
		Avvio.posizione(45.46, 9.19);
		previsioni();
		aggiorna(main);
		assertTrue(Avvio.pagina(main).contains("<p>" + app.getString(R.string.status4) + "</p>"));
		server.stop(0);
		aggiorna(main);
		assertTrue(Avvio.pagina(main).contains("<p>" + app.getString(R.string.status3) + "</p>"));
	}

	@Test
	public void ilBannerSegueLAttivita() throws Exception {
		previsioni("-1 20 5 0", "2 22 3 0");
		Avvio.posizione(45.46, 9.19);
		ActivityController<MainActivity> controller = Avvio.avviaMain();
		TextView banner = controller.get().findViewById(R.id.adView);
		// The banner's text shows the last call the activity made on it, so pause, resume and
		// destroy must follow the activity's own.
		assertEquals("annuncio", banner.getText().toString());
		controller.pause();
		assertEquals("annuncio in pausa", banner.getText().toString());
		controller.resume();
		Avvio.ospita(0, 20000, () -> controller.get().dialog == null);
		assertEquals("annuncio", banner.getText().toString());
		controller.pause().stop().destroy();
		assertEquals("", banner.getText().toString());
	}
}
