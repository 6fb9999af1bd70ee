package com.bridavan.elmscantoyota;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * This class provides the ability to perform some functions that
 * require knowledge and access to the display screen. 
 *
 */
public class DisplayUtils {
	
	/**
	 * Stays null until init is called with a non-null context.
	 */
	private static DisplayMetrics displayMetrics;

	/**
	 * Converts device independent pixels to physical pixels.
	 *
	 * @param dp The dp value to convert to physical pixels.
	 * @return physical pixels as a float value.
	 */
	static public float dpToPx(float dp) {

		// Before init, dp values pass through unchanged, as if the density scale were 1.
		if (displayMetrics == null) {
			return dp;
		}
		// 160 dpi is the baseline density. At 480 dpi, 10 dp gives 30 px.
		return dp * (displayMetrics.densityDpi / 160f);
	}

	/**
	 * Return a floating point number as a string, with trailing zeros removed.
	 * @param value The floating point value.
	 * @param precision How many digits to show after the decimal.
	 * @param padded Whether a non-negative value gets a leading space.
	 * @return A string representation of the number.
	 */
	public static String formatNumber(float value, int precision, boolean padded) {
		
		String returnValue;
		
		if (precision < 1) {
			// Casting truncates toward zero, so 2.9 gives "2" and -2.9 gives "-2".
			returnValue = Integer.toString((int)value);
		} else {
			// Make sure that the counter is a floating point number
			// with the appropriate number of digits after the decimal
			String format;
			if (value >= 0 && padded) {
				// The leading space lines non-negative values up with negatives, which start with
				// a minus sign.
				format = " %." + precision + "f";
			} else {
				format = "%." + precision + "f";
			}
			returnValue = String.format(format, value);
			// Trailing zeros are dropped, plus the separator if nothing remains after it: "1.500"
			// becomes "1.5", "2.000" becomes "2". A comma is checked because the format follows
			// the default locale.
			for (int i = returnValue.length(); --i >= 0;) {
				if (returnValue.charAt(i) != '0') {
					if (returnValue.charAt(i) == '.' || returnValue.charAt(i) == ',') {
						returnValue = returnValue.substring(0, i);
					} else {
						returnValue = returnValue.substring(0, i + 1);
					}
					break;
				}
			}
		}
		return (returnValue);
	}

	static public void init(Context context) {
		if (context != null) {
			displayMetrics = context.getResources().getDisplayMetrics();
		}
	}
}
