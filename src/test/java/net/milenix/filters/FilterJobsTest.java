/*
 * Runs each slider-driven filter as the program would: a FilterManager window opens on a small
 * test image, the filter's first ExtendedSlider is moved, and OK produces the full-size result
 * that the assertions read. find walks the Swing component tree to reach the controls, while edge
 * and grey build and read two-tone grey images. The pixelate tests also compare the half-size
 * preview with the full result. The region test drives painting, erasing and clearing with mouse
 * events.
 */
package net.milenix.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

import net.milenix.filterManager.FilterManager;
import net.milenix.filters.components.ExtendedSlider;

/** Each filter as the program opens it: in the filter window, through its controls, then OK. */
class FilterJobsTest {

	/**
	 * A depth-first search that includes c itself, so a parent is listed before its descendants
	 * and get(0) is the first match in that order.
	 */
	static <T> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(find(child, type));
		return found;
	}

	/** Grey 100 on the left half, grey 150 on the right. */
	static BufferedImage edge() {
		BufferedImage bi = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 100; x++)
				bi.setRGB(x, y, x < 50 ? 0x646464 : 0x969696);
		return bi;
	}

	static int grey(BufferedImage bi, int x, int y) {
		// Reads only the blue channel. That serves as a grey level because the test images keep
		// red, green and blue equal.
		return bi.getRGB(x, y) & 0xff;
	}

	/** Opens the filter window, moves the filter's slider, and presses OK. */
	static BufferedImage slide(BasicFilter filter, BufferedImage image, int value) {
		FilterManager fm = new FilterManager(null, filter, image, true);
		BufferedImage before = fm.getGUIImage();
		// Moving the slider must re-render the preview through the filter's listener; the
		// assertNotSame below checks that a new preview image replaced the old one.
		find(filter.getControls(), ExtendedSlider.class).get(0).getSlider().setValue(value);
		assertNotSame(before, fm.getGUIImage(), "the preview is rendered again");
		fm.ok();
		assertTrue(fm.isApplied());
		return fm.getResult();
	}

	@Test
	void blurSoftensTheEdge() {
		BlurFilterPlugin blur = new BlurFilterPlugin();
		BufferedImage out = slide(blur, edge(), 100);
		assertEquals(100, blur.getStrength());
		// Pixels on either side of the x = 50 edge mix toward each other, while x = 5 lies far
		// enough from the edge to stay at 100.
		assertTrue(grey(out, 49, 30) > 100 && grey(out, 50, 30) < 150);
		assertEquals(100, grey(out, 5, 30));
	}

	@Test
	void sharpenOvershootsAtTheEdge() {
		BufferedImage out = slide(new SharpenFilterPlugin(), edge(), 50);
		// Sharpening pushes the dark side below 100 and the light side above 150, past both
		// original greys.
		assertTrue(grey(out, 49, 30) < 100);
		assertTrue(grey(out, 50, 30) > 150);
	}

	@Test
	void sepiaTonesGreyBrown() {
		int rgb = slide(new SepiaFilterPlugin(), edge(), 90).getRGB(70, 30);
		// Sepia on a grey pixel must come out with red above green above blue.
		assertTrue((rgb >> 16 & 0xff) > (rgb >> 8 & 0xff) && (rgb >> 8 & 0xff) > (rgb & 0xff));
	}

	@Test
	void pixelateMakesBlocksPreviewedAtTheirScale() {
		// twice the preview's width, so the preview is at half size
		BufferedImage image = new BufferedImage(1600, 40, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 1600; x++)
				image.setRGB(x, y, x % 40 * 6 << 16 | y * 6);
		PixelateFilterPlugin pixelate = new PixelateFilterPlugin();
		FilterManager fm = new FilterManager(null, pixelate, image, true);
		// Slider 10 means 10-pixel blocks on the photo and 5-pixel blocks on the half-size
		// preview. So 0,0 and 4,4 share a preview block, and 5,5 starts the next.
		find(pixelate.getControls(), ExtendedSlider.class).get(0).getSlider().setValue(10);
		assertEquals(fm.getGUIImage().getRGB(0, 0), fm.getGUIImage().getRGB(4, 4));
		assertNotEquals(fm.getGUIImage().getRGB(4, 4), fm.getGUIImage().getRGB(5, 5));
		fm.ok();
		BufferedImage out = fm.getResult();
		assertEquals(out.getRGB(0, 0), out.getRGB(9, 9));
		assertNotEquals(out.getRGB(9, 9), out.getRGB(10, 10));
		// At 9, 9 both red and blue are 9 × 6 = 54 = 0x36, so the unchanged value shows the photo
		// was not written over.
		assertEquals(0x360036, image.getRGB(9, 9) & 0xffffff, "the photo itself is untouched");
		// opaque and clear pixels in one block average to half see-through
		BufferedImage mixed = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		mixed.setRGB(0, 0, 0xffff0000);
		// Alpha 255 and alpha 0 over a 2-pixel block average to 255 / 2 = 127 under integer
		// division.
		assertEquals(127, pixelate.pixelateImage(mixed, 2).getRGB(1, 0) >>> 24);
	}

	@Test
	void sliderClampsTypedAndStoredValues() {
		// The range is -100 to 100. Typed 150 is clamped to 100, and text that is not a number
		// puts back the slider's value.
		ExtendedSlider slider = new ExtendedSlider(SwingConstants.HORIZONTAL, -100, 100, 0);
		slider.getTextField().setText("150");
		slider.getTextField().postActionEvent();
		assertEquals(100, slider.getValue());
		slider.getTextField().setText("abc");
		slider.getTextField().postActionEvent();
		assertEquals("100", slider.getTextField().getText());

		BlurFilterPlugin blur = new BlurFilterPlugin();
		blur.setStrength(150);
		// The controls are built after setStrength(150), and their slider shows the value limited
		// to its maximum of 100.
		JPanel controls = blur.getControls();
		assertEquals(100, find(controls, ExtendedSlider.class).get(0).getValue());
		blur.adjustStrength(-5);
		assertEquals(0, blur.getStrength());
	}

	static MouseEvent mouse(int id, int x, int y, int button) {
		// The button mask in the modifiers matches the button; the region filter reads it to tell
		// left-button painting from right-button erasing.
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		return new MouseEvent(new JPanel(), id, 0, mask, x, y, 1, false, button);
	}

	@Test
	void regionPixelatePaintsErasesAndClears() {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				image.setRGB(x, y, ((x ^ y) & 1) == 0 ? 0xffffff : 0);
		RegionPixelateFilterPlugin region = new RegionPixelateFilterPlugin();
		FilterManager fm = new FilterManager(null, region, image, true);
		JPanel controls = region.getControls();
		// Two drag events with no press. At 4 pixels a model cell, 20, 20 is cell 5, 5 and 200, 20
		// is cell 50, 5, so cell 25, 5 at x = 100 is filled between them.
		region.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 20, 20, MouseEvent.BUTTON1));
		region.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 200, 20, MouseEvent.BUTTON1));
		region.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 200, 20, MouseEvent.BUTTON1));
		// the stroke fills the cells between the two points, 4 pixels a model cell
		assertTrue(region.getPoints().contains("[25,5]"));
		int cell = grey(fm.getGUIImage(), 100, 20);
		assertTrue(cell > 60 && cell < 200, "painted cells show their average");

		// A right-button click at 100, 20 erases rather than paints.
		region.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 100, 20, MouseEvent.BUTTON3));
		// grid cell 8 holds model cells 25 to 27, as renderImage maps them
		assertFalse(region.getPoints().contains("[25,5]") || region.getPoints().contains("[27,5]"));
		assertTrue(region.getPoints().contains("[24,5]"), "only the cell under the mouse is erased");

		// Slider 60 sets a pixel size of 60 for the full-size result.
		find(controls, ExtendedSlider.class).get(0).getSlider().setValue(60);
		assertEquals(60, region.getPixelSize());
		fm.ok();
		BufferedImage out = fm.getResult();
		// 20, 20 and 23, 21 fall in one painted block and share its colour. 20, 200 and 21, 200
		// lie outside the stroke and keep the checkerboard's white and black.
		assertEquals(out.getRGB(20, 20), out.getRGB(23, 21));
		assertNotEquals(out.getRGB(20, 200), out.getRGB(21, 200));

		RegionPixelateFilterPlugin again = new RegionPixelateFilterPlugin();
		new FilterManager(null, again, image, true);
		again.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 20, 20, MouseEvent.BUTTON1));
		// The Clear button is found by its text among all buttons in the controls.
		find(again.getControls(), AbstractButton.class).stream().filter(b -> "Clear".equals(b.getText())).findFirst()
				.get().doClick();
		assertEquals("[]", again.getPoints());

		// a photo too narrow for one cell of this size across: it opens and pixelates nothing
		BufferedImage narrow = new BufferedImage(20, 1000, BufferedImage.TYPE_INT_RGB);
		narrow.setRGB(10, 30, 0xffffff);
		RegionPixelateFilterPlugin tall = new RegionPixelateFilterPlugin();
		FilterManager tallWindow = new FilterManager(null, tall, narrow, true);
		tall.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 5, 20, MouseEvent.BUTTON1));
		tallWindow.ok();
		// getRGB reports full alpha, so the untouched white pixel reads 0xffffffff.
		assertEquals(0xffffffff, tallWindow.getResult().getRGB(10, 30));
	}
}
