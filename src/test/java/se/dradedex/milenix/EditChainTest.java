/*
 * Tests edit chains stored beside a photo in a file named after it with ".edits.xml" added. One
 * test saves a chain and opens it again, checking its filters and the rendered pixels. Another
 * renders a hand-written chain with a flip and a gamma, then checks that an unreadable chain
 * brings up a message dialog. A third double-clicks the view to find the region filter's part
 * through a later flip. It edits that part in its window and checks that an edited copy replaced
 * the filter in the chain.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.milenix.MileNixContextTest.button;
import static se.dradedex.milenix.MileNixContextTest.waitForDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.filters.AdjustPlugin;
import net.milenix.filters.BasicFilter;
import net.milenix.filters.FlipFilterPlugin;
import net.milenix.filters.RegionPixelateFilterPlugin;

/** Saved edits beside the photo, opened again, and parts of them edited again by a double-click. */
class EditChainTest {

	@TempDir
	Path dir;

	/**
	 * A checkerboard of single pixels: 0x203040 where x ^ y is even and 0x80a0c0 where it is odd,
	 * so (0, 0) is 0x203040.
	 */
	File photo() throws Exception {
		BufferedImage photo = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 100; y++)
				photo.setRGB(x, y, ((x ^ y) & 1) == 0 ? 0x203040 : 0x80a0c0);
		File file = dir.resolve("photo.png").toFile();
		ImageIO.write(photo, "png", file);
		return file;
	}

	/**
	 * Built and opened on the event thread; the one-element array carries the context out of the
	 * lambda.
	 */
	static MileNixContext open(File file) throws Exception {
		MileNixContext[] context = new MileNixContext[1];
		SwingUtilities.invokeAndWait(() -> {
			context[0] = new MileNixContext();
			context[0].open(file);
		});
		return context[0];
	}

	@Test
	void saveAndOpenAgain() throws Exception {
		File file = photo();
		MileNixContext first = open(file);
		AdjustPlugin adjust = new AdjustPlugin();
		adjust.setBrightness(30);
		RegionPixelateFilterPlugin region = new RegionPixelateFilterPlugin();
		region.setPoints("[[5,5],[6,5]]");
		// Setting the chain renders it, so getImage then returns the edited image.
		first.getEditPanel().setAlbumObject(new AlbumObject(file), first.getEditPanel().getOriginal(), List.of(adjust, region));
		BufferedImage edited = first.getEditPanel().getImage();
		first.save();
		assertTrue(new File(file.getPath() + ".edits.xml").isFile());

		MileNixContext second = open(file);
		List<BasicFilter> chain = second.getEditPanel().getFilters();
		assertEquals(30, ((AdjustPlugin) chain.get(0)).getBrightness());
		// "[[5,5],[6,5]]" split on "],[" gives two parts, one per point.
		assertEquals(2, ((RegionPixelateFilterPlugin) chain.get(1)).getPoints().split("\\],\\[").length);
		// Samples every seventh column of row 20 against the image rendered before saving.
		for (int x = 0; x < 200; x += 7)
			assertEquals(edited.getRGB(x, 20), second.getEditPanel().getImage().getRGB(x, 20));
		assertEquals(0x203040, ImageIO.read(file).getRGB(0, 0) & 0xffffff, "the photo itself is not written");
	}

	@Test
	void savedGammaAndFlipRenderAndAnUnreadableChainIsLeftOut() throws Exception {
		File file = photo();
		// Written in XMLEncoder's form: an ArrayList with a horizontal flip and a gamma whose
		// gammaR is 2.0.
		Files.writeString(Path.of(file.getPath() + ".edits.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<java><object class=\"java.util.ArrayList\">\n"
				+ " <void method=\"add\"><object class=\"net.milenix.filters.FlipFilterPlugin\">"
				+ "<void property=\"flipHorizontally\"><boolean>true</boolean></void></object></void>\n"
				+ " <void method=\"add\"><object class=\"net.milenix.filters.GammaFilterPlugin\">"
				+ "<void property=\"gammaR\"><double>2.0</double></void></object></void>\n"
				+ "</object></java>\n");
		BufferedImage shown = open(file).getEditPanel().getImage();
		int rgb = shown.getRGB(199, 0);
		// x 199 is odd in row 0, so it was 0x80a0c0; after the mirror it holds x 0's 0x203040.
		// Green and blue stay 0x30 and 0x40 while the red gamma lifts 0x20.
		assertEquals(0x3040, rgb & 0xffff, "mirrored: the first pixel is now on the right");
		assertTrue((rgb >> 16 & 0xff) > 0x20, "red lifted");

		// The named class cannot be loaded, so the open shows a message, which is modal; it is
		// queued and then waited for.
		Files.writeString(Path.of(file.getPath() + ".edits.xml"), "<java><object class=\"no.Such\"></java>");
		SwingUtilities.invokeLater(() -> new MileNixContext().open(file));
		JDialog message = waitForDialog();
		SwingUtilities.invokeAndWait(message::dispose);
		// An empty task flushes the events queued ahead of it before the test ends.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	void doubleClickFindsARegionThroughAFlip() throws Exception {
		MileNixContext context = open(photo());
		EditPanel panel = context.getEditPanel();
		RegionPixelateFilterPlugin region = new RegionPixelateFilterPlugin();
		region.setPoints("[[5,5]]"); // drawn as the grid cell at image x and y 6 to 12
		FlipFilterPlugin flip = new FlipFilterPlugin();
		flip.setFlipHorizontally(true);
		panel.setAlbumObject(panel.getAlbumObject(), panel.getOriginal(), List.of(region, flip));
		// The region cell at x 6 to 12 ends up at about 187 to 193 after the flip, so image x 10
		// finds nothing and x 190 finds part 0.
		assertEquals(-1, panel.findPartAt(10, 9));
		assertEquals(0, panel.findPartAt(190, 9));

		JComponent view = (JComponent) panel.getComponent(0);
		SwingUtilities.invokeAndWait(() -> {}); // the layout settles: the Histogram tab narrows the view
		// The view centres the 200 by 100 image, so its offsets turn image point (190, 9) into
		// view coordinates.
		int x = (view.getWidth() - 200) / 2 + 190, y = (view.getHeight() - 100) / 2 + 9;
		// A double-click opens a modal window, so it is queued and the window is waited for.
		SwingUtilities.invokeLater(() -> view.dispatchEvent(
				new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 2, false, MouseEvent.BUTTON1)));
		JDialog window = waitForDialog();
		assertEquals(region.getName(), window.getTitle());
		Component preview = ((Container) window.getContentPane().getComponent(0)).getComponent(0);
		SwingUtilities.invokeAndWait(() -> {
			// A single click in the preview adds a point, which the chain later holds as [50,25].
			preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK,
					100, 50, 1, false, MouseEvent.BUTTON1));
			button(window, "OK").doClick();
		});
		SwingUtilities.invokeAndWait(() -> {});
		String points = ((RegionPixelateFilterPlugin) panel.getFilters().get(0)).getPoints();
		assertTrue(points.contains("[5,5]") && points.contains("[50,25]"), points);
		assertEquals("[[5,5]]", region.getPoints(), "the edit worked on a copy that took the filter's place");
		SwingUtilities.invokeAndWait(() -> context.getFrame().dispose());
	}
}
