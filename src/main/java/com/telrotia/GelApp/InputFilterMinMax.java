package com.telrotia.GelApp;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps an EditText's whole-number value within min..max. The bounds are given as text and read as
 * ints, as the callers read the field back with Integer.parseInt.
 */
public class InputFilterMinMax implements InputFilter {

	private int min, max;

	public InputFilterMinMax(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		try {
			// The text the field would hold once this edit is applied: the part of dest before the
			// replaced range, the new characters, then the rest of dest.
			String result = dest.subSequence(0, dstart).toString()
					+ source.subSequence(start, end).toString()
					+ dest.subSequence(dend, dest.length()).toString();
			int input = Integer.parseInt(result);
			// null accepts the edit as typed.
			if (input >= min && input <= max) {
				return null;
			}
		} catch (NumberFormatException e) {
		}
		// "" drops the typed characters. A deletion already has an empty source, so it always
		// goes through and the field can still be emptied.
		return "";
	}
}
