package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.FilterManager;
import net.milenix.filters.BasicFilter;

import se.dradedex.milenix.event.ImageListener;

/**
 * Shows the photo being edited, scaled to fit, with custom tabs beside it. It keeps the edit
 * chain: the original image and the filters applied to it in turn; the shown image is the original
 * put through each filter.
 */
public class EditPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final List<ImageListener> imageListeners = new ArrayList<>();
	private final List<EditListener> editListeners = new ArrayList<>();
	private final JTabbedPane tabs = new JTabbedPane();
	private final ImageView view = new ImageView();

	private AlbumObject albumObject;
	private BufferedImage original;
	private BufferedImage image;
	private final List<BasicFilter> filters = new ArrayList<>();

	public EditPanel() {
		super(new BorderLayout());
		add(view, BorderLayout.CENTER);
		tabs.setVisible(false);
		add(tabs, BorderLayout.EAST);
	}

	/**
	 * Tells the edit listeners that a file was opened; for a photo, its image and edit chain
	 * become the ones shown.
	 */
	public void setAlbumObject(AlbumObject ao, BufferedImage original, List<BasicFilter> chain) {
		for (EditListener listener : new ArrayList<>(editListeners))
			listener.setAlbumObject(ao);
		if (original == null)
			return;
		albumObject = ao;
		this.original = original;
		filters.clear();
		filters.addAll(chain);
		render();
	}

	public AlbumObject getAlbumObject() {
		return albumObject;
	}

	public BufferedImage getOriginal() {
		return original;
	}

	/** The image shown: the original with every filter of the chain applied. */
	public BufferedImage getImage() {
		return image;
	}

	public List<BasicFilter> getFilters() {
		return new ArrayList<>(filters);
	}

	/** Puts the original through the whole chain again. */
	private void render() {
		BufferedImage bi = original;
		for (BasicFilter filter : filters)
			bi = filter.filter(bi, null);
		setImage(bi);
	}

	private void setImage(BufferedImage bi) {
		image = bi;
		view.repaint();
		for (ImageListener listener : new ArrayList<>(imageListeners))
			listener.imageUpdated(bi);
	}

	/**
	 * Opens the filter window for a new filter on the shown image; OK adds it to the chain.
	 */
	public boolean applyFilter(BasicFilter filter) {
		if (image == null)
			return false;
		FilterManager manager = new FilterManager(SwingUtilities.getWindowAncestor(this), filter, image, true);
		if (!manager.showDialog())
			return false;
		filters.add(filter);
		setImage(manager.getResult());
		return true;
	}

	public void addImageListener(ImageListener listener) {
		imageListeners.add(listener);
	}

	public void removeImageListener(ImageListener listener) {
		imageListeners.remove(listener);
	}

	public void addEditListener(EditListener listener) {
		editListeners.add(listener);
	}

	public void removeEditListener(EditListener listener) {
		editListeners.remove(listener);
	}

	/** Adds a tab beside the photo. */
	public void addCustomTab(String title, Component component) {
		tabs.addTab(title, component);
		tabs.setVisible(true);
		revalidate();
	}

	public void removeCustomTab(Component component) {
		tabs.remove(component);
		tabs.setVisible(tabs.getTabCount() > 0);
		revalidate();
		repaint();
	}

	/** The photo, scaled to fit and centred. */
	private final class ImageView extends JComponent {

		private static final long serialVersionUID = 1L;

		ImageView() {
			setPreferredSize(new Dimension(800, 600));
		}

		/** The scale the image is shown at. */
		double scale() {
			return Math.min(1, Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight()));
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			graphics.setColor(Color.darkGray);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			if (image == null)
				return;
			Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			double scale = scale();
			int w = (int) Math.round(image.getWidth() * scale), h = (int) Math.round(image.getHeight() * scale);
			g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	}
}
