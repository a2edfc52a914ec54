package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.EditableFilter;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.MapsPoints;
import net.milenix.filters.BasicFilter;

import se.dradedex.milenix.event.ImageListener;

/**
 * Shows the photo being edited, scaled to fit, with custom tabs beside it. It keeps the edit
 * chain: the original image and the filters applied to it in turn; the shown image is the original
 * put through each filter. A double-click on a part of an edit (a text, a shape, a region) opens
 * the filter that made it again.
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
	 * For a photo, its image and edit chain become the ones shown, and the edit listeners are
	 * told; a file that is no image changes nothing.
	 */
	public void setAlbumObject(AlbumObject ao, BufferedImage original, List<BasicFilter> chain) {
		if (original == null)
			return;
		for (EditListener listener : new ArrayList<>(editListeners))
			listener.setAlbumObject(ao);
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
		setImage(render(filters.size()));
	}

	/** The original put through the first count filters of the chain. */
	private BufferedImage render(int count) {
		BufferedImage bi = original;
		for (BasicFilter filter : filters.subList(0, count))
			bi = filter.filter(bi, null);
		return bi;
	}

	/**
	 * The index of the last filter of the chain with a part at the given point of the shown
	 * image, or -1. The point is mapped back through each later filter that moves pixels.
	 */
	public int findPartAt(double x, double y) {
		return partAt(x, y, new double[4]);
	}

	/** As findPartAt; at gets the point and the size of the image in the filter found. */
	private int partAt(double x, double y, double[] at) {
		Dimension size = new Dimension(image.getWidth(), image.getHeight());
		for (int i = filters.size() - 1; i >= 0; i--) {
			BasicFilter filter = filters.get(i);
			if (filter instanceof EditableFilter && ((EditableFilter) filter).hasPartAt(x, y, size.width, size.height)) {
				at[0] = x;
				at[1] = y;
				at[2] = size.width;
				at[3] = size.height;
				return i;
			}
			if (filter instanceof MapsPoints) {
				Point2D p = ((MapsPoints) filter).toInput(x, y, size);
				size = ((MapsPoints) filter).inputSize(size);
				x = p.getX();
				y = p.getY();
			}
		}
		return -1;
	}

	/**
	 * Opens the filter window again for the filter with a part at the given point of the shown
	 * image, with that part selected, on the image the filters before it produce. It works on a
	 * copy: OK puts the copy in the filter's place, Cancel keeps the filter as it was.
	 */
	public boolean editPartAt(double x, double y) {
		double[] at = new double[4];
		int index = partAt(x, y, at);
		if (index < 0)
			return false;
		BasicFilter copy = copy(filters.get(index));
		((EditableFilter) copy).selectPartAt(at[0], at[1], (int) at[2], (int) at[3]);
		FilterManager manager = new FilterManager(SwingUtilities.getWindowAncestor(this), copy, render(index), false);
		if (!manager.showDialog()) {
			if (manager.getResult() != null) {
				// OK on a filter that leaves the image as it is takes it out of the chain
				filters.remove(index);
				render();
			}
			return false;
		}
		filters.set(index, copy);
		render();
		return true;
	}

	/** A copy of a filter through its java.beans encoding, the one the saved edits use. */
	private static BasicFilter copy(BasicFilter filter) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XMLEncoder encoder = new XMLEncoder(out)) {
			encoder.writeObject(filter);
		}
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
			return (BasicFilter) decoder.readObject();
		}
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

	public void addEditListener(EditListener listener) {
		editListeners.add(listener);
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
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() != 2 || image == null)
						return;
					double scale = scale();
					editPartAt((e.getX() - (getWidth() - image.getWidth() * scale) / 2) / scale,
							(e.getY() - (getHeight() - image.getHeight() * scale) / 2) / scale);
				}
			});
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
