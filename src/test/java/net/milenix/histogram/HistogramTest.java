/*
 * Tests the histogram, its settings window and its tab or undocked window inside a running
 * MileNixContext. The histogram package's preferences are saved before all tests, cleared before
 * each and put back after all. Any node the run created is removed, so each test starts from
 * defaults and leaves the user's settings as they were. Histograms are painted into a 258 by 137
 * image and read column by column. Level v is column v + 1, and a bar's height is its count of
 * non-light-grey pixels in rows 1 to 120. Dialogs opened with invokeLater are polled for from the
 * test thread.
 */
package net.milenix.histogram;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.filters.SepiaFilterPlugin;
import se.dradedex.milenix.MileNixContext;

class HistogramTest
{
	/**
	 * The node userNodeForPackage gives for JHistogramPanel; saved in keepPrefs, cleared before
	 * each test and restored in restorePrefs.
	 */
	private static Preferences prefs;
	/**
	 * A copy of each key and value taken before any test runs.
	 */
	private static final Map<String, String> saved = new HashMap<>();
	/** The first node of the path that the tests make, removed after. */
	private static String created;

	@TempDir
	File dir;

	@BeforeAll
	static void keepPrefs() throws Exception
	{
		// Records only the highest level of the path that is missing, since the check stops once
		// created is set. userNodeForPackage below then creates every missing level, so removing
		// that one node later removes everything the run added.
		for (String path : new String[] { "/net", "/net/milenix", "/net/milenix/histogram" })
			if (created == null && !Preferences.userRoot().nodeExists(path))
				created = path;
		prefs = Preferences.userNodeForPackage(JHistogramPanel.class);
		for (String key : prefs.keys())
			saved.put(key, prefs.get(key, null));
	}

	@AfterAll
	static void restorePrefs() throws Exception
	{
		// Clearing first drops keys the tests added that were not in the saved copy.
		prefs.clear();
		saved.forEach(prefs::put);
		if (created != null)
			Preferences.userRoot().node(created).removeNode();
		// Writes the restored values and the removal to the backing store before the run ends.
		Preferences.userRoot().flush();
	}

	@BeforeEach
	void clearPrefs() throws Exception
	{
		prefs.clear();
		// The colour style is static and shared by all tests; viewModeColours sets it to black, so
		// each test starts again from white.
		ViewMode.setColorStyle(Color.white);
	}

	@Test
	void tabFollowsTheEditedPhoto() throws Exception
	{
		File photo = new File(dir, "photo.png");
		ImageIO.write(drawn(Color.darkGray, Color.lightGray), "png", photo);
		MileNixContext[] context = new MileNixContext[1];
		SwingUtilities.invokeAndWait(() -> {
			context[0] = new MileNixContext();
			context[0].open(photo);
		});
		JTabbedPane tabs = find(context[0].getFrame(), JTabbedPane.class, null);
		assertEquals("Histogram", tabs.getTitleAt(0));
		JHistogram histogram = find(tabs, JHistogram.class, null);
		BufferedImage before = render(histogram);
		// darkGray is (64, 64, 64) and fills three quarters of the photo, so its level is the peak
		// at the full 120 rows.
		assertEquals(120, height(before, 64));

		// Filters -> Sepia -> OK
		SwingUtilities.invokeLater(() -> context[0].getEditPanel().applyFilter(new SepiaFilterPlugin()));
		Window filterWindow = shownDialog();
		// The method reference's receiver is evaluated here on the test thread, so find runs
		// before invokeAndWait clicks OK on the event thread.
		SwingUtilities.invokeAndWait(find(filterWindow, AbstractButton.class, "OK")::doClick);
		// Waits up to about 5 seconds (100 times 50 ms) for the filter to appear in the edit
		// chain.
		for (int i = 0; i < 100 && context[0].getEditPanel().getFilters().isEmpty(); i++)
			Thread.sleep(50);

		// A new histogram fed the edited image gives the expected picture; the tab's histogram
		// must match it and differ from before, which shows it followed the edit.
		JHistogram fresh = new JHistogram(ViewMode.luminance);
		fresh.imageUpdated(context[0].getEditPanel().getImage());
		int[] after = pixels(render(histogram));
		assertArrayEquals(pixels(render(fresh)), after);
		assertFalse(Arrays.equals(pixels(before), after));

		// a file that is no image gets its message, and the histogram keeps the photo shown
		File notes = new File(dir, "notes.txt");
		Files.writeString(notes.toPath(), "no image");
		// The error message is a modal dialog, so the open is queued and the test only waits for
		// the dialog to show.
		SwingUtilities.invokeLater(() -> context[0].open(notes));
		shownDialog();
		assertArrayEquals(after, pixels(render(histogram)));
		// Disposes the frame, the message and any other window left open.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	void undockedByDragAndDockedBackByClosing() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			MileNixContext context = new MileNixContext();
			JHistogramPanel panel = find(context.getFrame(), JHistogramPanel.class, null);
			JHistogram histogram = find(panel, JHistogram.class, null);
			assertEquals(histogram.getMinimumSize(), histogram.getPreferredSize(), "narrow in its tab");
			// A drag with button 1 held, at (5, 5) in the panel and (300, 300) on screen, which
			// undocks the histogram into a window owned by the frame.
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 300, 300, 0, false, 0));
			Window dialog = context.getFrame().getOwnedWindows()[0];
			assertTrue(dialog.isShowing());
			assertEquals(histogram.getMaximumSize(), histogram.getPreferredSize(), "full width on its own");
			// Closing that window docks the histogram back, so the frame's tabbed pane has one tab
			// again.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			assertEquals(1, find(context.getFrame(), JTabbedPane.class, null).getTabCount());
			assertEquals(histogram.getMinimumSize(), histogram.getPreferredSize(), "narrow again in its tab");
			context.getFrame().dispose();
		});
	}

	@Test
	void viewModeColours()
	{
		assertEquals(Color.red, ViewMode.red.getColor());
		assertEquals(Color.green, ViewMode.green.getColor());
		assertEquals(Color.blue, ViewMode.blue.getColor());
		// Only luminance, rgb and rgbOverlay follow the style; red, green and blue keep their
		// fixed colours.
		ViewMode.setColorStyle(Color.black);
		assertEquals(Color.black, ViewMode.luminance.getColor());
		assertEquals(Color.black, ViewMode.rgb.getColor());
		assertEquals(Color.black, ViewMode.rgbOverlay.getColor());
		assertEquals("RGB overlay", ViewMode.rgbOverlay.toString());
	}

	@Test
	void settingsAreAppliedAndKeptForTheNextStart() throws Exception
	{
		JHistogram histogram = new JHistogram(ViewMode.luminance);
		histogram.imageUpdated(drawn(Color.darkGray, Color.lightGray));
		SwingUtilities.invokeAndWait(() -> {
			SettingWindow settings = new SettingWindow(null, "Settings", prefs, histogram);
			// Buttons are found by label; the one combo box is found with a null text.
			find(settings, AbstractButton.class, "iPhoto").doClick();
			find(settings, AbstractButton.class, "Black").doClick();
			find(settings, AbstractButton.class, "Start undocked").doClick();
			find(settings, AbstractButton.class, "Remember location").doClick();
			find(settings, JComboBox.class, null).setSelectedItem(ViewMode.red);
			find(settings, AbstractButton.class, "Close").doClick();
		});
		assertEquals(JHistogram.VisualStyle.iPhoto, histogram.getVisualStyle());
		// Column 65 is level 64, the tall bar, and row 119 is near its bottom, which the Black
		// style paints black.
		assertEquals(Color.black.getRGB(), render(histogram).getRGB(65, 119));
		assertEquals(Color.black, histogram.getForeground(), "painting leaves the foreground, so it asks for no more paints");
		assertEquals("iPhoto", prefs.get("visual_style", null));
		// Each default is the opposite of the expected value, so a missing key makes the assert
		// fail.
		assertFalse(prefs.getBoolean("white_style", true));
		assertTrue(prefs.getBoolean("default_undocked", false));
		assertFalse(prefs.getBoolean("remember_location", true));
		assertEquals("red", prefs.get("viewMode", null));

		// the next start reads them: red, undocked
		MileNixContext[] context = new MileNixContext[1];
		// A new context reads the stored preferences at start.
		SwingUtilities.invokeAndWait(() -> context[0] = new MileNixContext());
		Window undocked = context[0].getFrame().getOwnedWindows()[0];
		assertTrue(undocked.isShowing());
		JHistogram shown = find(undocked, JHistogram.class, null);
		assertEquals(ViewMode.red, shown.getViewMode());
		assertEquals(JHistogram.VisualStyle.iPhoto, shown.getVisualStyle());
		// The histogram starts undocked, so the frame's tabbed pane has no tabs.
		assertEquals(0, find(context[0].getFrame(), JTabbedPane.class, null).getTabCount());
		context[0].getFrame().dispose();
	}

	@Test
	void countsOfADrawnImage()
	{
		JHistogram histogram = new JHistogram(ViewMode.luminance);
		histogram.imageUpdated(drawn(Color.darkGray, Color.lightGray));
		BufferedImage bi = render(histogram);
		// 7500 pixels at 64, 2500 at 192: the peak, a third of it, none between
		assertEquals(120, height(bi, 64));
		// 2500 of 7500 pixels is a third of the peak: 120 / 3 = 40 rows.
		assertEquals(40, height(bi, 192));
		assertEquals(0, height(bi, 128));

		// A single colour: in the green view all 10000 pixels fall at level 50, which gives the
		// full 120 rows and none at 200.
		histogram.imageUpdated(drawn(new Color(200, 50, 100), new Color(200, 50, 100)));
		histogram.setViewMode(ViewMode.green);
		bi = render(histogram);
		assertEquals(120, height(bi, 50));
		assertEquals(0, height(bi, 200));
		histogram.setViewMode(ViewMode.rgbOverlay);
		bi = render(histogram);
		// In the overlay, blue's level 100 gets the full bar, and column 101 near the bottom is
		// painted blue.
		assertEquals(120, height(bi, 100));
		assertEquals(Color.blue.getRGB(), bi.getRGB(101, 119));
	}

	/** The dialog that shows within five seconds. */
	private static Window shownDialog() throws InterruptedException
	{
		Window dialog = null;
		// The sleep sits in the update part, so the loop ends as soon as a showing JDialog is
		// found. Within one pass the last showing JDialog in the window list is kept.
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				dialog = w instanceof JDialog && w.isShowing() ? w : dialog;
		assertNotNull(dialog);
		return dialog;
	}

	/** Three quarters in one colour, the rest in the other. */
	private static BufferedImage drawn(Color top, Color bottom)
	{
		// Rows 0 to 74 give 7500 pixels of the top colour and rows 75 to 99 give 2500 of the
		// bottom.
		BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(top);
		g.fillRect(0, 0, 100, 75);
		g.setColor(bottom);
		g.fillRect(0, 75, 100, 25);
		g.dispose();
		return bi;
	}

	/** The histogram at its full width: level v is column v + 1, inside the 1 pixel border. */
	private static BufferedImage render(JHistogram histogram)
	{
		// 258 is the 256 levels plus a 1 pixel border on each side.
		BufferedImage bi = new BufferedImage(258, 137, BufferedImage.TYPE_INT_RGB);
		// The histogram is not in a laid-out container, so its size must be set for paint to use.
		histogram.setSize(258, 137);
		Graphics2D g = bi.createGraphics();
		histogram.paint(g);
		g.dispose();
		return bi;
	}

	/** The pixels of the level's column that are not background. */
	private static int height(BufferedImage bi, int level)
	{
		int n = 0;
		for (int y = 1; y <= 120; y++)
			if (bi.getRGB(level + 1, y) != Color.lightGray.getRGB())
				n++;
		return n;
	}

	private static int[] pixels(BufferedImage bi)
	{
		// Row-major packed ARGB, with the image width as scanline stride.
		return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	}

	private static <T> T find(Component c, Class<T> type, String text)
	{
		// Checks c itself before its children, so the first match in depth-first pre-order is
		// returned. When text is given, c is cast to AbstractButton, so text must only be passed
		// with button types.
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
