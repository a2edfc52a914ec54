/*
 * Blurs an image by repeated separable box blurs whose radius grows with the cube of the strength.
 * renderImage copies the input into an int RGB buffer, then runs boxBlur once per pass. Each
 * boxBlur blurs the rows and writes them transposed, twice over, so both directions are blurred
 * and the image ends upright. Strength is edited through a lazily built slider control that clamps
 * the value and re-renders.
 */
package net.milenix.filters;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

import javax.swing.JPanel;

import net.milenix.filterManager.FilterProperties;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

public class BlurFilterPlugin extends BasicFilter {

	private static final long serialVersionUID = -2608721221010747854L;

	/**
	 * RGB pixel buffer with a separable box blur.
	 */
	private static class Pixels {
		/**
		 * Current dimensions; they swap after every transposing pass.
		 */
		private int width, height;
		private int[] pixels;
		/**
		 * The buffer the next pass writes into; it swaps with pixels after each pass.
		 */
		private int[] newPixels;
		private BufferedImage img;

		public Pixels(BufferedImage in, boolean alwaysCopy) {
			this.width = in.getWidth();
			this.height = in.getHeight();
			this.newPixels = new int[width * height];

			DataBuffer db = in.getRaster().getDataBuffer();
			// Uses the input's own int array only if it is int-backed and copying was not
			// demanded; otherwise draws it into a fresh TYPE_INT_RGB image, so pixels holds packed
			// RGB ints.
			if (db instanceof DataBufferInt && !alwaysCopy) {
				this.img = in;
			}
			else {
				this.img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics g = this.img.getGraphics();
				g.drawImage(in, 0, 0, null);
				g.dispose();
				db = this.img.getRaster().getDataBuffer();
			}
			DataBufferInt dbi = (DataBufferInt) db;
			this.pixels = dbi.getData();
		}

		public BufferedImage getImage() {
			return img;
		}

		private void blurAlongXAndRotate(int radius) {
			int oldHeight, x, y;

			// Prefix sums per channel: entry x holds the sum of the first x pixels of the row, and
			// entry 0 stays 0, so any window sum is one subtraction.
			int rSum[] = new int[width + 1];
			int gSum[] = new int[width + 1];
			int bSum[] = new int[width + 1];

			int rAcc = 0, gAcc = 0, bAcc = 0;

			for (y = 0; y < height; y++) {
				rAcc = gAcc = bAcc = 0;

				x = 0;
				while (x < width) {
					int col = pixels[y * width + (x++)];
					rSum[x] = (rAcc += (col >> 16) & 0xff);
					gSum[x] = (gAcc += (col >> 8) & 0xff);
					bSum[x] = (bAcc += (col) & 0xff);
				}

				for (int outX = 0; outX < width; outX++) {
					// The window is clipped at the row ends and the divisor uses the clipped size;
					// radius 2 at outX 0 averages pixels 0 to 2 over 3.
					int minX = outX - radius;
					int maxX = outX + radius + 1;
					if (minX < 0) minX = 0;
					if (maxX > width) maxX = width;

					int r = (rSum[maxX] - rSum[minX]) / (maxX - minX);
					int g = (gSum[maxX] - gSum[minX]) / (maxX - minX);
					int b = (bSum[maxX] - bSum[minX]) / (maxX - minX);

					// Written transposed: output row outX, column y, in an image that is height
					// pixels wide.
					newPixels[outX * height + y] = (r << 16) | (g << 8) | b;
				}
			}

			// Swapping buffers and dimensions makes the transposed result the current image.
			int[] tmp = pixels;
			pixels = newPixels;
			newPixels = tmp;

			oldHeight = height;
			height = width;
			width = oldHeight;
		}

		public void boxBlur(float radius) {
			int size = (width < height) ? width : height;
			// The radius is a fraction of the shorter side, truncated to whole pixels.
			int r = (int) (radius * size);
			// Two transposing passes blur rows, then columns, and restore the orientation; they
			// also leave the result in the array pixels held at the start, the image's own buffer,
			// which getImage returns.
			blurAlongXAndRotate(r);
			blurAlongXAndRotate(r);
		}
	}


	/**
	 * Built lazily by getControls; transient keeps it out of Java serialization.
	 */
	protected transient SliderControl control;

	protected int strength = 5;

	protected int passes = 3;

	/**
	 * Construct BlurFilterPlugin
	 */
	public BlurFilterPlugin() {
		name = Msg.getString(this, "filters.blur.name");
		shortName = Msg.getString(this, "filters.blur.shortName");
		icon = Icons.small("blur");
		author = "Alex Sample";
		version = "1.0";
		category = FilterProperties.FilterCategory.OTHER;
		description = Msg.getString(this, "filters.blur.description");
		prescale = false;
		postscale = true;
	}

	/**
	 * Render blur
	 */
	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		Pixels pixels = new Pixels(bi, true);
		// Strength is cubed, then scaled by 0.1 of the shorter side: on a 1000-pixel side,
		// strength 50 gives 0.125*0.1*1000 = 12 pixels, 100 gives 100, and the default 5 truncates
		// to 0.
		float r = (strength / 100f);
		r = r * r * r;
		for (int i = 0; i < passes; i++) {
			pixels.boxBlur(r * 0.1f);
		}
		return pixels.getImage();
	}

	/**
	 * @see net.milenix.filters.BasicFilter#getControls()
	 */
	@Override
	public JPanel getControls() {
		if (control == null) control = new SliderControl(this, "filters.blur.strength", 0, 100, this::getStrength, this::adjustStrength);
		return control;
	}

	/**
	 * @return Returns the strength.
	 */
	public int getStrength() {
		return strength;
	}

	/**
	 * @param strength The strength to set.
	 */
	public void setStrength(int strength) {
		this.strength = strength;
	}

	/**
	 * Adjust strength after displayed UI.
	 * @param strength The strength to set.
	 */
	public void adjustStrength(int strength) {
		// Clamps to the slider's 0 to 100 range before storing, then re-renders through the
		// inherited no-argument renderImage; setStrength stores the value unchecked.
		if (strength > 100) {
			strength = 100;
		}
		else if (strength < 0) {
			strength = 0;
		}
		this.strength = strength;

		renderImage();
	}
}
