package net.milenix.histogram;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.event.ImageListener;
import se.dradedex.util.LaF;

/**
 * The histogram component itself.
 */
public class JHistogram extends JComponent implements ImageListener
{
	/**
	 * Number of bins per channel, one per 8-bit level. It is also the widest the histogram is ever
	 * drawn, so it never shows more than one pixel per bin.
	 */
	private static final int LEVELS = 256;
	public enum VisualStyle { iPhoto, photoshop };
	private BufferedImage image = null;
	private boolean histogramDirty = true;

	/**
	 * Raw pixel counts indexed by level 0..255. They are only valid while histogramDirty is false.
	 */
	private final int[] lumCounts = new int[LEVELS];
	private final int[] redCounts = new int[LEVELS];
	private final int[] greenCounts = new int[LEVELS];
	private final int[] blueCounts = new int[LEVELS];
	
	private int histoHeight = 120;
	private int barHeight = 15;
	private BufferedImage histoImage;
	private boolean histoImageDirty = true;
	
	private VisualStyle visualStyle = VisualStyle.photoshop;

	private boolean docked = true;		//default state is docked
	
	ViewMode viewMode = ViewMode.luminance;
	Insets in = new Insets(0, 0, 0, 0);
	Paint disabledPaint = createDisabledPaint(getBackground());

	private Color colorStyle = Color.white;
	
	public JHistogram(ViewMode mode)
	{
		this(mode, VisualStyle.photoshop);
	}

	public JHistogram(ViewMode mode, VisualStyle style)
	{
		setViewMode(mode);
		setVisualStyle(style);
		setOpaque(true);		//make full opaque background
		setBackground(LaF.isDark() ? MileNixColor.text : SystemColor.LIGHT_GRAY);
		setBorder(BorderFactory.createLineBorder(SystemColor.darkGray, 1));
	}

	public ViewMode getViewMode()
	{
		return viewMode;
	}

	public final void setViewMode(ViewMode viewMode)
	{
		this.viewMode = viewMode;
		histoImageDirty = true;
		repaint();
	}

	public VisualStyle getVisualStyle()
	{
		return visualStyle;
	}

	public final void setVisualStyle(VisualStyle visualStyle)
	{
		this.visualStyle = visualStyle;
		histoImageDirty = true;
		repaint();
	}
	
	public void setDockedStatus (boolean dockedStatus)
	{
		docked = dockedStatus;
	}

	/**
	 * Builds a 2x2 tile with one diagonal line. Tiling it hatches whatever it fills.
	 */
	private TexturePaint createDisabledPaint(Color c)
	{
		int s = 2;
		BufferedImage im = new BufferedImage(s, s, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(c);
		g.drawLine(0, 0, s, s);
		g.dispose();
		return new TexturePaint(im, new Rectangle(0, 0, s, s));
	}

	@Override
	public void imageUpdated(BufferedImage img) {		
		this.histogramDirty = true;
		this.image = img;
		repaint();	//a new image marks the histogram as dirty and repaints
	}
	
	@Override
	protected void paintComponent (Graphics graphics)
	{
		super.paintComponent(graphics);
		Insets in = getInsets();
		setForeground(viewMode.getColor());
		Graphics2D g = (Graphics2D) graphics;
		AffineTransform backup = g.getTransform();

		// Width is capped at 256, so a wider component leaves the space to the right unused.
		int finalWidth = getWidth() - in.left - in.right;
		if (finalWidth > LEVELS) 
			finalWidth = LEVELS;
		
		g.translate(in.left, in.top);
		if (isOpaque())
		{
			g.setBackground(getBackground());
			g.clearRect(0, 0, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
		}
		if (image != null && finalWidth > 0)	//paint content if histo width is larger than 0 and there is data
		{
			if (histogramDirty)
				updateHistogram();

			// The cached image is sized in device pixels from the transform's scale so it stays
			// sharp on scaled displays. For example, scale 2 with finalWidth 200 gives w = 400.
			// Both sizes are at least 1.
			int w = Math.max(1, (int) Math.round(finalWidth * Math.abs(backup.getScaleX())));
			int h = Math.max(1, (int) Math.round(histoHeight * Math.abs(backup.getScaleY())));
			// Rebuilds only when the device size changes or the counts, mode or style changed.
			// Otherwise the cached image is reused.
			if (histoImage == null || histoImage.getWidth() != w || histoImage.getHeight() != h || histoImageDirty)
			{
				histoImage = renderHistogram(w, h);
				histoImageDirty = false;
			}

			g.drawImage(histoImage, 0, 0, finalWidth, histoHeight, this);

		}
		g.setColor(SystemColor.darkGray);
		
		// paint the coloring bar under the histogram:
		Rectangle barRect = new Rectangle(0, histoHeight, finalWidth, barHeight);
		// A black foreground would make the black-to-foreground gradient invisible, so white is
		// used instead.
		Color barEnd = getForeground().equals(Color.black) ? Color.white : getForeground();
		g.setPaint(new GradientPaint(0, 0, Color.black, (int) barRect.getWidth(), (int) barRect.getHeight(), barEnd, false));
		g.fill(barRect);
		
		// paint border between histogram and bar:
		g.setColor(SystemColor.darkGray);
		g.drawLine(0, histoHeight, finalWidth, histoHeight);
		
		// With no image, the hatch covers both the histogram and the bar.
		if (image == null)
		{
			g.setPaint(disabledPaint);
			g.fillRect(0, 0, finalWidth, histoHeight + barHeight);
		}
		g.setTransform(backup);
	}

	@Override
	public Dimension getMinimumSize()
	{
		in = getInsets(in);
		return new Dimension(180 + in.left + in.right, histoHeight + in.top + barHeight + in.bottom);
	}
	
	@Override
	public Dimension getMaximumSize()
	{
		in = getInsets(in);
		return new Dimension(LEVELS + in.left + in.right, histoHeight + in.top + barHeight + in.bottom);
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		// A true docked flag gives the 180 px minimum width. False gives the full 256 px.
		if (docked)
			return getMinimumSize();
		else
			return getMaximumSize();
	}
		
	/**
	 * Recounts every pixel of the current image. Rows are read one at a time so only one row
	 * buffer of width ints is allocated.
	 */
	private void updateHistogram()
	{
		Arrays.fill(lumCounts, 0);		//reset lum counters to 0
		Arrays.fill(redCounts, 0);		//reset red counters to 0
		Arrays.fill(greenCounts, 0);	//reset green counters to 0
		Arrays.fill(blueCounts, 0);		//reset blue counters to 0

		int width = image.getWidth();
		int height = image.getHeight();
		int[] row = new int[width];
		for (int y = 0; y < height; y++)
		{
			image.getRGB(0, y, width, 1, row, 0, width);
			for (int x = 0; x < width; x++)
			{
				int rgb = row[x];
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >>  8) & 0xff;
				int b =  rgb        & 0xff;
				
				redCounts[r]++;
				greenCounts[g]++;
				blueCounts[b]++;
				// Weights 0.299/0.587/0.114 are scaled by 1000, and +500 rounds to nearest. The
				// largest result is (1000*255+500)/1000 = 255, so the index stays in range. Pure
				// red gives (76245+500)/1000 = 76.
				lumCounts[(299 * r + 587 * g + 114 * b + 500) / 1000]++;
				
			}
		}
		histogramDirty = false;
		// New counts make the cached drawing stale.
		histoImageDirty = true;
	}
	
	//mixing of rgb -- lum counts to relevant set: 
	
	static double[] smoothed(int[] counts) 
	{
		int[] kernel = { 1, 4, 6, 4, 1 };		//weights that mix each histo column with its neighbours to be less noisy
		
		int n = counts.length;					//use length of array for loop control
		double[] out = new double[n];			//allocate new histo array of same length
		out[0] = counts[0];						//preset first 
		out[n - 1] = counts[n - 1];				//preset last
		
		for (int i = 1; i < n - 1; ++i)			//then take the in between up to next-to-last
		{
			double sum = 0;
			double d = 0;
			for (int k = -2; k <= 2; ++k)
			{
				int j = i + k;
				if (j < 1 || j > n - 2) 
					continue;
				sum += kernel[k + 2] * counts[j];
				d += kernel[k + 2];
			}
			out[i] = sum / d;
		}
		return out;							//an array of smoothed doubles returned
	}

	/**
	 * Skips the end bins so a clipping spike does not flatten the rest of the curve. All-zero
	 * input returns 0.
	 */
	private static double peak(double[]... arrays) 		//VARARGS: any number of double[]s, first and last entries ignored
	{
		double max = 0;
		for (double[] a : arrays)
		{
			for (int i = 1; i < a.length - 1; ++i)
				max = Math.max(max, a[i]);
		}
		return max;
	}

	private BufferedImage renderHistogram(int w, int h)
	{
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		//set up some vars for this relevant histogram: 
		double[][] curves;
		int[] color;
		switch (viewMode)
		{
			case rgbOverlay:		//combination
				curves = new double[][] { smoothed(redCounts), smoothed(greenCounts), smoothed(blueCounts) };
				color = overlayColors(new Color[] { Color.red, Color.green, Color.blue });
				break;

			case rgb:				//sum of all channels
				int[] rgb = new int[LEVELS];
				for (int i = 0; i < LEVELS; ++i)
					rgb[i] = redCounts[i] + greenCounts[i] + blueCounts[i];
				curves = new double[][] { smoothed(rgb) };
				color = new int[] { 0, getForeground().getRGB() };
				break;

			case red: 
				curves = new double[][] { smoothed(redCounts) };
				color = new int[] { 0, getForeground().getRGB() };
				break;

			case green: 
				curves = new double[][] { smoothed(greenCounts) };
				color = new int[] { 0, getForeground().getRGB() };
				break;

			case blue: 
				curves = new double[][] { smoothed(blueCounts) };
				color = new int[] { 0, getForeground().getRGB() };
				break;

			default:				//luminance
				curves = new double[][] { smoothed(lumCounts) };
				color = new int[] { 0, getForeground().getRGB() };
				break;
		}

		double peak = peak(curves);		//get highest peak, 'curves' is already assigned in 'switch case'

		// The image is left fully transparent, which also avoids dividing by zero below.
		if (peak <= 0.0) {			//empty histogram, nothing to draw
			return out;
		}

		// Writes straight into the INT_ARGB backing array, where pixel (x, y) is at x + y*w.
		int[] px = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
		double[] heights = new double[curves.length];
		for (int x = 0; x < w; x++)					//for each x position
		{
			// Maps x in 0..w-1 onto levels 0..255. With w = 180, x = 90 gives 90*255/179 ≈ 128.2.
			double v = w > 1 ? x * 255 / (w - 1.0) : 0;			//get the relative position of v along histo 0..255
			// Capped at 254 so vi+1 stays valid. At the last column v = 255 gives vi = 254 and vf
			// = 1.0, which yields bin 255 exactly.
			int vi = Math.min(LEVELS - 2, (int) v);			//round down pos of v to int
			double vf = v - vi;										//fraction between this column and the next
			for (int ai = 0; ai < curves.length; ++ai)					//for each histo (one or three)
			{
				double d = curves[ai][vi] + (curves[ai][vi + 1] - curves[ai][vi]) * vf;	//interpolate between neighbouring smoothed columns
				// End bins may exceed the peak, so heights are clipped to the image.
				heights[ai] = Math.min(h, d / peak * h);								//scale to image height, clipped
			}
			for (int y = 0; y < h; y++)				//for the height
			{
				// A pixel is filled when the curve rises above its centre.
				double fromBottom = h - y - 0.5;			//fromBottom holds the distance of the pixel centre from the bottom
				int c = 0;
				for (int ai = 0; ai < curves.length; ++ai)
					if (heights[ai] > fromBottom)
						c |= 1 << ai;
				px[x + y * w] = color[c];
			}
		}
		return out;
		}

	/**
	 * Builds a 2^n table indexed by coverage mask. Entry 0 is left as 0, which is transparent.
	 */
	private int[] overlayColors(Color[] cc)
	{
		int[] cl = new int[1 << cc.length];
		for (int i = 1; i < cl.length; ++i)
		{
			if (visualStyle == VisualStyle.photoshop)
			{
				int c = 0;
				for (int ci = 0; ci < cc.length; ++ci)
					if ((i & (1 << ci)) != 0)
						c |= cc[ci].getRGB() & 0x00ffffff;
				// Photoshop style ORs the channel colours: red+green gives opaque yellow and all
				// three give white.
				cl[i] = 0xff000000 | c;
			} else
			{
				double a = 0, r = 0, g = 0, b = 0;
				for (int ci = 0; ci < cc.length; ++ci)
				{
					if ((i & (1 << ci)) != 0)
					{
						Color c = cc[ci];
						// iPhoto style blends each covering colour in at 50%, so alpha is 0.5,
						// 0.75 or 0.875 for one, two or three channels.
						r = c.getRed() * 0.5 + r * 0.5;
						g = c.getGreen() * 0.5 + g * 0.5;
						b = c.getBlue() * 0.5 + b * 0.5;
						a = 0.5 + a * 0.5;
					}
				}
				// Dividing by a un-premultiplies the colour. Red+green gives r = 63.75 and g =
				// 127.5 at a = 0.75, which stores alpha 191, r 85 and g 170.
				cl[i] = (int) Math.round(a * 255) << 24 | (int) Math.round(r / a) << 16 | (int) Math.round(g / a) << 8 | (int) Math.round(b / a);
			}
		}
		return cl;
	}
}
