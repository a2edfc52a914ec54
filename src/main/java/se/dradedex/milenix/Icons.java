package se.dradedex.milenix;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The program's icons. No art is shipped: every icon is a blank placeholder of the asked size.
 */
public final class Icons {

	public static final int SMALL = 16;

	private Icons() {
	}

	/**
	 * A small icon of the program's own set, by name.
	 */
	public static Icon small(String name) {
		return blank(SMALL);
	}

	/**
	 * An icon beside the given class, at the given size.
	 */
	public static Icon get(Class<?> owner, String path, int size) {
		return blank(size);
	}

	private static Icon blank(int size) {
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}
}
