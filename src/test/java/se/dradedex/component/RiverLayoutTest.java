/*
 * Lays out fixed-size boxes with RiverLayout and RiverLayout2. It checks the positions that the
 * constraint strings br, p, tab, hfill and center produce, along with the preferred size.
 */
package se.dradedex.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class RiverLayoutTest {

	/**
	 * The layout works from preferred sizes, so each box's size is set that way.
	 */
	static JComponent box(int w, int h) {
		JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(w, h));
		return p;
	}

	@Test
	void linesTabsFillAndCentre() {
		JPanel panel = new JPanel(new RiverLayout(5, 5));
		JComponent shortLabel = box(20, 10), field1 = box(30, 10), longLabel = box(60, 10), field2 = box(30, 10);
		JComponent fill = box(10, 10), centred = box(40, 10);
		panel.add(shortLabel);
		panel.add("tab", field1);
		panel.add("br", longLabel);
		panel.add("tab hfill", field2);
		panel.add("p hfill", fill);
		panel.add("br center", centred);
		panel.setSize(300, 200);
		panel.doLayout();

		assertEquals(field1.getX(), field2.getX(), "tab stops line up");
		assertEquals(65, field2.getX());
		assertEquals(15, longLabel.getY(), "br starts a line below");
		assertEquals(300, field2.getX() + field2.getWidth(), "hfill takes the rest of the line");
		assertEquals(300, fill.getWidth());
		assertTrue(fill.getY() > longLabel.getY() + 15, "p leaves a larger gap");
		// The centred box is 40 wide in a 300 wide panel: (300 - 40) / 2 = 130.
		assertEquals(130, centred.getX());
		// 95 is the widest line at preferred sizes: the 60 label, the gap 5 and the 30 field.
		assertEquals(new Dimension(95, centred.getY() + 10), panel.getPreferredSize());
	}

	@Test
	void negativeGapPullsLinesTogether() {
		JPanel panel = new JPanel(new RiverLayout2(0, -3));
		JComponent a = box(10, 20), b = box(10, 20);
		panel.add("", a);
		panel.add("br", b);
		panel.setSize(100, 100);
		panel.doLayout();
		// A 20 high first line plus the -3 gap puts the second line at y 17.
		assertEquals(17, b.getY());
	}
}
