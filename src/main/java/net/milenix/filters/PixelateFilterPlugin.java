/*
 * Replaces each square block of pixels with the average ARGB value of that block. The block size
 * comes from a slider ranging from 1 to 10. A full render uses pixelSize directly. The preview
 * scales it by the ratio of the preview width to the full image width, so the blocks keep their
 * proportion. cloneBufferedImage returns its input because pixelateImage writes into a new image.
 */
package net.milenix.filters;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;

import javax.swing.JPanel;

import net.milenix.filterManager.FilterProperties;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.GraphicsUtilities;

public class PixelateFilterPlugin extends BasicFilter {

	private static final long serialVersionUID = 6592860195353596506L;
	
	/**
	 * Block edge length in full-image pixels; it starts at 5.
	 */
	protected int pixelSize;
	/**
	 * Built on first use by getControls; transient, so it is not serialized with the filter.
	 */
	protected transient SliderControl control;
	
	public PixelateFilterPlugin() {
		
		pixelSize = 5;
		
		name = Msg.getString(this, "filters.pixelate.name");
		shortName= Msg.getString(this, "filters.pixelate.shortName");
		icon = Icons.small("pixelate");
		
		author="Alex Example";
		version="1.0";
		description=Msg.getString(this, "filters.pixelate.description");
		
		category=FilterProperties.FilterCategory.FUN;
		
		prescale=false;
		postscale=true;
	}
	
	@Override
	public JPanel getControls() {
		if (control == null) {
			// Each slider change stores the new size and re-renders the full image.
			control = new SliderControl(this, "filters.pixelate.pixelSize", 1, 10, this::getPixelSize, size -> {
				setPixelSize(size);
				renderImage();
			});
		}
		return control;
	}
	
	@Override
	protected BufferedImage cloneBufferedImage(BufferedImage bi) {
		// Return the original and let renderImage clone if necessary.
		return bi;
	}
	
	@Override
	public BufferedImage renderPreview(BufferedImage bi) {
		// The preview is the photo scaled to fit the window, so its blocks are scaled with it.
		double scale = (double) width / filterManager.getImage().getWidth();
		// For example, a 2000-pixel-wide photo shown 500 wide gives a scale of 0.25, and size 5
		// rounds 1.25 down to 1. The max keeps the size at 1 or more.
		return pixelateImage(bi, Math.max(1, (int) Math.round(pixelSize * scale)));
	}

	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		return pixelateImage(bi,pixelSize);
	}
	
	public BufferedImage pixelateImage(BufferedImage bi, int pixelSize) {
		// A size of 0 is treated as 1 so that the block-count divisions below cannot divide by
		// zero.
		if (pixelSize==0) pixelSize = 1;
		int width = bi.getWidth();
		int height = bi.getHeight();
		BufferedImage out = GraphicsUtilities.createEmptyImage(bi);
		// Ceiling division: a width of 103 with size 5 gives 20 full blocks plus one more. That
		// last block is clipped to min(5, 103-100) = 3 pixels.
		int rasterWidth = width/pixelSize;
		if (width%pixelSize>0) rasterWidth++;
		int rasterHeight = height/pixelSize;
		if (height%pixelSize>0) rasterHeight++;
		for (int x=0; x<rasterWidth; x++) {
			for (int y=0; y<rasterHeight; y++) {
				int alpha = 0;
				int r = 0;
				int g = 0;
				int b = 0;
				// Edge blocks are clipped to the image, and the average below divides by their real
				// area.
				int blockWidth = Math.min(pixelSize, width-x*pixelSize);
				int blockHeight = Math.min(pixelSize, height-y*pixelSize);
				for (int posX = x*pixelSize; posX < x*pixelSize+blockWidth; posX++) {
					for (int posY = y*pixelSize; posY < y*pixelSize+blockHeight; posY++) {
						int rgb = 0;
						try {
							rgb = bi.getRGB(posX, posY);
						} catch (RasterFormatException e) {
							// unreadable pixels count as 0
						}
						// The unsigned shift keeps alpha in 0..255 instead of producing a negative
						// value from the sign bit.
						alpha += (rgb & 0xff000000) >>> 24;
						r += (rgb & 0xff0000) >> 16;
						g += (rgb & 0xff00) >> 8;
						b += rgb & 0xff;
					}
				}
				// Integer division truncates each channel's average toward zero.
				alpha /= blockWidth * blockHeight;
				r /= blockWidth * blockHeight;
				g /= blockWidth * blockHeight;
				b /= blockWidth * blockHeight;
				// Repacks the averaged channels, with each channel masked to 8 bits, into one ARGB
				// int.
				int rgb = ((alpha&0xff) << 24) | ((r&0xff) << 16) | ((g&0xff) << 8) | (b&0xff);
				for (int posX = x*pixelSize; posX < x*pixelSize+blockWidth; posX++) {
					for (int posY = y*pixelSize; posY < y*pixelSize+blockHeight; posY++) {
						try {
							out.setRGB(posX, posY, rgb);
						} catch (RasterFormatException e) {
							// don't do anything
						}
					}
				}
			}
		}
		return out;
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * @return the pixelSize
	 */
	public int getPixelSize() {
		return pixelSize;
	}

	/**
	 * @param pixelSize the pixelSize to set
	 */
	public void setPixelSize(int pixelSize) {
		this.pixelSize = pixelSize;
	}
	

}
