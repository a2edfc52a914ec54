package net.milenix.filters.flower;

import java.awt.image.BufferedImage;
import java.util.function.IntUnaryOperator;

public class ColorAdjustment {
	/**
	 * Brightness and contrast in percent, -100..100. Brightness moves each channel that share of
	 * the way to white, or below 0 scales it toward black (100 gives white, -100 black); contrast
	 * then tilts the channels around the middle with a slope of tan((1 + contrast / 100) * 45
	 * degrees) (-100 gives flat grey, 100 pushes every channel to 0 or 255). Answers a new image.
	 */
	public BufferedImage applyBrightnessAndContrast(BufferedImage bi, double brightness, double contrast) {
		double slope = Math.tan((1 + contrast / 100) * Math.PI / 4);
		int[] lut = new int[256];
		for (int v = 0; v < 256; v++) {
			double b = brightness < 0 ? v * (1 + brightness / 100) : v + (255 - v) * brightness / 100;
			lut[v] = channel((b - 127.5) * slope + 127.5);
		}
		return map(bi, p -> (p & 0xff000000) | lut[(p >> 16) & 0xff] << 16 | lut[(p >> 8) & 0xff] << 8 | lut[p & 0xff]);
	}

	/**
	 * Saturation in percent, -100..100: each channel moves away from the pixel's luminance by
	 * that share (-100 gives grey, 100 doubles the distance). Answers a new image.
	 */
	public BufferedImage applySaturation(BufferedImage bi, double saturation) {
		double factor = 1 + saturation / 100;
		return map(bi, p -> {
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			double l = 0.299 * r + 0.587 * g + 0.114 * b;
			return (p & 0xff000000) | channel(l + (r - l) * factor) << 16
					| channel(l + (g - l) * factor) << 8 | channel(l + (b - l) * factor);
		});
	}

	/** A new image of the same type with each ARGB pixel put through the given function. */
	private static BufferedImage map(BufferedImage bi, IntUnaryOperator pixel) {
		BufferedImage dstImg = new BufferedImage(bi.getWidth(), bi.getHeight(), bi.getType());
		int[] row = new int[bi.getWidth()];
		for (int y = 0; y < bi.getHeight(); y++) {
			bi.getRGB(0, y, row.length, 1, row, 0, row.length);
			for (int x = 0; x < row.length; x++)
				row[x] = pixel.applyAsInt(row[x]);
			dstImg.setRGB(0, y, row.length, 1, row, 0, row.length);
		}
		return dstImg;
	}

	private static double clamp(double v) {
		return Math.max(0, Math.min(255, v));
	}

	private static int channel(double v) {
		return (int) Math.round(clamp(v));
	}
}
