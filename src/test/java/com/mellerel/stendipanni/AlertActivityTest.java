/*
 * Drives AlertActivity under Robolectric, first reached through MainActivity's alert button and
 * then built directly to read the saved watch back. The tests check several things: a number of
 * hours sets Config.endWatch, saves it under "endwatch", starts MyService and closes the screen;
 * the second button clears the watch; and the prompt and hours field follow Config.endCurrent.
 */
package com.mellerel.stendipanni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class AlertActivityTest extends ProvaApp {
	static String testo(AlertActivity alert, int id) {
		return ((TextView) alert.findViewById(id)).getText().toString();
	}

	static boolean visibile(AlertActivity alert, int id) {
		return alert.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void avvisoImpostatoEAnnullatoDalloSchermo() throws Exception {
		// Rain falls only in the slots 8 and 11 hours after the start of this hour, so the screen
		// opens with the avviso1 prompt and no watch set.
		previsioni("-1 20 5 0", "2 22 3 0", "5 18 6 0", "8 16 4 2", "11 15 4 1");
		Avvio.posizione(45.46, 9.19);
		ActivityController<MainActivity> main = Avvio.avviaMain();
		main.get().findViewById(R.id.btnAlert).performClick();
		// Main is paused and stopped before the alert screen is built from the intent it started,
		// in the order Android would run them.
		main.pause().stop();
		ActivityController<AlertActivity> schermo = Robolectric.buildActivity(AlertActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		AlertActivity alert = schermo.get();
		assertEquals(String.format(app.getString(R.string.avviso1), 7), testo(alert, R.id.tvAvviso));
		assertTrue(visibile(alert, R.id.editText1) && visibile(alert, R.id.button1));
		assertEquals(app.getString(R.string.nonotifica), testo(alert, R.id.alertState));
		assertFalse(visibile(alert, R.id.button2));
		RoboMenu menu = new RoboMenu(alert);
		assertTrue(alert.onCreateOptionsMenu(menu));
		assertTrue(alert.onOptionsItemSelected(menu.findItem(R.id.action_settings)));

		((EditText) alert.findViewById(R.id.editText1)).setText("3");
		alert.findViewById(R.id.button1).performClick();
		// The watch should end 3 × 3,600,000 = 10,800,000 ms after the click; a minute's slack
		// covers the time between the click and this line.
		long ore3 = System.currentTimeMillis() + 3 * 3600000;
		assertTrue(Math.abs(Config.getInstance().endWatch - ore3) < 60000);
		assertEquals(Config.getInstance().endWatch, app.getSharedPreferences("stendipanni", 0).getLong("endwatch", 0));
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(String.format(app.getString(R.string.notifica), 3), ShadowToast.getTextOfLatestToast());
		assertTrue(alert.isFinishing());
		schermo.pause().stop().destroy();
		// Coming straight back to main from the alert screen shows no loading dialog.
		main.restart().resume();
		assertNull(main.get().dialog);

		alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
		// A fresh screen reads the saved watch. A few moments under 3 h remain and the text
		// expects 2 and 59, not 3 and 0, so the remaining time is cut down to whole minutes rather
		// than rounded.
		assertEquals(String.format(app.getString(R.string.sinotifica), 2, 59), testo(alert, R.id.alertState));
		assertTrue(visibile(alert, R.id.button2));
		alert.findViewById(R.id.button2).performClick();
		assertEquals(app.getString(R.string.nonotifica), testo(alert, R.id.alertState));
		assertFalse(visibile(alert, R.id.button2));
		// Cancelling saves 0 as the end; the default of -1 tells a saved 0 apart from a missing
		// key.
		assertEquals(0, app.getSharedPreferences("stendipanni", 0).getLong("endwatch", -1));
	}

	@Test
	public void ritornoDopoUnSecondoRicarica() throws Exception {
		previsioni("-1 20 5 0", "2 22 3 0");
		Avvio.posizione(45.46, 9.19);
		ActivityController<MainActivity> main = Avvio.avviaMain();
		// This acts as if the user came back from the alert screen 1.5 s ago: resuming then shows
		// the loading dialog, and the test hosts the app until the dialog goes.
		Config.getInstance().fromAlert = true;
		Config.getInstance().backAlertTime = System.currentTimeMillis() - 1500;
		main.pause().resume();
		assertNotNull(main.get().dialog);
		Avvio.ospita(0, 20000, () -> main.get().dialog == null);
	}

	@Test
	public void oreSecondoIlTempoECampoFiltrato() throws Exception {
		Config config = Config.getInstance();
		config.raining = true;
		// The current state lasts 5.5 h, so the prompt offers 5 whole hours.
		config.endCurrent = System.currentTimeMillis() + 5 * 3600000 + 1800000;
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
		assertEquals(String.format(app.getString(R.string.avviso2), 5), testo(alert, R.id.tvAvviso));
		EditText ore = alert.findViewById(R.id.editText1);
		// Edits the filter refuses leave the field empty: 6 and 0 are refused, and 5 is kept.
		ore.setText("6");
		assertEquals("", ore.getText().toString());
		ore.setText("0");
		assertEquals("", ore.getText().toString());
		ore.setText("5");
		assertEquals("5", ore.getText().toString());
		// With the field empty the button does nothing: the screen stays open, no service starts
		// and no watch is set.
		ore.setText("");
		alert.findViewById(R.id.button1).performClick();
		assertFalse(alert.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, config.endWatch);

		// With only 2.5 h left, the prompt, field and button are all hidden.
		config.endCurrent = System.currentTimeMillis() + 2 * 3600000 + 1800000;
		alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
		assertFalse(visibile(alert, R.id.tvAvviso) || visibile(alert, R.id.editText1) || visibile(alert, R.id.button1));
	}
}
