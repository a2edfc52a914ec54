package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import net.milenix.filterManager.FilterProperties.FilterCategory;
import net.milenix.filters.AdjustPlugin;
import net.milenix.filters.BasicFilter;
import net.milenix.filters.BlurFilterPlugin;
import net.milenix.filters.CroppingFilterPlugin;
import net.milenix.filters.PixelateFilterPlugin;
import net.milenix.filters.RedEyeFilterPlugin;
import net.milenix.filters.RegionPixelateFilterPlugin;
import net.milenix.filters.SepiaFilterPlugin;
import net.milenix.filters.ShapesPlugin;
import net.milenix.filters.SharpenFilterPlugin;
import net.milenix.filters.TextFilterPlugin;
import net.milenix.filters.arty.ArtyPlugin;
import net.milenix.histogram.JHistogramPanel;

/**
 * The main window: the photo in an {@link EditPanel}, with the File and Filters menus.
 */
public class MileNixContext {

	/** The filter plug-ins the Filters menu offers. */
	static final List<Supplier<BasicFilter>> FILTERS = List.of(
			TextFilterPlugin::new,
			ShapesPlugin::new,
			AdjustPlugin::new,
			CroppingFilterPlugin::new,
			RedEyeFilterPlugin::new,
			BlurFilterPlugin::new,
			SharpenFilterPlugin::new,
			SepiaFilterPlugin::new,
			PixelateFilterPlugin::new,
			RegionPixelateFilterPlugin::new,
			ArtyPlugin::new);

	private final JFrame frame = new JFrame(Msg.get("app.name"));
	private final EditPanel editPanel = new EditPanel();
	private final JFileChooser chooser = new JFileChooser();

	public MileNixContext() {
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.add(editPanel, BorderLayout.CENTER);
		frame.setJMenuBar(menus());
		frame.pack();
		frame.setLocationRelativeTo(null);
		// the histogram tab, made once the frame has its place: one that starts undocked goes beside it
		editPanel.addEditListener(new JHistogramPanel(new PluginContext(this)));
	}

	public JFrame getFrame() {
		return frame;
	}

	public EditPanel getEditPanel() {
		return editPanel;
	}

	private JMenuBar menus() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu(Msg.get("menu.file"));
		file.add(item("menu.open", KeyEvent.VK_O, () -> {
			if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
				open(chooser.getSelectedFile());
		}));
		file.add(item("menu.save", KeyEvent.VK_S, () -> {
			if (editPanel.getAlbumObject() != null)
				save();
		}));
		file.add(item("menu.export", KeyEvent.VK_E, () -> {
			if (editPanel.getImage() != null && chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
				export(chooser.getSelectedFile());
		}));
		file.addSeparator();
		file.add(item("menu.quit", KeyEvent.VK_Q, frame::dispose));
		bar.add(file);

		// one item a filter, grouped by category in the order of FilterCategory
		Map<FilterCategory, List<JMenuItem>> groups = new EnumMap<>(FilterCategory.class);
		for (Supplier<BasicFilter> supplier : FILTERS) {
			BasicFilter filter = supplier.get();
			JMenuItem item = new JMenuItem(filter.getName(), filter.getIcon());
			item.setToolTipText(filter.getDescription());
			item.addActionListener(e -> editPanel.applyFilter(supplier.get()));
			groups.computeIfAbsent(filter.getCategory(), c -> new ArrayList<>()).add(item);
		}
		JMenu filters = new JMenu(Msg.get("menu.filters"));
		for (List<JMenuItem> group : groups.values()) {
			if (filters.getItemCount() > 0)
				filters.addSeparator();
			group.forEach(filters::add);
		}
		bar.add(filters);
		return bar;
	}

	private static JMenuItem item(String key, int accelerator, Runnable action) {
		JMenuItem item = new JMenuItem(Msg.get(key));
		item.setAccelerator(KeyStroke.getKeyStroke(accelerator, KeyEvent.CTRL_DOWN_MASK));
		item.addActionListener(e -> action.run());
		return item;
	}

	/** Where the edit chain of a photo is kept: beside it, as photo.jpg.edits.xml. */
	static File editsFile(File photo) {
		return new File(photo.getPath() + ".edits.xml");
	}

	/**
	 * Opens a photo, with its saved edits when it has them. A file that is no displayable image
	 * gets a message, and the photo shown stays.
	 */
	public void open(File file) {
		BufferedImage image = null;
		try {
			image = ImageIO.read(file);
		} catch (IOException e) {
			// shown below as no image
		}
		List<BasicFilter> chain = image == null ? List.of() : readEdits(editsFile(file));
		editPanel.setAlbumObject(new AlbumObject(file), image, chain);
		if (image == null) {
			error("error.notAnImage", file.getName());
			return;
		}
		frame.setTitle(Msg.get("app.name") + " - " + file.getName());
	}

	/** The saved edit chain, or none; a file that can't be read gets a message. */
	@SuppressWarnings("unchecked")
	private List<BasicFilter> readEdits(File edits) {
		if (!edits.isFile())
			return List.of();
		List<Exception> failures = new ArrayList<>();
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(edits)), null,
				failures::add)) {
			List<BasicFilter> chain = new ArrayList<>((List<BasicFilter>) decoder.readObject());
			if (failures.isEmpty() && chain.stream().allMatch(f -> f instanceof BasicFilter))
				return chain;
		} catch (IOException | RuntimeException e) {
			// shown below
		}
		error("error.editsUnreadable", edits.getName());
		return List.of();
	}

	/**
	 * Writes the edit chain of the open photo beside it; the photo itself is not written.
	 */
	public void save() {
		File edits = editsFile(editPanel.getAlbumObject().getFile());
		try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(edits)))) {
			encoder.writeObject(new ArrayList<>(editPanel.getFilters()));
		} catch (IOException e) {
			error("error.export", edits.getName());
		}
	}

	/**
	 * Writes the edited image, as JPEG for a .jpg or .jpeg name and as PNG otherwise.
	 */
	public void export(File file) {
		String name = file.getName().toLowerCase(Locale.ROOT);
		boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
		BufferedImage image = editPanel.getImage();
		if (jpeg && image.getColorModel().hasAlpha()) {
			// JPEG has no alpha
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(image, 0, 0, Color.white, null);
			g.dispose();
			image = rgb;
		}
		try {
			if (!ImageIO.write(image, jpeg ? "jpg" : "png", file))
				throw new IOException(file.getName());
		} catch (IOException e) {
			error("error.export", file.getName());
		}
	}

	/** A message that the named file could not be used. */
	private void error(String key, String fileName) {
		JOptionPane.showMessageDialog(frame, String.format(Msg.get(key), fileName), Msg.get("app.name"),
				JOptionPane.ERROR_MESSAGE);
	}
}
