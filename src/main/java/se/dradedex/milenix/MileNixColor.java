package se.dradedex.milenix;

import java.awt.Color;

/**
 * The program's own colours.
 */
public final class MileNixColor {

	/** The background of text and views under a dark look and feel. */
	public static final Color text = new Color(43, 43, 43);

	private MileNixColor() {
	}
}
