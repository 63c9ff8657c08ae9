/*
 * Android calls filter for each edit of the field. It builds the text the edit would leave, then
 * returns null to keep the edit as typed, or an empty string to put nothing in place of the edited
 * range.
 */
package com.mellerel.stendipanni;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only an edit that leaves the field empty or holding a number from min to max.
 */
public class InputFilterMinMax implements InputFilter {
	private int min, max;

	public InputFilterMinMax(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Example: dest "1" with the caret at its end and "2" typed gives "12", which is refused
		// when max is 5.
		String testo = "" + dest.subSequence(0, dstart) + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		try {
			int n = Integer.parseInt(testo);
			if (n >= min && n <= max)
				return null;
		} catch (NumberFormatException e) {
			if (testo.isEmpty())
				return null;
		}
		return "";
	}
}
