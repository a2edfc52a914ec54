/*
 * Drives the red-eye filter in a FilterManager window on a drawn 1600 x 1200 face, whose preview
 * is half size. Circles are drawn by press, drag and release from a pupil centre. The tests check
 * darkening in the preview and at full size, which circle a press selects or starts, and the three
 * detection thresholds. They also check the RedEyeControl text fields and when the remove button
 * is enabled.
 */
package net.milenix.filters;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import net.milenix.filterManager.FilterManager;

class RedEyeFilterPluginTest {

	/**
	 * RED passes isRedEye with default settings and SKIN does not, as
	 * detectionNeedsEachOfTheThreeSettings asserts.
	 */
	static final Color SKIN = new Color(230, 180, 150), RED = new Color(200, 40, 50);
	static final JPanel SOURCE = new JPanel();

	/** A 1600x1200 face with red pupils at (480, 560) and (1120, 560), and a red patch below. */
	static BufferedImage face() {
		BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(SKIN);
		g.fillRect(0, 0, 1600, 1200);
		g.setColor(RED);
		// An oval at 420, 500 of size 120 is a pupil centred at 480, 560 with radius 60; on the
		// preview that is 240, 280 with radius 30.
		g.fillOval(420, 500, 120, 120);
		g.fillOval(1060, 500, 120, 120);
		// A red patch from 780, 980 to 820, 1020, away from both pupils, which must stay red
		// because no circle covers it.
		g.fillRect(780, 980, 40, 40);
		g.dispose();
		return image;
	}

	static void drag(BasicFilter f, int x1, int y1, int x2, int y2) {
		// The press sets the circle centre and the drag distance sets its radius. 240 to 275 gives
		// 35, enough to cover a 30-pixel pupil.
		f.mousePressed(event(MouseEvent.MOUSE_PRESSED, x1, y1));
		f.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, x2, y2));
		f.mouseReleased(event(MouseEvent.MOUSE_RELEASED, x2, y2));
	}

	static MouseEvent event(int id, int x, int y) {
		return new MouseEvent(SOURCE, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
	}

	static void assertDark(int rgb) {
		Color c = new Color(rgb);
		// Dark means neutral grey, with equal channels, below 80.
		assertTrue(c.getRed() == c.getGreen() && c.getGreen() == c.getBlue() && c.getRed() < 80, c.toString());
	}

	@Test
	void circledPupilsTurnDarkInPreviewAndFullSize() {
		BufferedImage image = face();
		RedEyeFilterPlugin f = new RedEyeFilterPlugin();
		FilterManager fm = new FilterManager(null, f, image, true);
		// the preview is at half size: pupils at (240, 280) and (560, 280), radius 30
		drag(f, 240, 280, 275, 280);
		assertDark(fm.getGUIImage().getRGB(240, 280));
		// The second pupil is not yet circled, so it keeps its red.
		assertEquals(RED.getRGB(), fm.getGUIImage().getRGB(560, 280));
		// a press outside the first circle starts the second
		drag(f, 560, 280, 595, 280);
		assertEquals(2, f.getObjectVector().size());
		assertDark(fm.getGUIImage().getRGB(560, 280));
		// so does a press just below a circle
		drag(f, 560, 325, 570, 325);
		assertEquals(3, f.getObjectVector().size());
		fm.ok();
		BufferedImage result = fm.getResult();
		assertDark(result.getRGB(480, 560));
		// 1120, 600 on the photo is 560, 300 on the preview, inside the second circle.
		assertDark(result.getRGB(1120, 600));
		// skin inside a circle, red outside the circles and the ground stay
		assertEquals(SKIN.getRGB(), result.getRGB(480 + 66, 560));
		assertEquals(RED.getRGB(), result.getRGB(800, 1000));
		assertEquals(SKIN.getRGB(), result.getRGB(10, 10));
	}

	@Test
	void pressInsideTheSelectedCircleDragsItWhereANewerCircleOverlaps() {
		RedEyeFilterPlugin f = new RedEyeFilterPlugin();
		new FilterManager(null, f, face(), true);
		drag(f, 240, 280, 275, 280);
		ResizableCircle a = f.getResizableCircle();
		// the newer circle's box reaches into the first circle
		drag(f, 300, 280, 335, 280);
		ResizableCircle b = f.getResizableCircle();
		assertEquals(2, f.getObjectVector().size());
		// Page Down moves the selection back to circle a.
		f.keyPressed(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
		assertSame(a, f.getResizableCircle());
		// Because a is selected, it takes the press and is moved by the 20, 10 drag.
		drag(f, 265, 280, 285, 290);
		assertSame(a, f.getResizableCircle());
		// Positions are fractions of 799, the preview width minus one. a's centre moves from 240
		// to 260, while b keeps its centre at 300 and its radius of 35.
		assertEquals(260, Math.round(a.getOutX1() * 799));
		assertEquals(300, Math.round(b.getOutX1() * 799));
		assertEquals(35, Math.round(b.getRadiusOut() * 799));

		// the panel the circles build on holds its first object too
		MultipleResizableObjectPanel panel = new MultipleResizableObjectPanel();
		panel.keyPressed(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED));
		// A fresh panel already holds one object, and Page Up leaves the count at one.
		assertEquals(1, panel.getObjectVector().size());
	}

	@Test
	void detectionNeedsEachOfTheThreeSettings() {
		RedEyeFilterPlugin f = new RedEyeFilterPlugin();
		assertTrue(f.isRedEye(200, 40, 50));
		// skin: red under value1 times the mean of green and blue
		assertFalse(f.isRedEye(230, 180, 150));
		// nearly black: red not value2 above green and blue
		assertFalse(f.isRedEye(40, 5, 5));
		// green and blue further apart than maxGap
		assertFalse(f.isRedEye(250, 70, 10));
		f.setMaxGap(60);
		// Green and blue here are 60 apart, which is accepted once maxGap is 60.
		assertTrue(f.isRedEye(250, 70, 10));
	}

	@Test
	void fieldsTakeNumbersAndRestoreOtherText() {
		RedEyeFilterPlugin f = new RedEyeFilterPlugin();
		FilterManager fm = new FilterManager(null, f, face(), true);
		RedEyeControl c = (RedEyeControl) f.getControls();
		drag(f, 240, 280, 275, 280);
		c.value1.setText("9");
		// Enter commits value1 = 9, a threshold the pupil's red no longer meets, so the preview
		// pixel shows red again.
		c.actionPerformed(new ActionEvent(c.value1, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(9, f.getValue1());
		assertEquals(RED.getRGB(), fm.getGUIImage().getRGB(240, 280));
		c.value1.setText("nine");
		c.actionPerformed(new ActionEvent(c.value1, ActionEvent.ACTION_PERFORMED, ""));
		// Non-numeric text is replaced by the stored value, shown as a double.
		assertEquals("9.0", c.value1.getText());
		c.maxGap.setText("12");
		// Losing focus commits a field just as Enter does.
		c.focusLost(new FocusEvent(c.maxGap, FocusEvent.FOCUS_LOST));
		assertEquals(12, f.getMaxGap());
		c.value2.setText("");
		c.focusLost(new FocusEvent(c.value2, FocusEvent.FOCUS_LOST));
		// Empty text also restores the stored value.
		assertEquals("40.0", c.value2.getText());
		fm.cancel();
	}

	@Test
	void removeIsOffWhileOnlyOneUntouchedCircleIsLeft() {
		RedEyeFilterPlugin f = new RedEyeFilterPlugin();
		FilterManager fm = new FilterManager(null, f, face(), true);
		RedEyeControl c = (RedEyeControl) f.getControls();
		// With only the starting, untouched circle, there is nothing to remove.
		assertFalse(c.removeButton.isEnabled());
		drag(f, 240, 280, 275, 280);
		assertTrue(c.removeButton.isEnabled(), "a drawn circle can be removed");
		drag(f, 560, 280, 595, 280);
		c.removeButton.doClick();
		assertEquals(1, f.getObjectVector().size());
		assertTrue(c.removeButton.isEnabled());
		c.removeButton.doClick();
		assertFalse(c.removeButton.isEnabled());
		// Once both drawn circles are removed, the button is off again and the first pupil is back
		// to red.
		assertEquals(RED.getRGB(), fm.getGUIImage().getRGB(240, 280));
		fm.cancel();
	}
}
