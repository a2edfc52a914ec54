package net.milenix.filters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One shape of the Shapes filter: a line, box, oval or speech bubble with its
 * style and text.
 * <p>
 * Positions are fractions of the image (x of its width, y of its height); line
 * width and text size are fractions of the image's shorter side, so a shape
 * draws the same on the preview and on the full-size image.
 */
public class ShapeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The shape types, in the order of the tray. */
	public static final List<String> TYPES = List.of("line", "box", "oval", "bubble");

	private static final String LINE = "line";
	private static final String OVAL = "oval";
	private static final String BUBBLE = "bubble";
	private static final Color SHADOW = new Color(0, 0, 0, 100);
	/** Measures text the same way it is drawn: anti-aliased with fractional metrics. */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private String type;
	private double x1 = 0.3, y1 = 0.3, x2 = 0.7, y2 = 0.7;
	private double tailX = 0.35, tailY = 0.85;

	private boolean border = true;
	private Color borderColor = new Color(220, 30, 30);
	private boolean fill;
	private Color fillColor = Color.WHITE;
	/** 4 px on a 1000 px side. */
	private double lineWidth = 0.004;
	private boolean shadow;
	private String font = Font.SANS_SERIF;
	private Color textColor = Color.BLACK;
	private boolean bold;
	private boolean italic;
	/** 28 px on a 1000 px side. */
	private double textSize = 0.028;
	/** 0 left, 1 centre, 2 right. */
	private int textAlignment = TextBox.TEXT_ALIGN_CENTER;
	private String text = "";

	public ShapeItem() {
		this("box");
	}

	public ShapeItem(String type) {
		this.type = type;
	}

	public boolean isLine() {
		return LINE.equals(type);
	}

	public boolean isBubble() {
		return BUBBLE.equals(type);
	}

	/** Every type but a line encloses an area that can hold text. */
	public boolean hasArea() {
		return !isLine();
	}

	/** Copies the style (not the type, geometry or text) of another shape. */
	public void copyStyle(ShapeItem s) {
		border = s.border;
		borderColor = s.borderColor;
		fill = s.fill;
		fillColor = s.fillColor;
		lineWidth = s.lineWidth;
		shadow = s.shadow;
		font = s.font;
		textColor = s.textColor;
		bold = s.bold;
		italic = s.italic;
		textSize = s.textSize;
		textAlignment = s.textAlignment;
	}

	public ShapeItem copy() {
		ShapeItem c = new ShapeItem(type);
		c.copyStyle(this);
		c.x1 = x1;
		c.y1 = y1;
		c.x2 = x2;
		c.y2 = y2;
		c.tailX = tailX;
		c.tailY = tailY;
		c.text = text;
		return c;
	}

	// === Geometry in pixels ===

	/** Moves the whole shape, tail included, by a distance in pixels. */
	public void moveBy(double dx, double dy, int width, int height) {
		double fx = dx / Math.max(1, width), fy = dy / Math.max(1, height);
		x1 += fx;
		x2 += fx;
		tailX += fx;
		y1 += fy;
		y2 += fy;
		tailY += fy;
	}

	/** The box between the two corners (for a line, between its ends). */
	public Rectangle2D box(int width, int height) {
		double ax = x1 * width, ay = y1 * height, bx = x2 * width, by = y2 * height;
		return new Rectangle2D.Double(Math.min(ax, bx), Math.min(ay, by), Math.abs(bx - ax), Math.abs(by - ay));
	}

	/** The area covering the line or box and, for a bubble, its tail. */
	public Rectangle2D bounds(int width, int height) {
		Rectangle2D r = box(width, height);
		if (isBubble())
			r.add(tail(width, height));
		return r;
	}

	public Point2D tail(int width, int height) {
		return new Point2D.Double(tailX * width, tailY * height);
	}

	private static double shorter(int width, int height) {
		return Math.max(1, Math.min(width, height));
	}

	private double strokePx(int width, int height) {
		return Math.max(1, lineWidth * shorter(width, height));
	}

	/** The outline of the shape in pixels: the line, or the closed box, oval or bubble. */
	private Shape outline(int width, int height) {
		if (isLine())
			return new Line2D.Double(x1 * width, y1 * height, x2 * width, y2 * height);
		Rectangle2D b = box(width, height);
		if (OVAL.equals(type))
			return new Ellipse2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
		if (!isBubble())
			return b;
		double arc = Math.min(b.getWidth(), b.getHeight()) * 0.6;
		Area a = new Area(new RoundRectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight(), arc, arc));
		// The tail is a triangle from a base across the box centre to the tip.
		Point2D t = tail(width, height);
		double cx = b.getCenterX(), cy = b.getCenterY();
		double dx = t.getX() - cx, dy = t.getY() - cy, len = Math.hypot(dx, dy);
		if (len > 1e-6) {
			double half = Math.min(b.getWidth(), b.getHeight()) * 0.15;
			double px = -dy / len * half, py = dx / len * half;
			Path2D.Double tri = new Path2D.Double();
			tri.moveTo(cx + px, cy + py);
			tri.lineTo(t.getX(), t.getY());
			tri.lineTo(cx - px, cy - py);
			tri.closePath();
			a.add(new Area(tri));
		}
		return a;
	}

	/**
	 * Whether a point hits the shape: within reach of a line, inside a shape with
	 * area or within reach of its outline or tail, and, when extended, within
	 * reach of its handles.
	 */
	public boolean hits(Point2D p, int width, int height, double reach, boolean extended) {
		Shape o = outline(width, height);
		double half = strokePx(width, height) / 2;
		if (isLine()) {
			if (((Line2D) o).ptSegDist(p) <= reach + half)
				return true;
		} else {
			if (o.contains(p))
				return true;
			if (reach + half > 0 && new BasicStroke((float) (2 * (reach + half))).createStrokedShape(o).contains(p))
				return true;
			if (isBubble() && p.distance(tail(width, height)) <= reach)
				return true;
		}
		if (!extended)
			return false;
		double ax = x1 * width, ay = y1 * height, bx = x2 * width, by = y2 * height;
		double[][] handles = isLine() ? new double[][] { { ax, ay }, { bx, by } }
				: new double[][] { { ax, ay }, { bx, ay }, { ax, by }, { bx, by }, { (ax + bx) / 2, ay },
						{ (ax + bx) / 2, by }, { ax, (ay + by) / 2 }, { bx, (ay + by) / 2 } };
		for (double[] h : handles)
			if (p.distance(h[0], h[1]) <= reach)
				return true;
		return false;
	}

	// === Drawing ===

	/** Paints the shape, its shadow when set, and its text. */
	public void draw(Graphics g, int width, int height) {
		paint(g, width, height, hasArea() ? textBlock(width, height, text) : null, null);
	}

	/** Paints the shape with the text being edited and the editor's selection. */
	void draw(Graphics g, int width, int height, InlineTextEditor editor) {
		TextBlock b = hasArea() ? textBlock(width, height, editor.getText()) : null;
		editor.setGeometry(b);
		paint(g, width, height, b, editor);
	}

	private void paint(Graphics graphics, int width, int height, TextBlock block, InlineTextEditor editor) {
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			Shape o = outline(width, height);
			BasicStroke stroke = new BasicStroke((float) strokePx(width, height), BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND);
			boolean strokes = border || isLine();
			boolean fills = fill && hasArea();
			if (shadow) {
				double d = Math.max(1, 0.006 * shorter(width, height));
				Graphics2D s = (Graphics2D) g.create();
				s.translate(d, d);
				s.setColor(SHADOW);
				if (fills)
					s.fill(o);
				if (strokes) {
					s.setStroke(stroke);
					s.draw(o);
				}
				if (block != null)
					block.paint(s);
				s.dispose();
			}
			if (fills) {
				g.setColor(fillColor);
				g.fill(o);
			}
			if (strokes) {
				g.setColor(borderColor);
				g.setStroke(stroke);
				g.draw(o);
			}
			if (editor != null)
				editor.paintSelection(g);
			if (block != null) {
				g.setColor(textColor);
				block.paint(g);
			}
		} finally {
			g.dispose();
		}
	}

	/**
	 * Lays a text out in the box (inside the inscribed rectangle of an oval),
	 * wrapped at words, with the alignment, and centred vertically.
	 */
	TextBlock textBlock(int width, int height, String text) {
		double m = shorter(width, height);
		Font f = new Font(font, (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN),
				1).deriveFont((float) Math.max(1, textSize * m));
		Rectangle2D r = box(width, height);
		if (OVAL.equals(type)) {
			// The rectangle inscribed in the ellipse: 1/sqrt(2) of each axis.
			double k = (1 - Math.sqrt(0.5)) / 2;
			r = new Rectangle2D.Double(r.getX() + k * r.getWidth(), r.getY() + k * r.getHeight(),
					r.getWidth() * (1 - 2 * k), r.getHeight() * (1 - 2 * k));
		}
		double pad = (border ? strokePx(width, height) / 2 : 0) + f.getSize2D() * 0.3;
		return new TextBlock(text == null ? "" : text, f, r.getX() + pad, r.getY() + pad,
				Math.max(1, r.getWidth() - 2 * pad), Math.max(1, r.getHeight() - 2 * pad), textAlignment);
	}

	/** A text laid out once for drawing and for the editor. Offsets index the whole text. */
	static final class TextBlock implements InlineTextEditor.Geometry {
		private final String text;
		private final Font font;
		private final int[] starts;
		private final int[] ends;
		private final double[] xs;
		private final double top;
		private final double lineHeight;
		private final double ascent;

		TextBlock(String text, Font font, double left, double areaTop, double width, double height, int alignment) {
			this.text = text;
			this.font = font;
			LineMetrics lm = font.getLineMetrics("Ag", FRC);
			ascent = lm.getAscent();
			lineHeight = lm.getAscent() + lm.getDescent() + lm.getLeading();
			List<int[]> lines = new ArrayList<>();
			int ps = 0;
			while (true) {
				int pe = text.indexOf('\n', ps);
				if (pe < 0)
					pe = text.length();
				wrap(ps, pe, width, lines);
				if (pe == text.length())
					break;
				ps = pe + 1;
			}
			starts = new int[lines.size()];
			ends = new int[lines.size()];
			xs = new double[lines.size()];
			for (int i = 0; i < lines.size(); i++) {
				starts[i] = lines.get(i)[0];
				ends[i] = lines.get(i)[1];
				double w = width(starts[i], ends[i]);
				xs[i] = alignment == TextBox.TEXT_ALIGN_CENTER ? left + (width - w) / 2 : alignment == TextBox.TEXT_ALIGN_RIGHT ? left + width - w : left;
			}
			top = areaTop + (height - lines.size() * lineHeight) / 2;
		}

		private double width(int from, int to) {
			return from >= to ? 0 : font.getStringBounds(text, from, to, FRC).getWidth();
		}

		/** Greedy word wrap of the paragraph [ps, pe); the spaces at a wrap belong to no line. */
		private void wrap(int ps, int pe, double width, List<int[]> lines) {
			int start = ps;
			while (width(start, pe) > width) {
				int brk = -1;
				for (int i = start + 1; i < pe; i++)
					if (Character.isWhitespace(text.charAt(i)) && !Character.isWhitespace(text.charAt(i - 1))) {
						if (width(start, i) > width)
							break;
						brk = i;
					}
				int next;
				if (brk < 0) {
					// A word wider than the box is broken between letters, at least one a line.
					brk = start + 1;
					while (brk < pe && width(start, brk + 1) <= width)
						brk++;
					next = brk;
				} else {
					next = brk;
					while (next < pe && Character.isWhitespace(text.charAt(next)))
						next++;
				}
				lines.add(new int[] { start, brk });
				if (next >= pe)
					return;
				start = next;
			}
			lines.add(new int[] { start, pe });
		}

		void paint(Graphics2D g) {
			g.setFont(font);
			for (int i = 0; i < starts.length; i++)
				if (starts[i] < ends[i])
					g.drawString(text.substring(starts[i], ends[i]), (float) xs[i], (float) (lineTop(i) + ascent));
		}

		@Override
		public int lineCount() {
			return starts.length;
		}

		@Override
		public int lineStart(int line) {
			return starts[Math.max(0, Math.min(starts.length - 1, line))];
		}

		@Override
		public int lineEnd(int line) {
			return ends[Math.max(0, Math.min(ends.length - 1, line))];
		}

		@Override
		public int lineOf(int pos) {
			int line = 0;
			while (line + 1 < starts.length && starts[line + 1] <= pos)
				line++;
			return line;
		}

		@Override
		public double caretX(int pos) {
			int line = lineOf(pos);
			return xs[line] + width(starts[line], Math.max(starts[line], Math.min(pos, ends[line])));
		}

		@Override
		public double lineTop(int line) {
			return top + line * lineHeight;
		}

		@Override
		public double lineHeight() {
			return lineHeight;
		}

		@Override
		public int offsetAt(double x, double y) {
			int line = (int) Math.floor((y - top) / Math.max(1, lineHeight));
			line = Math.max(0, Math.min(starts.length - 1, line));
			int best = starts[line];
			double bd = Double.MAX_VALUE;
			for (int i = starts[line]; i <= ends[line]; i++) {
				double d = Math.abs(xs[line] + width(starts[line], i) - x);
				if (d < bd) {
					bd = d;
					best = i;
				}
			}
			return best;
		}
	}

	// === Bean properties ===

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getX1() {
		return x1;
	}

	public void setX1(double x1) {
		this.x1 = x1;
	}

	public double getY1() {
		return y1;
	}

	public void setY1(double y1) {
		this.y1 = y1;
	}

	public double getX2() {
		return x2;
	}

	public void setX2(double x2) {
		this.x2 = x2;
	}

	public double getY2() {
		return y2;
	}

	public void setY2(double y2) {
		this.y2 = y2;
	}

	public double getTailX() {
		return tailX;
	}

	public void setTailX(double tailX) {
		this.tailX = tailX;
	}

	public double getTailY() {
		return tailY;
	}

	public void setTailY(double tailY) {
		this.tailY = tailY;
	}

	public boolean isBorder() {
		return border;
	}

	public void setBorder(boolean border) {
		this.border = border;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public boolean isFill() {
		return fill;
	}

	public void setFill(boolean fill) {
		this.fill = fill;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	public boolean isShadow() {
		return shadow;
	}

	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public double getTextSize() {
		return textSize;
	}

	public void setTextSize(double textSize) {
		this.textSize = textSize;
	}

	public int getTextAlignment() {
		return textAlignment;
	}

	public void setTextAlignment(int textAlignment) {
		this.textAlignment = textAlignment;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
