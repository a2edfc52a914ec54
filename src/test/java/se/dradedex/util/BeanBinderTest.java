/*
 * Checks that BeanBinder copies a bean's readable properties into a Properties object and back. A
 * Style bean is filled with non-default values and exported. The export is reduced to string
 * entries plus one extra key. It is then applied to a fresh Style, whose getters must return the
 * same values.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class BeanBinderTest {

	/**
	 * Every default here differs from the value the test sets, so any property that fails to copy
	 * back fails an assertion. The Object-typed other property is the one expected to be left out
	 * of the export.
	 */
	public static class Style {
		private String font = "Serif";
		private int size = 12;
		private double spacing = 1.5;
		private boolean bold;
		private Color color = Color.BLACK;
		private Color fill = new Color(255, 255, 225, 127);
		private Object other = "not bound";

		public String getFont() { return font; }
		public void setFont(String font) { this.font = font; }
		public int getSize() { return size; }
		public void setSize(int size) { this.size = size; }
		public double getSpacing() { return spacing; }
		public void setSpacing(double spacing) { this.spacing = spacing; }
		public boolean isBold() { return bold; }
		public void setBold(boolean bold) { this.bold = bold; }
		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
		public Color getFill() { return fill; }
		public void setFill(Color fill) { this.fill = fill; }
		public Object getOther() { return other; }
		public void setOther(Object other) { this.other = other; }
	}

	@Test
	void styleWithColoursRoundTrips() {
		Style a = new Style();
		a.setFont("Monospaced");
		a.setSize(40);
		a.setSpacing(0.25);
		a.setBold(true);
		a.setColor(new Color(10, 20, 30));
		a.setFill(new Color(1, 2, 3, 4));
		Properties p = BeanBinder.getProperties(a);
		assertFalse(p.containsKey("other"));
		// as Preferences keep them: strings only, plus a key that is no property
		Properties stored = new Properties();
		p.stringPropertyNames().forEach(k -> stored.setProperty(k, p.getProperty(k)));
		stored.setProperty("unknown", "x");
		Style b = new Style();
		BeanBinder.setProperties(b, stored);
		assertEquals("Monospaced", b.getFont());
		assertEquals(40, b.getSize());
		assertEquals(0.25, b.getSpacing());
		assertEquals(true, b.isBold());
		assertEquals(new Color(10, 20, 30), b.getColor());
		// Alpha is checked on its own because Color equality compares the packed ARGB value, so
		// this gives a clearer failure when only transparency is lost.
		assertEquals(4, b.getFill().getAlpha());
		assertEquals(new Color(1, 2, 3, 4), b.getFill());
	}
}
