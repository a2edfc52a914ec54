/*
 * Writes a gradient photo and opens it in a MileNixContext, checking the Filters menu and applying
 * Sepia through its dialog. It exports PNG and JPEG files and then opens a text file named as a
 * JPEG, checking that a message appears and the shown image stays. waitForDialog and button are
 * shared with EditChainTest.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: open a photo, put a filter on it from the Filters menu, export it. */
class MileNixContextTest {

	@TempDir
	Path dir;

	/**
	 * Checks every 50 ms for up to 100 rounds, about 5 seconds, and returns the first showing
	 * JDialog; failing throws an AssertionError so the test fails.
	 */
	static JDialog waitForDialog() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Depth-first, first match in component order, or null. text must not be null since it is the
	 * receiver of equals.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	void openFilterAndExport() throws Exception {
		BufferedImage photo = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 80; y++)
				photo.setRGB(x, y, x * 2 << 16 | y * 3 << 8 | 90);
		File file = dir.resolve("photo.png").toFile();
		ImageIO.write(photo, "png", file);
		MileNixContext[] context = new MileNixContext[1];
		SwingUtilities.invokeAndWait(() -> {
			context[0] = new MileNixContext();
			context[0].open(file);
		});
		EditPanel panel = context[0].getEditPanel();
		assertEquals(photo.getRGB(60, 40), panel.getImage().getRGB(60, 40));

		// The Filters menu is the second menu in the bar.
		JMenu filters = context[0].getFrame().getJMenuBar().getMenu(1);
		List<String> names = Arrays.stream(filters.getMenuComponents()).filter(c -> c instanceof JMenuItem)
				.map(c -> ((JMenuItem) c).getText()).collect(Collectors.toList());
		assertEquals(List.of("Text", "Shapes", "Adjust", "Crop", "Red-eye", "Blur", "Sharpen", "Sepia", "Pixelate", "Region pixelate", "Arty"), names);

		// names leaves out menu components that are not items, so the offset of one covers one
		// such component ahead of Sepia in the menu.
		JMenuItem sepia = (JMenuItem) filters.getMenuComponent(names.indexOf("Sepia") + 1);
		// The filter window is modal, so the click is queued rather than run and waited for.
		SwingUtilities.invokeLater(sepia::doClick);
		SwingUtilities.invokeAndWait(() -> {}); // the window opens
		JDialog window = waitForDialog();
		SwingUtilities.invokeAndWait(() -> button(window, "OK").doClick());
		SwingUtilities.invokeAndWait(() -> {});
		int rgb = panel.getImage().getRGB(60, 40);
		assertTrue((rgb >> 16 & 0xff) > (rgb & 0xff), "the photo in the window is sepia");

		File png = dir.resolve("out.png").toFile(), jpg = dir.resolve("out.jpg").toFile();
		context[0].export(png);
		context[0].export(jpg);
		// PNG is lossless, so the exported pixel equals the shown one.
		assertEquals(rgb, ImageIO.read(png).getRGB(60, 40));
		// The reader is chosen from the file's bytes, so the .jpg export really holds JPEG data.
		assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(jpg)).next().getFormatName());

		File text = dir.resolve("notes.jpg").toFile();
		Files.writeString(text.toPath(), "not a photo");
		BufferedImage shown = panel.getImage();
		// Opening an unreadable file shows a modal message, so it is queued and the dialog is
		// waited for.
		SwingUtilities.invokeLater(() -> context[0].open(text));
		JDialog message = waitForDialog();
		SwingUtilities.invokeAndWait(message::dispose);
		assertSame(shown, panel.getImage(), "the photo shown stays");
		// The shown image is still the sepia one, not the photo as first opened.
		assertNotEquals(photo.getRGB(60, 40), panel.getImage().getRGB(60, 40));
		SwingUtilities.invokeAndWait(() -> context[0].getFrame().dispose());
	}
}
