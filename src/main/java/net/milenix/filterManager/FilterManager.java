package net.milenix.filterManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog.ModalityType;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

import net.milenix.filters.BasicFilter;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.milenix.Msg;

/**
 * The filter window: previews one filter on one image and, on OK, applies it to the full-size
 * image. The filter gets a copy of the image scaled to fit the window; what it renders is shown at
 * 1:1 with its overlays on top, and the mouse and keys on the preview go to the filter in
 * preview-image pixels.
 */
public class FilterManager {

	/** The room the preview has in the window. */
	public static final int PREVIEW_WIDTH = 800, PREVIEW_HEIGHT = 600;

	private final BasicFilter filter;
	private final BufferedImage image;
	private final Object oldState;
	private final JDialog dialog;
	private final Preview preview = new Preview();
	private BufferedImage guiImage;
	private BufferedImage result;
	private boolean applied;

	/**
	 * @param owner the main window
	 * @param filter the filter to show
	 * @param image the full-size image the filter works on
	 * @param fresh true for a new filter, false for one from the edit chain
	 */
	public FilterManager(Window owner, BasicFilter filter, BufferedImage image, boolean fresh) {
		this.filter = filter;
		this.image = image;
		dialog = new JDialog(owner, filter.getName(), ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});

		filter.setFilterManager(this);
		if (fresh)
			filter.init();
		oldState = filter instanceof StatefulFilter ? ((StatefulFilter) filter).state() : null;

		preview.addMouseListener(filter);
		preview.addMouseMotionListener(filter);
		preview.addKeyListener(filter);
		preview.setFocusable(true);
		preview.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				preview.requestFocusInWindow();
			}
		});
		JPanel previewArea = new JPanel(new GridBagLayout());
		previewArea.setBackground(Color.darkGray);
		previewArea.setPreferredSize(new Dimension(PREVIEW_WIDTH, PREVIEW_HEIGHT));
		previewArea.add(preview);

		JCollapsiblePanel controlPanel = new JCollapsiblePanel(filter.getName());
		JComponent controls = filter.getControls();
		if (controls != null) {
			controlPanel.getContentPanel().setLayout(new BorderLayout());
			controlPanel.getContentPanel().add(controls, BorderLayout.NORTH);
			controlPanel.setHeaderComponent((JComponent) controls.getClientProperty("JCollapsiblePanel.headerComponent"));
		}
		JPanel side = new JPanel(new BorderLayout());
		side.add(controlPanel, BorderLayout.NORTH);
		JScrollPane sideScroll = new JScrollPane(side, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sideScroll.setBorder(BorderFactory.createEmptyBorder());
		sideScroll.setPreferredSize(new Dimension(Math.max(260, side.getPreferredSize().width + 20), PREVIEW_HEIGHT));

		JButton ok = new JButton(Msg.get("ui.ok"));
		ok.addActionListener(e -> ok());
		JButton cancel = new JButton(Msg.get("ui.cancel"));
		cancel.addActionListener(e -> cancel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getRootPane().setDefaultButton(ok);

		dialog.add(previewArea, BorderLayout.CENTER);
		dialog.add(sideScroll, BorderLayout.EAST);
		dialog.add(buttons, BorderLayout.SOUTH);

		filter.setPreviewImage(previewImage(image));
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
	}

	/** A copy of the image scaled down to fit the preview area. */
	private static BufferedImage previewImage(BufferedImage image) {
		double scale = Math.min(1, Math.min((double) PREVIEW_WIDTH / image.getWidth(),
				(double) PREVIEW_HEIGHT / image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage copy = new BufferedImage(w, h,
				image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return copy;
	}

	/**
	 * Shows the window until OK or Cancel.
	 *
	 * @return true when the filter was applied and belongs in the edit chain
	 */
	public boolean showDialog() {
		dialog.setVisible(true);
		return applied;
	}

	/**
	 * Applies the filter to the full-size image. A StatefulFilter that leaves the image as it is
	 * is not applied.
	 */
	public void ok() {
		if (filter instanceof StatefulFilter) {
			StatefulFilter stateful = (StatefulFilter) filter;
			stateful.stored();
			applied = !stateful.isNeutral();
		} else {
			applied = true;
		}
		result = applied ? filter.filter(image, null) : image;
		close();
	}

	/** Closes the window and leaves the filter's settings as they were. */
	public void cancel() {
		if (oldState != null)
			((StatefulFilter) filter).restore(oldState);
		applied = false;
		result = null;
		close();
	}

	private void close() {
		filter.dispose();
		dialog.dispose();
	}

	public boolean isApplied() {
		return applied;
	}

	/** The full-size result of OK, or null. */
	public BufferedImage getResult() {
		return result;
	}

	/** The full-size image the filter works on. */
	public BufferedImage getImage() {
		return image;
	}

	public JDialog getDialog() {
		return dialog;
	}

	/** Shows the image the filter rendered for the preview. */
	public void setGUIImage(BufferedImage bi) {
		guiImage = bi;
		preview.revalidate();
		preview.repaint();
	}

	public BufferedImage getGUIImage() {
		return guiImage;
	}

	public void setCursor(Cursor cursor) {
		preview.setCursor(cursor);
	}

	public Cursor getCursor() {
		return preview.getCursor();
	}

	/** The preview: the filter's image at 1:1 with its overlays. */
	private final class Preview extends JComponent {

		private static final long serialVersionUID = 1L;

		@Override
		public Dimension getPreferredSize() {
			return guiImage == null ? new Dimension(1, 1) : new Dimension(guiImage.getWidth(), guiImage.getHeight());
		}

		@Override
		protected void paintComponent(Graphics g) {
			if (guiImage == null)
				return;
			g.drawImage(guiImage, 0, 0, null);
			Graphics overlay = g.create();
			try {
				filter.paint(overlay);
			} finally {
				overlay.dispose();
			}
		}
	}
}
