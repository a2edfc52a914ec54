/*
 * Turns horizontal drags into an angle clamped to plus or minus max and rounded to tenths, and
 * paints it as a sliding scale under a fixed center pointer. A press records the start position
 * and value, and each drag recomputes from that start rather than adding up steps. Every user
 * change is bracketed by the listener's started and ended calls, while setValue updates silently.
 * Painting derives all tick positions from the current value.
 */
package net.milenix.filters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * The straighten angle instrument: a horizontal protractor-style ruler. Drag to sweep (the scale
 * moves under the stationary center index), double-click to reset to zero. The value readout is
 * painted above the index.
 */
final class AngleDial extends JComponent {

	/**
	 * 7 pixels of mouse travel equal one degree, the same as the spacing between adjacent ticks,
	 * so the scale follows the pointer.
	 */
	private static final double PIXELS_PER_DEGREE = 7.0;

	private final double max;

	private final Listener listener;

	private double value;

	/**
	 * Value and x position at the press; drags are measured against these so rounding never
	 * accumulates.
	 */
	private double pressValue;

	private int pressX;

	/**
	 * True between a single-click press and its release; it gates drags, the ended notification
	 * and the accent colour of the index.
	 */
	private boolean active;

	AngleDial(double max, Listener listener) {
		this.max = max;
		this.listener = listener;
		setFocusable(false);
		setOpaque(false);

		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A double-click press resets to zero as its own started/changed/ended sequence
				// and leaves active false, so the matching release sends no second ended.
				if (e.getClickCount() == 2) {
					turnTo(0);
					return;
				}
				pressX = e.getX();
				pressValue = value;
				active = true;
				listener.started();
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// Dragging right lowers the value: from a press at value 0, moving 21 pixels right
				// gives 0 - 21/7 = -3.
				if (active) set(pressValue - (e.getX() - pressX) / PIXELS_PER_DEGREE, true);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (active) {
					active = false;
					listener.ended();
					repaint();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	private void turnTo(double degrees) {
		listener.started();
		set(degrees, true);
		listener.ended();
	}

	double getValue() {
		return value;
	}

	/** Set the displayed value without notifying the listener (programmatic updates). */
	void setValue(double degrees) {
		set(degrees, false);
	}

	private void set(double degrees, boolean notify) {
		// Clamps to plus or minus max, then rounds to one decimal; with max 45, 50 becomes 45 and
		// 3.14 becomes 3.1. An unchanged result neither repaints nor notifies.
		double v = Math.round(Math.max(-max, Math.min(max, degrees)) * 10.0) / 10.0;
		if (v == value) return;
		value = v;
		repaint();
		if (notify) listener.changed(v);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(160, 52);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Color fg = UIManager.getColor("Label.foreground");
			if (fg == null) fg = Color.GRAY;
			Color dim = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 110);
			Color accent = UIManager.getColor("Component.focusColor");
			if (accent == null) accent = new Color(0x007AFF);

			int w = getWidth();
			int h = getHeight();
			int mid = w / 2;

			Font small = getFont() != null
					? getFont().deriveFont(Math.max(9f, getFont().getSize2D() - 2f))
					: new Font(Font.SANS_SERIF, Font.PLAIN, 10);
			FontMetrics sfm = g.getFontMetrics(small);
			// Baseline of the ticks, leaving room below for the degree labels in the smaller font.
			int base = h - sfm.getHeight() - 2;

			// The scale: ticks every degree, every 5th taller, numbers every 15th
			int range = (int) Math.ceil(mid / PIXELS_PER_DEGREE) + 1;
			for (int d = (int) Math.floor(value) - range; d <= (int) Math.ceil(value) + range; d++) {
				if (d < -max || d > max) continue;
				double x = mid + (d - value) * PIXELS_PER_DEGREE;
				// Java's remainder keeps its sign but is still zero for negative multiples, so -15
				// and -5 get the long and medium ticks just like 15 and 5.
				int len = d % 15 == 0 ? 14 : d % 5 == 0 ? 10 : 6;
				// Fade out toward the edges
				double fade = 1.0 - Math.min(1.0, Math.abs(x - mid) / mid);
				g.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), (int) (40 + 160 * fade)));
				g.setStroke(new BasicStroke(d == 0 ? 1.6f : 1f));
				g.drawLine((int) Math.round(x), base - len, (int) Math.round(x), base);
				if (d % 15 == 0) {
					String label = d + "\u00b0";
					g.setFont(small);
					g.drawString(label, (int) Math.round(x) - sfm.stringWidth(label) / 2, h - 2 - sfm.getDescent());
				}
			}

			// The center index
			g.setColor(active ? accent : fg);
			g.setStroke(new BasicStroke(2f));
			g.drawLine(mid, base - 18, mid, base + 2);
			Polygon pointer = new Polygon(new int[] { mid - 4, mid + 4, mid }, new int[] { base - 22, base - 22, base - 17 }, 3);
			g.fill(pointer);

			// The value readout
			Font f = getFont() != null ? getFont().deriveFont(Font.BOLD) : new Font(Font.SANS_SERIF, Font.BOLD, 12);
			g.setFont(f);
			FontMetrics fm = g.getFontMetrics();
			String text = String.format(Locale.ROOT, "%.1f\u00b0", value);
			// Values within 0.05 of zero show as a plain 0° without a decimal.
			if (Math.abs(value) < 0.05) text = "0\u00b0";
			g.drawString(text, mid - fm.stringWidth(text) / 2, fm.getAscent());
			g.setColor(dim);
		} finally {
			g.dispose();
		}
	}

	interface Listener {
		void started();

		void changed(double degrees);

		void ended();
	}
}
