package net.milenix.filters.flower;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ColortypeConvertion {
	/**
	 * Answers a copy of the image in the given BufferedImage type, e.g. a byte-based JPEG or
	 * greyscale photo as TYPE_INT_RGB, so the blend composites can work on it.
	 */
	public BufferedImage convertType(BufferedImage bi, int type) {
		BufferedImage dstImg = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		Graphics2D g = dstImg.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return dstImg;
	}
}
