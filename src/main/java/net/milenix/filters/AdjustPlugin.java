package net.milenix.filters;

import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JPanel;

import net.milenix.filterManager.FilterProperties;
import net.milenix.filterManager.StatefulFilter;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * Adjusts brightness, contrast, highlights, shadows, whites, blacks,
 * saturation, vibrance, warmth and tint of an image.
 *
 * <p>White balance gains are applied in linear light; the tone curve works
 * on the luminance and keeps the pixel's hue as colors brighten.
 */
public class AdjustPlugin extends BasicFilter implements StatefulFilter {
	private static final long serialVersionUID = 1L;

	/** Single settings, -100..100. */
	private int brightness, contrast, highlights, shadows, whites, blacks,
			saturation, vibrance, warmth, tint;
	private transient AdjustControl control;
	private transient boolean picking;
	private static Object lastStored;

	/** Full-scale reach of each setting. */
	static final double BRIGHTNESS_REACH = 1.6, CONTRAST_REACH = 2.0,
			SHADOWS_REACH = 1.5, LEVELS_REACH = 1.3, WARMTH_REACH = 2.5,
			COLOR_REACH = 1.5;
	/** Full brightness: how many stops of gamma it reaches. */
	static final double BRIGHTNESS_STOPS = 1.2;
	/** How far contrast and shadows/highlights move the curve's points. */
	static final double CONTRAST_STEP = 0.10, SHADOWS_STEP = 0.16;
	/** Levels: black/white clip off this much of the range; the other pole
	 * fades this much into 0 or 1. */
	static final double LEVELS_CLIP = 0.30, LEVELS_FADE = 0.12;
	/** Medians outside this band get lifted or lowered. */
	static final double DARKEST_MEDIAN = 0.30, BRIGHTEST_MEDIAN = 0.58;

	public AdjustPlugin() {
		this(true);
	}

	/**
	 * With full false, the instance only holds settings for autoSettings; no names or icon are
	 * loaded.
	 */
	private AdjustPlugin(boolean full) {
		if (!full)
			return;
		name = Msg.getString(this, "filters.adjust.name");
		shortName = Msg.getString(this, "filters.adjust.shortName");
		icon = Icons.get(AdjustPlugin.class, "icons/adjust.svg", Icons.SMALL);
		author = "Jordan Sample";
		version = "1.0";
		description = Msg.getString(this, "filters.adjust.description");
		category = FilterProperties.FilterCategory.ADVANCED;
		prescale = false;
		postscale = true;
	}

	@Override
	public JPanel getControls() {
		if (control == null)
			control = new AdjustControl(this);
		return control;
	}

	@Override
	public void setPreviewImage(BufferedImage bi) {
		picking = false;
		super.setPreviewImage(bi);
		if (control != null)
			control.sync();
	}

	// --- stored presets ---

	public void stored() {
		// lastStored is static, so a stored preset is shared by all instances.
		lastStored = state();
	}

	static boolean hasLast() {
		return lastStored != null;
	}

	/** Restores the last stored adjustment and renders the preview. */
	void useLast() {
		if (lastStored != null)
			adjust(() -> restore(lastStored));
	}

	public Object state() {
		return List.of(brightness, contrast, highlights, shadows, whites,
				blacks, saturation, vibrance, warmth, tint);
	}

	public void restore(Object state) {
		// Expects the list from state(): ten Integers in that order.
		List<?> s = (List<?>) state;
		brightness = (Integer) s.get(0);
		contrast = (Integer) s.get(1);
		highlights = (Integer) s.get(2);
		shadows = (Integer) s.get(3);
		whites = (Integer) s.get(4);
		blacks = (Integer) s.get(5);
		saturation = (Integer) s.get(6);
		vibrance = (Integer) s.get(7);
		warmth = (Integer) s.get(8);
		tint = (Integer) s.get(9);
	}

	public boolean isNeutral() {
		return brightness == 0 && contrast == 0 && highlights == 0
				&& shadows == 0 && whites == 0 && blacks == 0
				&& saturation == 0 && vibrance == 0 && warmth == 0
				&& tint == 0;
	}

	// --- rendering ---

	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		// Neutral settings return the input untouched. Otherwise the image is changed in place and
		// returned.
		if (isNeutral())
			return bi;
		Adjustment adjustment = adjustment();
		if (!applyToPixels(bi, adjustment))
			applyByRows(bi, adjustment);
		return bi;
	}

	Adjustment adjustment() {
		// The tone step runs only when one of the six tone settings is nonzero. Saturation is a
		// factor around 1.
		return new Adjustment(whiteBalance(), toneCurve(),
				brightness != 0 || contrast != 0 || highlights != 0
						|| shadows != 0 || whites != 0 || blacks != 0,
				1 + colorReach(saturation), colorReach(vibrance));
	}

	/**
	 * One render's settings, derived once. apply() performs the same steps
	 * as exact(), inlined for speed.
	 */
	static final class Adjustment {
		private final double[] wbRed, wbGreen, wbBlue, curve;
		private final boolean light, color;
		private final double sat, vib;

		Adjustment(double[][] wb, double[] curve, boolean light, double sat,
				double vib) {
			this.wbRed = wb[0];
			this.wbGreen = wb[1];
			this.wbBlue = wb[2];
			this.curve = curve;
			this.light = light;
			this.sat = sat;
			this.vib = vib;
			// With sat == 1 and vib == 0 the color step would be the identity, so it is skipped.
			this.color = sat != 1 || vib != 0;
		}

		int apply(int red, int green, int blue) {
			// The white-balance tables have 256 entries, so the channels must be 0..255.
			double r = wbRed[red], g = wbGreen[green], b = wbBlue[blue];
			if (light) {
				double y = .2126 * r + .7152 * g + .0722 * b;
				double f = max(0, min(1, y)) * (curve.length - 1);
				// Capping i at length - 2 keeps i + 1 in range at x = 1: f = 1024 gives i = 1023
				// and returns curve[1024].
				int i = min(curve.length - 2, (int) f);
				double y2 = curve[i] + (curve[i + 1] - curve[i]) * (f - i);
				// Near black, the ratio y2 / y is undefined, so the pixel becomes a gray at the
				// curve's value.
				if (y <= 1e-6)
					r = g = b = y2;
				else {
					// Darkening scales chroma by the same factor as luminance. Brightening scales
					// it by only the square root: a pixel whose luma doubles gets about 1.41 times
					// its chroma, so colors don't blow out.
					double k = y2 / y, ck = k > 1 ? sqrt(k) : k;
					r = y2 + (r - y) * ck;
					g = y2 + (g - y) * ck;
					b = y2 + (b - y) * ck;
					double max = max(r, max(g, b));
					if (max > 1) {
						// Pulls all channels toward y2 by the same fraction, so the brightest one
						// lands exactly on 1. The luma stays y2 because the step above already put
						// the pixel's luma at y2.
						double t = (1 - y2) / (max - y2);
						r = y2 + (r - y2) * t;
						g = y2 + (g - y2) * t;
						b = y2 + (b - y2) * t;
					}
				}
			}
			if (color) {
				double luma = .2126 * r + .7152 * g + .0722 * b;
				double factor = sat;
				if (vib != 0) {
					double max = max(r, max(g, b)),
							min = min(r, min(g, b)), chroma = max - min,
							skin = 0;
					if (r >= g && g >= b && chroma > 1e-6) {
						// For r >= g >= b, 60 * (g - b) / chroma is the hue in degrees, and the
						// bell peaks at 25 with width 18. For example, r = 1, g = .5, b = .2 gives
						// hue 22.5, q = -0.14 and skin of about 0.98.
						double q = ((60 * (g - b) / chroma) - 25) / 18;
						skin = exp(-q * q);
					}
					// A gray has muted 1 and a full-chroma color has 0. For example, vib = .5,
					// chroma .2 and no skin give a factor of 1.4.
					double muted = 1 - min(1, chroma);
					factor *= 1 + vib * muted
							* (vib > 0 ? 1 - .6 * skin : 1);
				}
				r = luma + (r - luma) * factor;
				g = luma + (g - luma) * factor;
				b = luma + (b - luma) * factor;
			}
			return to8(r) << 16 | to8(g) << 8 | to8(b);
		}
	}

	/** The chain in doubles; reference for Adjustment.apply. */
	static double[] exact(int r8, int g8, int b8, double[][] wb,
			double[] curve, boolean light, double sat, double vib) {
		double r = wb[0][r8], g = wb[1][g8], b = wb[2][b8];
		if (light) {
			double[] c = tone(r, g, b, curve);
			r = c[0];
			g = c[1];
			b = c[2];
		}
		if (sat != 1 || vib != 0) {
			double[] c = color(r, g, b, sat, vib);
			r = c[0];
			g = c[1];
			b = c[2];
		}
		return new double[] { r, g, b };
	}

	static int to8(double v) {
		// Rounds to the nearest level after clamping: 0.5 gives 128, and -0.2 or 1.3 give 0 or
		// 255.
		return (int) (max(0, min(1, v)) * 255 + .5);
	}

	private interface Row {
		void adjust(int y, Memo memo);
	}

	/** Works directly on the raster's int or byte pixels; returns false
	 * for other image types or layouts. */
	private static boolean applyToPixels(BufferedImage bi,
			Adjustment adjustment) {
		WritableRaster r = bi.getRaster();
		int w = bi.getWidth(), h = bi.getHeight();
		int tx = r.getSampleModelTranslateX(), ty = r.getSampleModelTranslateY();
		int type = bi.getType();
		if ((type == BufferedImage.TYPE_INT_RGB
				|| type == BufferedImage.TYPE_INT_ARGB)
				&& r.getDataBuffer() instanceof DataBufferInt buffer
				&& r.getSampleModel() instanceof SinglePixelPackedSampleModel sm) {
			int[] data = buffer.getData();
			inBands(h, adjustment, (y, memo) -> {
				// Start of row y in the shared array, with the raster's translation taken into
				// account. In a packed int layout each pixel is one element, hence at++.
				int at = buffer.getOffset() + sm.getOffset(-tx, y - ty);
				for (int x = 0; x < w; x++, at++) {
					int p = data[at];
					// The alpha byte is kept as it is; only the 24-bit color goes through the
					// memo.
					data[at] = p & 0xff000000 | memo.apply(p & 0xffffff);
				}
			});
			return true;
		}
		if ((type == BufferedImage.TYPE_3BYTE_BGR
				|| type == BufferedImage.TYPE_4BYTE_ABGR)
				&& r.getDataBuffer() instanceof DataBufferByte buffer
				&& r.getSampleModel() instanceof PixelInterleavedSampleModel sm) {
			byte[] data = buffer.getData();
			// The band offsets say where R, G and B sit inside each pixel, so BGR and ABGR byte
			// orders need no separate code.
			int[] bands = sm.getBandOffsets();
			int red = bands[0], green = bands[1], blue = bands[2];
			int step = sm.getPixelStride();
			inBands(h, adjustment, (y, memo) -> {
				int at = buffer.getOffset() + (y - ty)
						* sm.getScanlineStride() - tx * step;
				for (int x = 0; x < w; x++, at += step) {
					int c = memo.apply((data[at + red] & 0xff) << 16
							| (data[at + green] & 0xff) << 8
							| data[at + blue] & 0xff);
					data[at + red] = (byte) (c >> 16);
					data[at + green] = (byte) (c >> 8);
					data[at + blue] = (byte) c;
				}
			});
			return true;
		}
		return false;
	}

	private static void applyByRows(BufferedImage bi, Adjustment adjustment) {
		int w = bi.getWidth(), h = bi.getHeight();
		inBands(h, adjustment, (y, memo) -> {
			int[] row = new int[w];
			// Rows are processed in parallel, but every getRGB and setRGB holds the image's lock,
			// so only one thread touches the image at a time. The per-pixel work runs outside the
			// lock.
			synchronized (bi) {
				bi.getRGB(0, y, w, 1, row, 0, w);
			}
			for (int x = 0; x < w; x++) {
				int p = row[x];
				row[x] = p & 0xff000000 | memo.apply(p & 0xffffff);
			}
			synchronized (bi) {
				bi.setRGB(0, y, w, 1, row, 0, w);
			}
		});
	}

	private static void inBands(int h, Adjustment adjustment, Row row) {
		// At most one band per row, and four bands per processor to even out uneven rows. Each
		// band gets its own Memo, so no cache is shared between threads.
		int bands = min(h,
				4 * Runtime.getRuntime().availableProcessors());
		IntStream.range(0, bands).parallel().forEach(band -> {
			Memo memo = new Memo(adjustment);
			// Integer bounds cover every row exactly once: h = 10 with 4 bands gives rows 0-2,
			// 2-5, 5-7 and 7-10.
			for (int y = h * band / bands, end = h * (band + 1) / bands;
					y < end; y++)
				row.adjust(y, memo);
		});
	}

	/** A cache of recent colors and their adjustments, so repeated colors
	 * skip the whole chain (collisions just recompute). */
	static final class Memo {
		private static final int BITS = 12;
		private final Adjustment adjustment;
		private final int[] colors = new int[1 << BITS];
		private final int[] adjusted = new int[1 << BITS];

		Memo(Adjustment adjustment) {
			this.adjustment = adjustment;
			// Callers pass only 24-bit colors (0..0xffffff), so -1 never matches and an empty slot
			// never returns a stale result.
			Arrays.fill(colors, -1);
		}

		int apply(int rgb) {
			// Multiplicative hash of the 24-bit color; the top BITS bits of the product pick one
			// of the 4096 slots. A collision overwrites the slot, so a cached answer is always for
			// exactly this color.
			int slot = (rgb * 0x9e3779b1) >>> (32 - BITS);
			if (colors[slot] == rgb)
				return adjusted[slot];
			// No mask is needed on the red shift because rgb carries no alpha bits.
			int c = adjustment.apply(rgb >> 16, rgb >> 8 & 255, rgb & 255);
			colors[slot] = rgb;
			adjusted[slot] = c;
			return c;
		}
	}

	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	/** Per channel, a table from input level to white-balanced level, with
	 * the warmth and tint gains applied in linear light. */
	double[][] whiteBalance() {
		double[] gain = gains(warmth, tint);
		double[][] lut = new double[3][256];
		for (int c = 0; c < 3; c++)
			for (int i = 0; i < 256; i++)
				lut[c][i] = toSrgb(toLinear(i / 255.0) * gain[c]);
		return lut;
	}

	/** The tone curve evaluated at the given level. */
	double tone(double x) {
		return evaluate(toneCurve(), x);
	}

	/**
	 * Brightens, contrasts, and fades a pixel within its own color: the
	 * luminance goes through the tone curve while the chroma follows at
	 * a similar rate, trimmed just enough to stay in range.
	 */
	static double[] tone(double r, double g, double b, double[] curve) {
		double y = .2126 * r + .7152 * g + .0722 * b;
		double y2 = evaluate(curve, y);
		if (y <= 1e-6)
			return new double[] { y2, y2, y2 };
		double k = y2 / y, ck = k > 1 ? sqrt(k) : k;
		double r2 = y2 + (r - y) * ck, g2 = y2 + (g - y) * ck,
				b2 = y2 + (b - y) * ck;
		double max = max(r2, max(g2, b2));
		if (max > 1) {
			double t = (1 - y2) / (max - y2);
			r2 = y2 + (r2 - y2) * t;
			g2 = y2 + (g2 - y2) * t;
			b2 = y2 + (b2 - y2) * t;
		}
		return new double[] { r2, g2, b2 };
	}

	/**
	 * Channel gains in linear light for the given warmth and tint,
	 * normalized to keep the luma. Shared with the eyedropper so it
	 * neutralizes the exact transform applied here.
	 */
	static double[] gains(int warmth, int tint) {
		double w = reach(warmth, WARMTH_REACH);
		double t = reach(tint, WARMTH_REACH);
		double r = exp(.25 * w + .10 * t);
		double g = exp(.03 * w - .25 * t);
		double b = exp(-.36 * w + .10 * t);
		double luma = .2126 * r + .7152 * g + .0722 * b;
		// Dividing by the gains' luma keeps a gray's linear luminance. Warmth and tint of 0 give
		// gains of exactly 1.
		return new double[] { r / luma, g / luma, b / luma };
	}

	/**
	 * Strength of a saturation or vibrance setting: negative settings go
	 * linearly down to -1, positive ones follow the cubic response.
	 */
	static double colorReach(int setting) {
		// Saturation -100 gives a factor of 0 (grayscale); +100 gives 1.5, so a factor of 2.5.
		return setting >= 0 ? reach(setting, COLOR_REACH)
				: clamp(setting, -100, 0) / 100.0;
	}

	/** Cubic response: gentle near zero, full reach at the end. */
	static double reach(int setting, double reach) {
		double v = clamp(setting, -100, 100) / 100.0;
		// Setting 50 with reach 1.6 gives .5 * (1 + .6 * .25) = .575; setting 100 gives exactly
		// the reach.
		return v * (1 + (reach - 1) * v * v);
	}

	static double toLinear(double v) {
		return v <= 0.04045 ? v / 12.92 : pow((v + 0.055) / 1.055, 2.4);
	}

	static double toSrgb(double v) {
		v = max(0, min(1, v));
		return v <= 0.0031308 ? v * 12.92 : 1.055 * pow(v, 1 / 2.4) - 0.055;
	}

	/**
	 * The tone curve as a table of 1025 levels: whites and blacks set the
	 * levels, brightness a gamma, and contrast, shadows and highlights move
	 * the points of a monotone spline.
	 */
	double[] toneCurve() {
		double b = reach(brightness, BRIGHTNESS_REACH);
		double c = reach(contrast, CONTRAST_REACH),
				s = reach(shadows, SHADOWS_REACH),
				hl = reach(highlights, SHADOWS_REACH);
		// Brightness 50 gives b = .575 and gamma of about 0.62. Brightness 100 gives b = 1.6 and
		// gamma = 2^-1.92, about 0.26. A gamma below 1 lifts the midtones.
		double gamma = pow(2, -BRIGHTNESS_STOPS * b);
		//Levels: each pole either clips at LEVELS_CLIP of the range or
		//fades to 0/1 over LEVELS_FADE as the setting reaches the end.
		double wh = reach(whites, LEVELS_REACH),
				bl = reach(blacks, LEVELS_REACH);
		// Whites 100 gives wh = 1.3, so inputs above 0.61 clip to white. Blacks -100 clips below
		// 0.39. Both together still leave 0.22 of range, so the division below stays positive.
		double inBlack = bl < 0 ? -LEVELS_CLIP * bl : 0,
				inWhite = wh > 0 ? 1 - LEVELS_CLIP * wh : 1,
				outBlack = bl > 0 ? LEVELS_FADE * bl : 0,
				outWhite = wh < 0 ? 1 + LEVELS_FADE * wh : 1;
		double[] xs = { 0, .25, .5, .75, 1 };
		double[] ys = { 0,
				.25 - CONTRAST_STEP * c + SHADOWS_STEP * s,
				.5 + .04 * s + .04 * hl,
				.75 + CONTRAST_STEP * c + SHADOWS_STEP * hl, 1 };
		//Keep the points from crossing, however wild the settings get.
		for (int i = 1; i < ys.length - 1; i++)
			ys[i] = max(ys[i - 1] + .02,
					min(1 - .02 * (ys.length - 1 - i), ys[i]));
		// The clamped ys strictly rise and stay at or below 1, so every secant is positive and the
		// spline cannot dip or pass 1.
		double[] m = monotoneSlopes(xs, ys);
		// 1025 entries make i / 1024 land exactly on the levels that evaluate() interpolates
		// between.
		double[] table = new double[1025];
		for (int i = 0; i < table.length; i++) {
			double level = max(0, min(1,
					(i / 1024.0 - inBlack) / (inWhite - inBlack)));
			table[i] = outBlack + (outWhite - outBlack)
					* hermite(xs, ys, m, pow(level, gamma));
		}
		return table;
	}

	/** Linear interpolation over a table of evenly spaced levels. */
	private static double evaluate(double[] table, double x) {
		double f = max(0, min(1, x)) * (table.length - 1);
		int i = min(table.length - 2, (int) f);
		return table[i] + (table[i + 1] - table[i]) * (f - i);
	}

	/** Fritsch-Carlson slopes that keep the spline monotone. */
	private static double[] monotoneSlopes(double[] x, double[] y) {
		int n = x.length;
		double[] d = new double[n - 1];
		for (int i = 0; i < n - 1; i++)
			d[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
		double[] m = new double[n];
		m[0] = d[0];
		m[n - 1] = d[n - 2];
		for (int i = 1; i < n - 1; i++)
			m[i] = d[i - 1] * d[i] <= 0 ? 0 : (d[i - 1] + d[i]) / 2;
		for (int i = 0; i < n - 1; i++) {
			if (d[i] == 0) {
				m[i] = m[i + 1] = 0;
				continue;
			}
			double a = m[i] / d[i], b = m[i + 1] / d[i], s = a * a + b * b;
			// Slope ratios outside the circle of radius 3 are scaled back onto it, which keeps the
			// segment monotone.
			if (s > 9) {
				double t = 3 / sqrt(s);
				m[i] = t * a * d[i];
				m[i + 1] = t * b * d[i];
			}
		}
		return m;
	}

	private static double hermite(double[] x, double[] y, double[] m,
			double v) {
		int i = 0;
		// Input is in 0..1 because level is clamped and raised to a positive power. A value on a
		// knot uses the lower segment.
		while (i < x.length - 2 && v > x[i + 1])
			i++;
		double h = x[i + 1] - x[i];
		double t = (v - x[i]) / h, t2 = t * t, t3 = t2 * t;
		return (2 * t3 - 3 * t2 + 1) * y[i]
				+ (t3 - 2 * t2 + t) * h * m[i]
				+ (-2 * t3 + 3 * t2) * y[i + 1]
				+ (t3 - t2) * h * m[i + 1];
	}

	/**
	 * Vibrance and saturation around the pixel's own luma. Vibrance moves
	 * muted colors most and, when raising, spares skin, flagged by a bell
	 * around its hue (about 25 degrees).
	 */
	static double[] color(double r, double g, double b, double sat, double vib) {
		double luma = .2126 * r + .7152 * g + .0722 * b;
		double factor = sat;
		if (vib != 0) {
			double max = max(r, max(g, b)), min = min(r, min(g, b)),
					chroma = max - min, skin = 0;
			if (r >= g && g >= b && chroma > 1e-6) {
				double q = ((60 * (g - b) / chroma) - 25) / 18;
				skin = exp(-q * q);
			}
			double muted = 1 - min(1, chroma);
			factor *= 1 + vib * muted * (vib > 0 ? 1 - .6 * skin : 1);
		}
		return new double[] { luma + (r - luma) * factor,
				luma + (g - luma) * factor, luma + (b - luma) * factor };
	}

	// --- interaction ---

	void setPicking(boolean picking) {
		this.picking = picking;
		if (filterManager != null)
			filterManager.setCursor(picking
					? Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
					: Cursor.getDefaultCursor());
	}

	boolean isPicking() {
		return picking;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (!picking || inputImage == null)
			return;
		int[] wb = neutralAt(inputImage, e.getX(), e.getY());
		setPicking(false);
		if (wb != null) {
			warmth = wb[0];
			tint = wb[1];
			renderPreview();
		}
		if (control != null)
			control.sync();
	}

	/**
	 * Warmth and tint that neutralize the average of the 5x5 block of
	 * pixels around a point, or null outside the image.
	 */
	static int[] neutralAt(BufferedImage img, int px, int py) {
		if (px < 0 || py < 0 || px >= img.getWidth()
				|| py >= img.getHeight())
			return null;
		double r = 0, g = 0, b = 0;
		int n = 0;
		// The window is clipped at the edges, so a corner averages 3x3 pixels. n is at least 1
		// because the point lies inside.
		for (int y = Math.max(0, py - 2); y <= Math.min(img.getHeight() - 1,
				py + 2); y++)
			for (int x = Math.max(0, px - 2); x <= Math.min(img.getWidth() - 1,
					px + 2); x++) {
				int p = img.getRGB(x, y);
				r += toLinear(((p >> 16) & 255) / 255.0);
				g += toLinear(((p >> 8) & 255) / 255.0);
				b += toLinear((p & 255) / 255.0);
				n++;
			}
		return neutralFor(r / n, g / n, b / n);
	}

	/**
	 * Warmth and tint that make these averaged linear-light values as
	 * close to a gray as the grid reaches, or null when they are too dark.
	 */
	static int[] neutralFor(double r, double g, double b) {
		// Too dark a sample would make the mean in the relative variance nearly zero.
		if (r + g + b < 0.003)
			return null;
		int bestW = 0, bestT = 0;
		double best = Double.MAX_VALUE;
		//Coarse first, then refine around the coarse best.
		for (int step : new int[] { 5, 1 }) {
			// The coarse pass covers -100..100 in steps of 5 (41 x 41 tries). The fine pass covers
			// ±5 around its best in steps of 1.
			int w0 = bestW, t0 = bestT,
					reach = step == 5 ? 100 : 5;
			for (int w = max(-100, w0 - reach);
					w <= min(100, w0 + reach); w += step)
				for (int t = max(-100, t0 - reach);
						t <= min(100, t0 + reach); t += step) {
					double[] k = gains(w, t);
					double rr = r * k[0], gg = g * k[1], bb = b * k[2],
							mean = (rr + gg + bb) / 3;
					//Relative variance of the channels.
					double spread = ((rr - mean) * (rr - mean)
							+ (gg - mean) * (gg - mean)
							+ (bb - mean) * (bb - mean)) / (mean * mean);
					// Strict comparison keeps the first setting found when two tie.
					if (spread < best) {
						best = spread;
						bestW = w;
						bestT = t;
					}
				}
		}
		return new int[] { bestW, bestT };
	}

	void adjust(Runnable change) {
		change.run();
		renderPreview();
	}

	// --- settings ---

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getContrast() {
		return contrast;
	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public int getHighlights() {
		return highlights;
	}

	public void setHighlights(int highlights) {
		this.highlights = highlights;
	}

	public int getShadows() {
		return shadows;
	}

	public void setShadows(int shadows) {
		this.shadows = shadows;
	}

	public int getSaturation() {
		return saturation;
	}

	public void setSaturation(int saturation) {
		this.saturation = saturation;
	}

	public int getVibrance() {
		return vibrance;
	}

	public void setVibrance(int vibrance) {
		this.vibrance = vibrance;
	}

	public int getWarmth() {
		return warmth;
	}

	public void setWarmth(int warmth) {
		this.warmth = warmth;
	}

	public int getWhites() {
		return whites;
	}

	public void setWhites(int whites) {
		this.whites = whites;
	}

	public int getBlacks() {
		return blacks;
	}

	public void setBlacks(int blacks) {
		this.blacks = blacks;
	}

	public int getTint() {
		return tint;
	}

	public void setTint(int tint) {
		this.tint = tint;
	}

	/** Full auto: a quick look over the photo, then the settings that fit. */
	void auto() {
		if (inputImage == null)
			return;
		// This order follows autoSettings' return array, which differs from state().
		int[] s = autoSettings(sample(inputImage));
		brightness = s[0];
		contrast = s[1];
		highlights = s[2];
		shadows = s[3];
		saturation = s[4];
		vibrance = s[5];
		warmth = s[6];
		tint = s[7];
		whites = s[8];
		blacks = s[9];
		renderPreview();
	}

	/** About 40000 pixels taken on an even grid over the image. */
	static int[] sample(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		// A 4000x3000 image gives step 17 and 236 x 177 = 41772 samples; images of 40000 pixels or
		// fewer use every pixel.
		int step = Math.max(1, (int) Math.sqrt((double) w * h / 40000));
		int[] out = new int[((w + step - 1) / step)
				* ((h + step - 1) / step)];
		int[] row = new int[w];
		int n = 0;
		for (int y = 0; y < h; y += step) {
			img.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x += step)
				out[n++] = row[x] & 0xffffff;
		}
		return out;
	}

	/** Settings from a sample of the photo: part of the color cast seen in
	 * its near-gray pixels is neutralized, exposure and levels follow the
	 * histogram, then shadows, highlights and vibrance get a nudge where
	 * needed. */
	static int[] autoSettings(int[] pixels) {
		AdjustPlugin plugin = new AdjustPlugin(false);
		//Warmth and tint from the near-gray pixels.
		double lr = 0, lg = 0, lb = 0;
		int n = 0;
		for (int p : pixels) {
			int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255,
					max = max(r, max(g, b)), min = min(r, min(g, b));
			// Near gray means not dark, not clipped, and a channel spread under 15% of the
			// brightest channel.
			if (max > 50 && max < 245 && max - min < 0.15 * max) {
				lr += toLinear(r / 255.0);
				lg += toLinear(g / 255.0);
				lb += toLinear(b / 255.0);
				n++;
			}
		}
		// A cast is judged only when more than 5% of the samples are near gray.
		if (n > pixels.length / 20) {
			int[] wb = neutralFor(lr / n, lg / n, lb / n);
			if (wb != null && abs(wb[0]) + abs(wb[1]) >= 8) {
				//Only part of the correction, more of it toward warm,
				//and limited.
				plugin.warmth = max(-25, min(25,
						part(wb[0], wb[0] > 0 ? .5 : .2, WARMTH_REACH)));
				plugin.tint = max(-20, min(20,
						part(wb[1], wb[1] > 0 ? .5 : .2, WARMTH_REACH)));
			}
		}
		double[] st = stats(plugin, pixels);
		//Low key: a dark median with much brighter highlights; such photos
		//get little lift and no levels.
		boolean lowKey = st[1] < .15 && st[2] > 3 * st[1] + .10;
		//Exposure moves the median into the target band.
		plugin.brightness = brightnessFor(plugin, pixels, lowKey);
		//Blacks and whites from the extreme percentiles on the settled
		//curve.
		st = stats(plugin, pixels);
		if (!lowKey) {
			// Index 6 is the 0.5th percentile and 7 the 99.5th; levels are set only where they
			// fall short of the ends.
			if (st[6] > 0.05)
				plugin.blacks = levelFor(plugin, pixels, false);
			if (st[7] < 0.92)
				plugin.whites = levelFor(plugin, pixels, true);
			st = stats(plugin, pixels);
		}
		//Many dark pixels lift the shadows;
		if (st[3] > 0.08)
			plugin.shadows = (int) Math.round(min(lowKey ? 10 : 30,
					(st[3] - 0.08) * 150 + 10));
		//many bright pixels recover the highlights.
		if (st[4] > 0.05)
			plugin.highlights = -(int) Math.round(min(30,
					(st[4] - 0.05) * 150 + 10));
		if (plugin.shadows != 0 || plugin.highlights != 0
				|| plugin.whites != 0 || plugin.blacks != 0)
			plugin.brightness = brightnessFor(plugin, pixels, lowKey);
		//A dull photo gets some vibrance.
		st = stats(plugin, pixels);
		if (st[5] < 0.12 && !lowKey) {
			plugin.vibrance = (int) Math.round(min(20,
					(0.12 - st[5]) * 200));
		}
		return new int[] { plugin.brightness, plugin.contrast,
				plugin.highlights, plugin.shadows, plugin.saturation,
				plugin.vibrance, plugin.warmth, plugin.tint,
				plugin.whites, plugin.blacks };
	}

	/**
	 * The smallest whites setting at which the 99.5th percentile reaches
	 * 0.95, or the smallest blacks setting (negative) at which the 0.5th
	 * percentile falls to 0.03.
	 */
	private static int levelFor(AdjustPlugin plugin, int[] pixels,
			boolean white) {
		// Binary search that assumes the percentile moves monotonically with the setting. If the
		// goal is never reached it returns 100, a value it never tests.
		int lo = 0, hi = 100;
		while (lo < hi) {
			int k = (lo + hi) >> 1;
			if (white)
				plugin.whites = k;
			else
				plugin.blacks = -k;
			var st = stats(plugin, pixels);
			if (white ? st[7] >= 0.95 : st[6] <= 0.03)
				hi = k;
			else
				lo = k + 1;
		}
		return white ? lo : -lo;
	}

	/** The setting at which the control contributes the given share of
	 * its full strength. */
	static int part(int setting, double share, double reach) {
		double wanted = reach(setting, reach) * share;
		int best = 0;
		for (int v = -100; v <= 100; v++)
			if (abs(reach(v, reach) - wanted)
					< abs(reach(best, reach) - wanted))
				best = v;
		return best;
	}

	private static int brightnessFor(AdjustPlugin plugin, int[] pixels,
			boolean lowKey) {
		// Measured at zero brightness. The search then finds the smallest brightness in -40..70
		// (-40..15 for low key) whose median reaches the target.
		plugin.brightness = 0;
		double median = stats(plugin, pixels)[1];
		//Only a median outside the band is moved, to its nearest edge.
		double target = median < DARKEST_MEDIAN ? DARKEST_MEDIAN
				: median > BRIGHTEST_MEDIAN ? BRIGHTEST_MEDIAN : -1;
		if (target < 0)
			return 0;
		int lo = -40, hi = lowKey ? 15 : 70;
		while (lo < hi) {
			plugin.brightness = (lo + hi) >> 1;
			if (stats(plugin, pixels)[1] < target)
				lo = plugin.brightness + 1;
			else
				hi = plugin.brightness;
		}
		return lo;
	}

	/** Histogram statistics and mean chroma after the current settings. */
	private static double[] stats(AdjustPlugin plugin, int[] pixels) {
		Adjustment adj = plugin.adjustment();
		int[] histogram = new int[256];
		double chroma = 0;
		for (int p : pixels) {
			int c = adj.apply(p >> 16 & 255, p >> 8 & 255, p & 255),
					r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
			// Luma weights sum to 1, so the index is at most 255.
			histogram[(int) Math.round(.2126 * r + .7152 * g
					+ .0722 * b)]++;
			chroma += Math.max(r, Math.max(g, b))
					- Math.min(r, Math.min(g, b));
		}
		int total = pixels.length, dark = 0, bright = 0;
		for (int i = 0; i <= 15; i++)
			dark += histogram[i];
		for (int i = 245; i < 256; i++)
			bright += histogram[i];
		return new double[] {
				percentile(histogram, total, 0.02),
				percentile(histogram, total, 0.50),
				percentile(histogram, total, 0.98),
				(double) dark / total,
				(double) bright / total,
				chroma / total / 255,
				/* blacks and whites boundaries */
				percentile(histogram, total, 0.005),
				percentile(histogram, total, 0.995)};
	}

	private static double percentile(int[] histogram, int total,
			double share) {
		long seen = 0;
		for (int i = 0; i < histogram.length; i++) {
			seen += histogram[i];
			// Returns the first level whose cumulative count reaches the share, as a fraction of
			// 255.
			if (seen >= share * total)
				return i / 255.0;
		}
		return 1;
	}

	void reset() {
		brightness = contrast = highlights = shadows = whites = blacks
				= saturation = vibrance = warmth = tint = 0;
		renderPreview();
	}
}
