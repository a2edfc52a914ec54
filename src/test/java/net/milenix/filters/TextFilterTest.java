/*
 * Tests the text filter and its TextBox and InlineTextEditor helpers. The window tests run on the
 * Swing event thread through onEdt and feed typed and pressed key events to the filter. They
 * compare what is drawn on the preview with the full-size result and walk undo and redo around
 * edits. The other tests call TextBox directly to check how lines are stored, shown for editing
 * and laid out to fit a box.
 */
package net.milenix.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.milenix.filterManager.FilterManager;

class TextFilterTest {

	interface Body {
		void run() throws Exception;
	}

	// the filter window's events run on the event thread, as in the program
	private static void onEdt(Body body) throws Exception {
		// A failure thrown on the event thread would not fail the test by itself. It is kept here
		// and rethrown on the test thread after invokeAndWait returns.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				body.run();
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		if (failure.get() instanceof Exception) throw (Exception) failure.get();
		// Anything thrown that is not an Exception, such as an AssertionError, is rethrown as an
		// Error.
		if (failure.get() != null) throw (Error) failure.get();
	}

	private static BufferedImage white(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	// the box around every pixel that is no longer white
	private static Rectangle ink(BufferedImage image) {
		// Stays null when every pixel is white.
		Rectangle r = null;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
					r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
		return r;
	}

	private static void type(TextFilterPlugin filter, Component source, String s) {
		for (char c : s.toCharArray())
			filter.keyTyped(new KeyEvent(source, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	private static void press(TextFilterPlugin filter, Component source, int code, int modifiers) {
		filter.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	void typedTextLandsInTheFullSizeImage() throws Exception {
		onEdt(() -> {
			TextFilterPlugin filter = new TextFilterPlugin();
			// 1600 x 1200 gives a half-size 800 x 600 preview.
			FilterManager fm = new FilterManager(null, filter, white(1600, 1200), true);
			Component source = fm.getDialog();
			type(filter, source, "Hello");
			// Enter ends the edit, leaving "Hello" as the selected text.
			press(filter, source, KeyEvent.VK_ENTER, 0);
			assertEquals("Hello", filter.getSelected().getText());
			// the preview image holds the texts and their frame: nothing is drawn twice on top
			BufferedImage overlay = white(800, 600);
			filter.paint(overlay.createGraphics());
			// The overlay painted alone stays white, so the frame and texts exist only in the
			// preview image.
			assertEquals(null, ink(overlay));
			fm.ok();
			Rectangle full = ink(fm.getResult());
			// the same texts drawn at the preview size: the full image holds them at twice the scale
			Rectangle preview = ink(filter.renderImage(white(800, 600)));
			assertTrue(preview.width > 20, preview.toString());
			// The full-size ink must sit at twice the preview's centre and size, within 6 and 8
			// pixels to allow for rounding.
			assertEquals(2 * preview.getCenterX(), full.getCenterX(), 6);
			assertEquals(2 * preview.getCenterY(), full.getCenterY(), 6);
			assertEquals(2 * preview.width, full.width, 8);
			assertEquals(2 * preview.height, full.height, 8);
		});
	}

	@Test
	void storedAndEditedLines() {
		// empty lines keep a " " placeholder when stored, trailing blank lines go
		assertEquals("a\n \nb", TextBox.toStored("a\n\nb\n \n"));
		// toEditable turns the " " placeholder back into an empty line.
		assertEquals("a\n\nb", TextBox.toEditable("a\n \nb"));
		assertEquals(List.of("a", " ", "b"), TextBox.drawnLines("a\n \nb"));
		// editedLines keeps the empty line after a trailing newline.
		assertEquals(List.of("a", ""), TextBox.editedLines("a\n"));
		assertEquals(List.of(), TextBox.drawnLines(null));
		// Stored text made only of blank lines counts as blank.
		assertTrue(TextBox.isBlank(TextBox.toStored("\n \n")));
		assertFalse(TextBox.isBlank(" x"));
	}

	@Test
	void layoutFitsTheBoxToTheSize() {
		TextBox t = new TextBox(1001, 801);
		t.setText("Hi\nA wider line");
		t.setAlignment(TextBox.TEXT_ALIGN_RIGHT);
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		List<String> lines = TextBox.drawnLines(t.getText());
		// Fits the box width for 30-pixel text, using the widest line as measured by widest48, in
		// a 1001-pixel image.
		t.fitWidth(30, t.widest48(g, lines), 1001);
		TextBox.Layout l = t.layout(g, 1001, 801);
		// the width fitted at 30 px lays the text out at 30 px again
		assertEquals(30, l.font.getSize());
		assertEquals(2 * l.lineHeight, l.height);
		for (int i = 0; i < lines.size(); i++)
			assertEquals(l.left + l.width, l.lineX[i] + g.getFontMetrics(l.font).stringWidth(lines.get(i)));
		t.updateHeight(l, 801);
		// The box height is stored as a fraction of 800, the 801-pixel height minus one.
		assertEquals(l.height / 800.0, t.getOutY2() - t.getOutY1(), 1e-9);
		g.dispose();
	}

	@Test
	void undoAndRedoAroundAnEdit() throws Exception {
		onEdt(() -> {
			TextFilterPlugin filter = new TextFilterPlugin();
			FilterManager fm = new FilterManager(null, filter, white(400, 300), true);
			Component source = fm.getDialog();
			// The platform's menu shortcut key, used with Z and Y.
			int ctrl = InlineTextEditor.shortcutMask();
			type(filter, source, "One");
			press(filter, source, KeyEvent.VK_ENTER, 0);
			// an edit that changes nothing leaves no undo step
			filter.beginEdit(filter.getSelected(), 0, true);
			// Enter with no change commits nothing, so the Ctrl+Z below finds no step from this
			// edit and "One" remains.
			press(filter, source, KeyEvent.VK_ENTER, 0);
			press(filter, source, KeyEvent.VK_Z, ctrl);
			assertEquals("One", filter.getSelected().getText());
			// Offset 0 puts the caret at the start, so a typed X gives "XOne".
			filter.beginEdit(filter.getSelected(), 0, true);
			type(filter, source, "X");
			press(filter, source, KeyEvent.VK_ENTER, 0);
			assertEquals("XOne", filter.getSelected().getText());
			// Undo takes back the whole committed edit, and redo puts it back.
			press(filter, source, KeyEvent.VK_Z, ctrl);
			assertEquals("One", filter.getSelected().getText());
			press(filter, source, KeyEvent.VK_Y, ctrl);
			assertEquals("XOne", filter.getSelected().getText());
			// while editing, undo goes to the typing first
			filter.beginEdit(filter.getSelected(), 4, true);
			type(filter, source, "!");
			// Undo during an edit removes the typed "!" first. Enter then commits "XOne"
			// unchanged, and no second text is added.
			press(filter, source, KeyEvent.VK_Z, ctrl);
			press(filter, source, KeyEvent.VK_ENTER, 0);
			assertEquals("XOne", filter.getSelected().getText());
			assertEquals(1, filter.texts().size());
			fm.cancel();
		});
	}
}
