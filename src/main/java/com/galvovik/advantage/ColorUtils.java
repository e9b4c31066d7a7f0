/*
 * Maps the debug flag, and for dialogs the ad state, to colors. Debug mode returns visible
 * highlights; normal mode mostly returns transparent or plain colors.
 */
package com.galvovik.advantage;

import android.graphics.Color;

import com.galvovik.advantage.util.Enum.States;
import com.galvovik.advantage.util.Log;

class ColorUtils {
	static int getBlueHighlight(boolean isDebugging) {
		if (isDebugging) {
			return Color.BLUE;
		} else {
			return Color.TRANSPARENT;
		}
	}

	static int getGreenHighlight(boolean isDebugging) {
		if (isDebugging) {
			return Color.argb(155, 0, 117, 0);
		} else {
			return Color.TRANSPARENT;
		}
	}

	static int getYellowHighlight(boolean isDebugging) {
		if (isDebugging) {
			return Color.argb(155, 255, 255, 0);
		} else {
			return Color.TRANSPARENT;
		}
	}

	static int getSelectionColor(boolean isDebugging) {
		if (isDebugging) {
			return Color.BLUE;
		} else {
			return Color.WHITE;
		}
	}

	/**
	 * In normal mode EXPANDED gives dark gray, RESIZED gives transparent, and other states give
	 * white. A null state throws in the switch, is caught, and ends as transparent.
	 */
	static int getDialogColor(boolean isDebugging, States state) {
		if (isDebugging) {
			return Color.argb(70, 204, 0, 102);
		} else {
			try {
				switch (state) {
				case EXPANDED:
					return Color.DKGRAY;
				case RESIZED:
					return Color.TRANSPARENT;
				default:
					return Color.WHITE;
				}
			} catch (Exception e) {
				Log.w("Could not set the dialog color properly. " + e.getMessage());
			}
		}
		return Color.TRANSPARENT;
	}

	static int getDefaultOverlayColor() {
		return Color.argb(50, 0, 0, 255);
	}
}
