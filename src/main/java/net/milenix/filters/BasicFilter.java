package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;

import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterProperties;

import se.dradedex.milenix.JAFilter;

/**
 * The base of every filter plug-in. The filter window hands a filter a preview copy of its image
 * (setPreviewImage), shows what the filter renders from it, forwards the mouse and keys on the
 * preview to it and, on OK, runs the filter on the full-size image through
 * {@link #filter(BufferedImage, Map)}.
 */
public class BasicFilter implements JAFilter, Serializable, MouseListener, MouseMotionListener, KeyListener {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected String shortName;
	protected transient Icon icon;
	protected String author;
	protected String version;
	protected String description;
	protected FilterProperties.FilterCategory category;
	/** Whether the image may be scaled before or after the filter; kept as the filters set them. */
	protected boolean prescale, postscale;

	/** The preview image the filter works from, and what it rendered from it last. */
	protected transient BufferedImage inputImage, outputImage;
	/** The size of the preview image. */
	protected int width, height;
	protected transient FilterManager filterManager;

	/** Called once for a new filter, before its first preview. */
	public void init() {
	}

	/** The filter's controls, or null when it has none. */
	public JPanel getControls() {
		return null;
	}

	public void setFilterManager(FilterManager filterManager) {
		this.filterManager = filterManager;
	}

	/**
	 * Sets the image which is the base for previewing, and renders the preview from it.
	 */
	public void setPreviewImage(BufferedImage bi) {
		inputImage = bi;
		width = bi.getWidth();
		height = bi.getHeight();
		renderPreview();
	}

	/**
	 * Renders the preview from the preview image and hands it to the filter window.
	 */
	public void renderPreview() {
		if (inputImage == null)
			return;
		outputImage = renderPreview(cloneBufferedImage(inputImage));
		if (filterManager != null)
			filterManager.setGUIImage(outputImage);
	}

	/**
	 * The preview rendering of the given copy of the preview image.
	 */
	public BufferedImage renderPreview(BufferedImage bi) {
		return renderImage(bi);
	}

	/**
	 * Renders the preview again, after a control changed a setting.
	 */
	public void renderImage() {
		renderPreview();
	}

	/**
	 * Renders the filter on the given image; it may draw into it and answer it.
	 */
	public BufferedImage renderImage(BufferedImage bi) {
		return bi;
	}

	/**
	 * The image renderImage works on: a colour copy, like the preview's, so the given one stays
	 * as it is and a grey or palette photo can take colours.
	 */
	protected BufferedImage cloneBufferedImage(BufferedImage bi) {
		BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(),
				bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return copy;
	}

	/**
	 * The full-size render: the filter with its current settings on the given image, which stays
	 * as it is.
	 */
	@Override
	public BufferedImage filter(BufferedImage image, Map params) {
		return renderImage(cloneBufferedImage(image));
	}

	/** Paints the filter's overlays on top of the preview. */
	public void paint(Graphics g) {
	}

	/** Called when the filter window closes. */
	public void dispose() {
		filterManager = null;
		inputImage = outputImage = null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public Icon getIcon() {
		return icon;
	}

	public FilterProperties.FilterCategory getCategory() {
		return category;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
}
