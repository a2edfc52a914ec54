package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays components out left to right like text. Each component is added with a constraint string of
 * space separated words: "br" starts a new line, "p" a new paragraph (a line with a larger gap),
 * "tab" moves to the next tab stop (tab stops line up across lines), "hfill" stretches the
 * component over the rest of its line and "center" centres its line. A negative vertical gap pulls
 * lines together.
 */
public class RiverLayout implements LayoutManager2, Serializable {

	private static final long serialVersionUID = 1L;

	private final int hgap;
	private final int vgap;
	private final Map<Component, String> constraints = new HashMap<>();

	public RiverLayout() {
		this(5, 5);
	}

	public RiverLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraint) {
		constraints.put(comp, constraint instanceof String ? (String) constraint : "");
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, name);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private boolean has(Component c, String word) {
		return (" " + constraints.getOrDefault(c, "") + " ").contains(" " + word + " ");
	}

	/** One line of components. */
	private static final class Line {
		final List<Component> parts = new ArrayList<>();
		int gapAbove;
		int height;
	}

	private List<Line> lines(Container parent) {
		List<Line> lines = new ArrayList<>();
		Line line = null;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			boolean paragraph = has(c, "p");
			if (line == null || paragraph || has(c, "br")) {
				boolean first = line == null;
				line = new Line();
				line.gapAbove = first ? 0 : vgap + (paragraph ? 2 * Math.abs(vgap) + 5 : 0);
				lines.add(line);
			}
			line.parts.add(c);
			line.height = Math.max(line.height, c.getPreferredSize().height);
		}
		return lines;
	}

	/** The x of each tab stop, so tabs line up across all lines. */
	private List<Integer> tabStops(List<Line> lines) {
		List<Integer> stops = new ArrayList<>();
		for (int k = 0;; k++) {
			int stop = -1;
			for (Line line : lines) {
				int x = 0, tab = 0;
				for (Component c : line.parts) {
					if (has(c, "tab")) {
						if (tab == k) {
							stop = Math.max(stop, x);
							break;
						}
						x = Math.max(x, stops.get(tab++));
					}
					x += c.getPreferredSize().width + hgap;
				}
			}
			if (stop < 0)
				return stops;
			stops.add(stop);
		}
	}

	/** Lays out the lines; with place false only measures. */
	private Dimension layout(Container parent, boolean place) {
		Insets in = parent.getInsets();
		List<Line> lines = lines(parent);
		List<Integer> stops = tabStops(lines);
		int room = parent.getWidth() - in.left - in.right;
		int width = 0, y = in.top;
		for (Line line : lines) {
			y += line.gapAbove;
			int x = 0, tab = 0, fills = 0;
			int[] xs = new int[line.parts.size()];
			for (int i = 0; i < xs.length; i++) {
				Component c = line.parts.get(i);
				if (has(c, "tab"))
					x = Math.max(x, stops.get(tab++));
				if (has(c, "hfill"))
					fills++;
				xs[i] = x;
				x += c.getPreferredSize().width + (i < xs.length - 1 ? hgap : 0);
			}
			width = Math.max(width, x);
			if (place) {
				int spare = Math.max(0, room - x);
				int shift = fills == 0 && has(line.parts.get(0), "center") ? spare / 2 : 0;
				int extra = 0;
				for (int i = 0; i < xs.length; i++) {
					Component c = line.parts.get(i);
					Dimension d = c.getPreferredSize();
					int w = d.width;
					if (has(c, "hfill"))
						w += spare / fills;
					c.setBounds(in.left + shift + xs[i] + extra, y + (line.height - d.height) / 2, w, d.height);
					extra += w - d.width;
				}
			}
			y += line.height;
		}
		return new Dimension(width + in.left + in.right, y + in.bottom);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			layout(parent, true);
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			return layout(parent, false);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}
}
