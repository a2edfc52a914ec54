package se.dradedex.util;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public final class GraphicsUtilities {

	private GraphicsUtilities() {
	}

	/**
	 * A blank image of the same size and type as the given one.
	 */
	public static BufferedImage createEmptyImage(BufferedImage image) {
		ColorModel cm = image.getColorModel();
		return new BufferedImage(cm, cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight()),
				cm.isAlphaPremultiplied(), null);
	}
}
