/*
 * Drives the Adjust plug-in through a FilterManager as a user would, clicking buttons found by
 * text or tooltip, setting sliders and sending mouse events straight to listeners, then checks the
 * plug-in's settings and the images the manager produces.
 */
package net.milenix.filters;

import static net.milenix.filters.FilterJobsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

import net.milenix.filterManager.FilterManager;
import net.milenix.filters.components.ExtendedSlider;

import se.dradedex.component.JCollapsiblePanel;

class AdjustJobTest {

	/** A dull photo with a blue cast: greys between 110 and 150 with blue lifted. */
	static BufferedImage dull() {
		BufferedImage bi = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 200; x++) {
				// Brightness rises along x only: x from 0 to 199 gives 110 to 149, and blue sits
				// 18 above, so x=100 gives 130, 130, 148.
				int v = 110 + x / 5;
				bi.setRGB(x, y, v << 16 | v << 8 | Math.min(255, v + 18));
			}
		return bi;
	}

	/**
	 * Takes the first button in the dialog whose text or tooltip equals the string; get throws
	 * when none matches, which fails the test.
	 */
	static AbstractButton button(FilterManager fm, String tooltipOrText) {
		return find(fm.getDialog(), AbstractButton.class).stream()
				.filter(b -> tooltipOrText.equals(b.getText()) || tooltipOrText.equals(b.getToolTipText())).findFirst().get();
	}

	@Test
	void autoResetAndUseLast() {
		AdjustPlugin adjust = new AdjustPlugin();
		FilterManager fm = new FilterManager(null, adjust, dull(), true);
		JPanel controls = adjust.getControls();
		AbstractButton reset = button(fm, "Set every slider back to 0");
		assertFalse(reset.isEnabled());
		assertTrue(((JPanel) controls.getClientProperty("JCollapsiblePanel.headerComponent")).getComponentCount() == 3);

		button(fm, "Auto").doClick();
		assertFalse(adjust.isNeutral());
		assertTrue(adjust.getWarmth() != 0 || adjust.getTint() != 0, "the cast is partly taken out");
		assertTrue(adjust.getWhites() > 0, "the dull photo is stretched");
		assertTrue(find(controls, JCollapsiblePanel.class).get(2).isExpanded(), "Advanced opens by itself");
		// Kept so the value Auto found can be set again after Reset and compared with what a later
		// Adjust takes over.
		int whites = adjust.getWhites();
		assertTrue(reset.isEnabled());

		reset.doClick();
		assertTrue(adjust.isNeutral());
		assertFalse(reset.isEnabled());

		// The first slider goes back to the Auto value by hand, so OK yields an image that differs
		// from the dull one.
		find(controls, ExtendedSlider.class).get(0).getSlider().setValue(whites);
		fm.ok();
		assertNotEquals(dull().getRGB(10, 10), fm.getResult().getRGB(10, 10));

		AdjustPlugin next = new AdjustPlugin();
		AbstractButton useLast = button(new FilterManager(null, next, dull(), true), "Use the settings of the last Adjust");
		assertTrue(useLast.isEnabled());
		useLast.doClick();
		assertEquals(whites, next.getBrightness());
	}

	@Test
	void eyedropperNeutralisesTheClickedGrey() {
		AdjustPlugin adjust = new AdjustPlugin();
		FilterManager fm = new FilterManager(null, adjust, dull(), true);
		JToggleButton eyedropper = find(adjust.getControls(), JToggleButton.class).stream()
				.filter(b -> b.getToolTipText() != null).findFirst().get();
		eyedropper.doClick();
		assertTrue(adjust.isPicking());
		// In dull() the point 100,60 holds grey 130 with blue at 148, the cast the pick should
		// take out.
		adjust.mouseClicked(FilterJobsTest.mouse(MouseEvent.MOUSE_CLICKED, 100, 60, MouseEvent.BUTTON1));
		assertFalse(adjust.isPicking());
		assertFalse(eyedropper.isSelected());
		assertTrue(adjust.getWarmth() > 0, "a blue grey gets warmer");
		int rgb = fm.getGUIImage().getRGB(100, 60);
		assertTrue(Math.abs((rgb >> 16 & 0xff) - (rgb & 0xff)) <= 3, "the clicked grey comes out neutral");

		// The pick turned the eyedropper off, so this second click must leave the preview pixel as
		// it was.
		adjust.mouseClicked(FilterJobsTest.mouse(MouseEvent.MOUSE_CLICKED, 10, 60, MouseEvent.BUTTON1));
		assertEquals(rgb, fm.getGUIImage().getRGB(100, 60), "without the eyedropper a click changes nothing");
		fm.cancel();
		assertTrue(adjust.isNeutral(), "Cancel gives back the settings it opened with");
	}

	@Test
	void doubleClickOnATrackSetsZero() {
		AdjustPlugin adjust = new AdjustPlugin();
		new FilterManager(null, adjust, dull(), true);
		ExtendedSlider contrast = find(adjust.getControls(), ExtendedSlider.class).get(1);
		contrast.getSlider().setValue(40);
		assertEquals(40, adjust.getContrast());
		MouseEvent twice = new MouseEvent(contrast.getSlider(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false,
				MouseEvent.BUTTON1);
		// The double-click is handed to each listener directly, with click count 2, rather than
		// posted to the event queue.
		for (java.awt.event.MouseListener l : contrast.getSlider().getMouseListeners())
			l.mouseClicked(twice);
		assertEquals(0, adjust.getContrast());
	}
}
