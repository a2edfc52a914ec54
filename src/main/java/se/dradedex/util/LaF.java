package se.dradedex.util;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Facts about the look and feel in use.
 */
public final class LaF {

	private LaF() {
	}

	/**
	 * True when the look and feel paints its panels dark (their luminance below the middle).
	 */
	public static boolean isDark() {
		Color background = UIManager.getColor("Panel.background");
		return background != null
				&& 299 * background.getRed() + 587 * background.getGreen() + 114 * background.getBlue() < 128000;
	}
}
