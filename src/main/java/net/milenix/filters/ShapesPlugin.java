package net.milenix.filters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.milenix.filterManager.EditableFilter;
import net.milenix.filterManager.FilterProperties;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * A filter that draws editable shapes (lines, boxes, ovals and speech bubbles)
 * with a style: border, fill, line width, shadow and text settings.
 * <p>
 * Shapes are interactive in the filter window: add them, then move, resize,
 * restyle or type into them.
 * <p>
 * Shape coordinates are stored as fractions of the image so that rendering adapts
 * correctly to any output image size. Interaction itself lives in this class; the
 * panel in {@link ShapesControl} only drives it.
 */
public class ShapesPlugin extends BasicFilter implements EditableFilter {

	private static final long serialVersionUID = 1L;

	/**
	 * The order of this list is both paint order and hit-test order, reversed.
	 */
	private List<ShapeItem> shapes = new ArrayList<>();
	/** The open panel, or null if the dialog is closed. */
	private transient ShapesControl control;
	/** True while a source image is loaded and editing can work. */
	private transient boolean ready;
	private transient ShapeItem selected;
	/** The shape currently under the cursor (preview only). */
	private transient ShapeItem hovered;
	private transient BufferedImage[] buffers;
	private transient int nextBuffer;
	private transient List<List<ShapeItem>> undo;
	private transient List<List<ShapeItem>> redo;
	private transient long lastStyleUndo;

	/** The shape whose text is being edited in place (null when not editing). */
	private transient ShapeItem editing;
	/** Editor state for the shape being edited, for the preview to draw. */
	private transient InlineTextEditor editor;
	/** Top of the undo stack just before the current text edit, for cancel detection. */
	private transient List<ShapeItem> editUndo;
	private transient Timer blink;
	/** Whether the text-edit caret is currently visible (for blinking). */
	private transient boolean caretOn = true;

	// === Drag state ===
	private enum Drag { NONE, PENDING, MOVE, HANDLE, TAIL, SELECT_TEXT }
	private transient Drag drag = Drag.NONE;
	private transient Point pressed;
	private transient ShapeItem startState;
	/** Which handle is being dragged: [0]=0 middle/1 left/2 right, [1]=0 middle/1 top/2 bottom. */
	private transient int[] handle;
	/** Whether an undo entry has been pushed for the current drag (to keep it to one). */
	private transient boolean undoPushed;
	/** Whether Alt is held for the current press: drag copies, click cycles below. */
	private transient boolean altPressed;

	/**
	 * The creation defaults: the style every new shape starts with. Selecting a
	 * shape edits that shape directly but never replaces this, so it is the steady
	 * "style of newly added shapes"; it is persisted across sessions via the Java
	 * preferences. Created lazily on first access.
	 */
	private static ShapeItem style;

	public ShapesPlugin() {
		name = Msg.getString(this, "filters.shapes.name");
		shortName = Msg.getString(this, "filters.shapes.shortName");
		icon = Icons.get(ShapesPlugin.class, "icons/shapes.svg", Icons.SMALL);
		author = "Milenix AB";
		version = "1.0";
		description = Msg.getString(this, "filters.shapes.description");
		category = FilterProperties.FilterCategory.BASIC;
		prescale = false;
		postscale = true;
	}

	@Override
	public JPanel getControls() {
		if (control == null)
			control = new ShapesControl(this);
		return control;
	}

	public List<ShapeItem> getShapes() {
		return shapes;
	}

	public void setShapes(List<ShapeItem> shapes) {
		this.shapes = shapes;
	}

	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		// A shape being typed into must belong to the rendered image, so finish any
		// pending edit (committing its text) before drawing. In-place editing only
		// ever happens on the EDT; a render on another thread leaves it alone and
		// renders the committed text.
		if (editing != null && SwingUtilities.isEventDispatchThread())
			endEdit(false);
		Graphics g = bi.getGraphics();
		try {
			for (ShapeItem s : shapes)
				s.draw(g, bi.getWidth(), bi.getHeight());
		} finally {
			g.dispose();
		}
		return bi;
	}

	@Override
	public void setPreviewImage(BufferedImage bi) {
		inputImage = bi;
		width = bi.getWidth();
		height = bi.getHeight();
		ready = true;
		drag = Drag.NONE;
		endEdit(false);
		undo = new ArrayList<>();
		redo = new ArrayList<>();
		// Each new preview image starts a fresh undo history and selects the topmost shape (the
		// last in paint order).
		select(shapes.isEmpty() ? null : shapes.get(shapes.size() - 1));
		// Apply a pending "select the shape here" request, so that click selects the
		// shape under it.
		if (selectAt != null) {
			ShapeItem hit = shapeAt(selectAt[0] * width, selectAt[1] * height, width, height);
			if (hit != null)
				select(hit);
			selectAt = null;
		}
		renderPreview();
	}

	public boolean hasPartAt(double x, double y, int width, int height) {
		return shapeAt(x, y, width, height) != null;
	}

	public boolean hasParts() {
		return shapes != null && !shapes.isEmpty();
	}

	public void selectPartAt(double x, double y, int width, int height) {
		// Applied once the preview image has arrived; hit-testing needs the frame
		// size, which is not yet known here.
		selectAt = new double[] {x / Math.max(1, width), y / Math.max(1, height)};
	}

	/** Pending selection: the click position as fractions, or null if none. */
	private transient double[] selectAt;

	/**
	 * The shape topmost at a point (image coordinates), so a click on it can target
	 * an existing shape.
	 */
	private ShapeItem shapeAt(double x, double y, int width, int height) {
		Point2D p = new Point2D.Double(x, y);
		// Click tolerance scales with the image but never drops below 2 px. A 1000x750 image gives
		// 3 px; a 300x200 image gives 0.8, raised to 2.
		double reach = Math.max(2, 0.004 * Math.min(width, height));
		for (int i = shapes.size() - 1; i >= 0; i--)
			if (shapes.get(i).hits(p, width, height, reach, false))
				return shapes.get(i);
		return null;
	}

	@Override
	public void renderPreview() {
		if (!ready || inputImage == null || filterManager == null)
			return;
		// Both buffers are reallocated together whenever the preview size changes. They are opaque
		// RGB because the input image is drawn over them in full.
		if (buffers == null || (buffers[0].getWidth() != width) || (buffers[0].getHeight() != height)) {
			buffers = new BufferedImage[] { new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
					new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB) };
		}
		// Flips between buffers 0 and 1, so each render draws into the buffer not handed to the
		// filter manager last time.
		nextBuffer ^= 1;

		BufferedImage out = buffers[nextBuffer];
		Graphics2D g = out.createGraphics();
		try {
			g.drawImage(inputImage, 0, 0, null);
			// List order is paint order: later shapes cover earlier ones.
			for (ShapeItem s : shapes) {
				if (s == editing) {
					s.draw(g, width, height, editor); // text with selection + caret
					if (caretOn)
						editor.paintCaret(g);
				} else
					s.draw(g, width, height);
			}
			paintSelection(g);
		} finally {
			g.dispose();
		}
		outputImage = out;
		filterManager.setGUIImage(out);
	}

	// === Selection rendering (preview only) ===

	private static final Color SELECTION = new Color(0x00, 0x7A, 0xFF);
	private static final Color TAIL_HANDLE = new Color(0xFF, 0xCC, 0x00);
	private static final Color HOVER = new Color(255, 255, 255, 170);
	private static final Color OUTLINE = new Color(0, 0, 0, 90);
	private static final String OVAL = "oval";

	/** One source of truth for every marker size, following the image so the
	 * chrome stays a constant apparent size at any preview resolution. */
	private double unit() {
		// Marker scale: 4000x3000 gives 4 and 800x600 gives 1. Anything under 1000 px is held at
		// 1, so markers never shrink below their base size.
		return Math.max(1, Math.max(width, height) / 1000.0);
	}

	private void paintSelection(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double u = unit();

		// Hover is drawn only while idle and never for the selected shape.
		if (hovered != null && hovered != selected && drag == Drag.NONE) {
			// Faint lift so the shape under the cursor reads as "here": a dark
			// halo underneath to separate it from dark photo areas.
			Rectangle2D r = grow(hovered.bounds(width, height), 3.0 * u);
			g.setStroke(new BasicStroke((float) (1.5 * u)));
			g.setColor(OUTLINE);
			g.draw(grow(r, u));
			g.setColor(HOVER);
			g.draw(r);
		}

		ShapeItem s = selected;
		if (s == null)
			return;

		g.setStroke(new BasicStroke((float) (1.2 * u)));
		// While editing, only the box is drawn. Handles, tail and badge are hidden, matching the
		// hit tests that ignore them during editing.
		if (s == editing) {
			g.setColor(SELECTION);
			g.draw(s.box(width, height));
			return;
		}

		if (!s.isLine()) {
			g.setColor(SELECTION);
			g.draw(s.box(width, height));
		}
		for (double[] h : handles(s))
			dot(g, h[0], h[1], SELECTION, Color.WHITE);
		if (s.isBubble()) {
			Point2D t = s.tail(width, height);
			dot(g, t.getX(), t.getY(), Color.DARK_GRAY, TAIL_HANDLE);
		}
		paintBadge(g, badgeCenter(s));
	}

	/** Anti-aliased handle dot with a contrasting outline. */
	private void dot(Graphics2D g, double x, double y, Color line, Color inside) {
		double rad = 4.5 * unit();
		Ellipse2D d = new Ellipse2D.Double(x - rad, y - rad, 2 * rad, 2 * rad);
		g.setColor(inside);
		g.fill(d);
		g.setColor(line);
		g.setStroke(new BasicStroke((float) (1.2 * unit())));
		g.draw(d);
	}

	private static Rectangle2D grow(Rectangle2D r, double d) {
		return new Rectangle2D.Double(r.getX() - d, r.getY() - d, r.getWidth() + 2 * d, r.getHeight() + 2 * d);
	}

	/**
	 * Handle centres with grid indices: 0 = middle, 1 = start/left/top, 2 = end/right/bottom.
	 * Boxes get eight handles (corners and edge middles); lines get only the two ends.
	 */
	private double[][] handles(ShapeItem s) {
		int w = width, h = height;
		if (s.isLine()) {
			return new double[][] { { s.getX1() * w, s.getY1() * h, 1, 1 }, { s.getX2() * w, s.getY2() * h, 2, 2 } };
		}
		double ax = s.getX1() * w, ay = s.getY1() * h, bx = s.getX2() * w, by = s.getY2() * h;
		double mx = (ax + bx) / 2, my = (ay + by) / 2;
		// Each entry is {x, y, column, row}. Corners get 1/2 in both indices, and edge middles get
		// 0 in the axis they do not move.
		return new double[][] { { ax, ay, 1, 1 }, { mx, ay, 0, 1 }, { bx, ay, 2, 1 }, { bx, my, 2, 0 }, { bx, by, 2, 2 }, { mx, by, 0, 2 }, { ax, by, 1, 2 }, { ax, my, 1, 0 } };
	}

	/**
	 * Delete badge: a dark dot with a white X, placed just outside the selected
	 * shape (above-left of its top-left corner) so it never sits on the object itself.
	 */
	private double badgeRadius() {
		return 9.0 * unit();
	}

	private Point2D badgeCenter(ShapeItem s) {
		Rectangle2D r = s.isLine() ? grow(s.bounds(width, height), 4.0 * unit()) : grow(s.box(width, height), 4.0 * unit());
		double off = badgeRadius() * 1.1;
		return new Point2D.Double(r.getX() - off, r.getY() - off);
	}

	private void paintBadge(Graphics2D g, Point2D c) {
		double u = unit();
		double rad = badgeRadius();
		g.setColor(new Color(0, 0, 0, 60));
		g.fill(new Ellipse2D.Double(c.getX() - rad - u, c.getY() - rad - u, 2 * rad + 2 * u, 2 * rad + 2 * u));
		g.setColor(new Color(50, 50, 50));
		g.fill(new Ellipse2D.Double(c.getX() - rad, c.getY() - rad, 2 * rad, 2 * rad));
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke((float) (1.8 * u), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		double k = rad * 0.4;
		g.draw(new Line2D.Double(c.getX() - k, c.getY() - k, c.getX() + k, c.getY() + k));
		g.draw(new Line2D.Double(c.getX() - k, c.getY() + k, c.getX() + k, c.getY() - k));
	}

	// === Style ===

	/**
	 * The creation defaults every new shape starts from. Selecting a shape shows
	 * its own style for editing, but never overwrites this.
	 */
	static synchronized ShapeItem style() {
		// Created once and shared by all instances; synchronized so concurrent first calls build
		// one object.
		if (style == null) {
			style = new ShapeItem();
			try {
				var p = stylePreferences();
				style.setBorder(p.getBoolean("border", style.isBorder()));
				// getRGB includes alpha, and the true flag keeps it when reading back.
				style.setBorderColor(new Color(p.getInt("borderColor", style.getBorderColor().getRGB()), true));
				style.setFill(p.getBoolean("fill", style.isFill()));
				style.setFillColor(new Color(p.getInt("fillColor", style.getFillColor().getRGB()), true));
				style.setLineWidth(p.getDouble("lineWidth", style.getLineWidth()));
				style.setShadow(p.getBoolean("shadow", style.isShadow()));
				style.setFont(p.get("font", style.getFont()));
				style.setTextColor(new Color(p.getInt("textColor", style.getTextColor().getRGB()), true));
				style.setBold(p.getBoolean("bold", style.isBold()));
				style.setItalic(p.getBoolean("italic", style.isItalic()));
				style.setTextSize(p.getDouble("textSize", style.getTextSize()));
				style.setTextAlignment(p.getInt("textAlignment", style.getTextAlignment()));
			} catch (RuntimeException ignored) {
				// Environments without a persistent preference store: keep defaults.
			}
		}
		return style;
	}

	private static Preferences stylePreferences() {
		return Preferences.userNodeForPackage(ShapesPlugin.class).node("shapeDefaults");
	}

	private static void saveStyle() {
		try {
			var s = style();
			var p = stylePreferences();
			p.putBoolean("border", s.isBorder());
			p.putInt("borderColor", s.getBorderColor().getRGB());
			p.putBoolean("fill", s.isFill());
			p.putInt("fillColor", s.getFillColor().getRGB());
			p.putDouble("lineWidth", s.getLineWidth());
			p.putBoolean("shadow", s.isShadow());
			p.put("font", s.getFont());
			p.putInt("textColor", s.getTextColor().getRGB());
			p.putBoolean("bold", s.isBold());
			p.putBoolean("italic", s.isItalic());
			p.putDouble("textSize", s.getTextSize());
			p.putInt("textAlignment", s.getTextAlignment());
		} catch (RuntimeException ignored) {
		}
	}

	/** Add a shape of the given type, styled with the creation defaults, slightly offset from other shapes. */
	void addShape(String type) {
		if (!ready)
			return;
		endEdit(false);
		pushUndo();
		ShapeItem s = new ShapeItem(type);
		s.copyStyle(style());
		double m = Math.min(width, height);
		double cx = width / 2.0;
		double cy = height / 2.0;
		if (s.isLine()) {
			double len = 0.36 * m;
			place(s, cx - len / 2, cy + len * 0.12, cx + len / 2, cy - len * 0.12);
		} else if (s.isBubble()) {
			double bw = 0.36 * m;
			double bh = 0.22 * m;
			place(s, cx - bw / 2, cy - bh * 0.80, cx + bw / 2, cy + bh * 0.20);
			s.setTailX((cx - bw * 0.30) / width);
			s.setTailY((cy + bh * 0.75) / height);
		} else {
			double bw = 0.36 * m;
			double bh = (OVAL.equals(type) ? 0.30 : 0.24) * m;
			place(s, cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2);
		}
		// Keep stacked additions visible.
		for (int i = 0; i < 20 && sameSpot(s); i++)
			s.moveBy(0.03 * m, 0.03 * m, width, height);
		shapes.add(s);
		select(s);
		if (s.isBubble()) {
			// beginEdit without an undo entry clears editUndo; the next lines point it at the add
			// snapshot and mark the edit as new.
			beginEdit(s, false); // a new bubble goes straight into typing; absorb its text into the add-undo
			editUndo = undo.isEmpty() ? null : undo.get(undo.size() - 1);
			// editNew keeps the add-undo entry even if the bubble is left empty.
			editNew = true;
		}
		renderPreview();
	}

	private void place(ShapeItem s, double ax, double ay, double bx, double by) {
		s.setX1(ax / width);
		s.setY1(ay / height);
		s.setX2(bx / width);
		s.setY2(by / height);
	}

	private boolean sameSpot(ShapeItem s) {
		for (ShapeItem o : shapes)
			if (Math.abs(o.getX1() - s.getX1()) < 0.001 && Math.abs(o.getY1() - s.getY1()) < 0.001)
				return true;
		return false;
	}

	void deleteSelected() {
		ShapeItem s = selected;
		if (s == null) {
			return;
		}
		if (s == editing) {
			stopEditing();
		}
		pushUndo();
		int i = shapes.indexOf(s);
		shapes.remove(s);
		if (hovered == s)
			hovered = null;
		// Selects the shape that was just below the deleted one, or the new bottom one when the
		// bottom was deleted. Deleting index 2 of four selects index 1.
		select(shapes.isEmpty() ? null : shapes.get(Math.max(0, Math.min(i, shapes.size()) - 1)));
		renderPreview();
	}

	void duplicateSelected() {
		ShapeItem s = selected;
		if (s == null) {
			return;
		}
		pushUndo();
		ShapeItem c = s.copy();
		double d = 0.03 * Math.min(width, height);
		c.moveBy(d, d, width, height);
		shapes.add(c);
		select(c);
		renderPreview();
	}

	void select(ShapeItem s) {
		selected = s;
		if (control != null)
			control.sync();
	}

	ShapeItem getSelected() {
		return selected;
	}

	/** The style the panel shows: the selection's while one is selected, else the defaults. */
	ShapeItem shownStyle() {
		return selected != null ? selected : style();
	}

	/**
	 * Apply a style change. The creation defaults always take it; the selected
	 * shape changes too. New additions inherit the edited style. Changes within
	 * 800 ms of each other (repeated spinner ticks, toggles) coalesce into one
	 * undo step.
	 */
	void changeStyle(Consumer<ShapeItem> change) {
		// The defaults always change and are persisted on every call, even with no selection.
		change.accept(style());
		saveStyle();
		if (selected != null) {
			long now = System.currentTimeMillis();
			// Changes closer than 800 ms share one undo entry.
			if (now - lastStyleUndo > 800)
				pushUndo();
			lastStyleUndo = now;
			change.accept(selected);
			renderPreview();
		}
	}

	// === Relative sizes <-> pixels of the current image ===

	int lineWidthPx(ShapeItem s) {
		// Line width is stored relative to the shorter image side. For example, 0.005 on a 600 px
		// side gives 3 px, never less than 1.
		return (int) Math.max(1, Math.round(s.getLineWidth() * Math.min(Math.max(1, width), Math.max(1, height))));
	}

	int textSizePx(ShapeItem s) {
		return (int) Math.max(1, Math.round(s.getTextSize() * Math.min(Math.max(1, width), Math.max(1, height))));
	}

	double relativeSize(int px) {
		if (!ready)
			return px / 1000.0;
		return (double) px / Math.max(1, Math.min(width, height));
	}

	// === Undo / redo ===

	private List<ShapeItem> snapshot() {
		List<ShapeItem> copy = new ArrayList<>();
		for (ShapeItem s : shapes)
			copy.add(s.copy());
		return copy;
	}

	private void restore(List<ShapeItem> state) {
		stopEditing();
		// Snapshots hold copies, so the selection is carried over by position, not identity.
		int i = shapes.indexOf(selected);
		shapes.clear();
		shapes.addAll(state);
		hovered = null;
		select(i >= 0 && i < shapes.size() ? shapes.get(i) : null);
		renderPreview();
	}

	private void pushUndo() {
		if (undo == null)
			return; // no image loaded yet
		undo.add(snapshot());
		// Keeps at most 50 steps by dropping the oldest.
		if (undo.size() > 50)
			undo.remove(0);
		// Any new action invalidates the redo history.
		redo.clear();
	}

	void undo() {
		// A pending text edit is committed before the undo snapshot is taken.
		endEdit(false); // commit a pending in-place edit first
		if (undo == null || undo.isEmpty())
			return;
		redo.add(snapshot());
		restore(undo.remove(undo.size() - 1));
	}

	void redo() {
		if (redo == null || redo.isEmpty())
			return;
		undo.add(snapshot());
		restore(redo.remove(redo.size() - 1));
	}

	// === In-place text editing ===

	boolean isEditing() {
		return editing != null;
	}

	InlineTextEditor getEditor() {
		return editor;
	}

	void beginEdit(ShapeItem s, boolean pushUndo) {
		if (s == null || !s.hasArea())
			return;
		if (editing != null && editing != s)
			endEdit(false);
		if (s == editing)
			return;
		if (pushUndo)
			pushUndo();
		// Remembers the entry pushed for this edit so endEdit can drop it if nothing changed.
		editUndo = pushUndo && !undo.isEmpty() ? undo.get(undo.size() - 1) : null;
		editNew = false;
		editing = s;
		editor = new InlineTextEditor(s.getText(), new InlineTextEditor.Listener() {
			@Override
			public void changed() {
				restartBlink();
				renderPreview();
			}

			@Override
			public void finished() {
				endEdit(true);
			}
		});
		// Layout starts from the committed text; textOffsetAt later uses the live text.
		editor.setGeometry(s.textBlock(width, height, s.getText()));
		select(s);
		restartBlink();
	}

	/** Commit the edit: adopt the typed text. */
	void endEdit(boolean render) {
		ShapeItem s = editing;
		if (s == null)
			return;
		String text = editor.getText();
		// Trailing newlines from typed Enter are dropped.
		while (text.endsWith("\n"))
			text = text.substring(0, text.length() - 1);
		boolean changed = !text.equals(s.getText());
		stopEditing();
		s.setText(text);
		// A new shape's entry is kept, since it records the addition, not the text.
		if (!changed && !editNew && editUndo != null && undo != null)
			undo.remove(editUndo); // editing that changed nothing leaves no undo step
		editNew = false;
		editUndo = null;
		if (control != null)
			control.sync();
		if (render)
			renderPreview();
	}

	private transient boolean editNew;

	private void stopEditing() {
		editing = null;
		if (blink != null) {
			blink.stop();
			blink = null;
		}
	}

	private void restartBlink() {
		caretOn = true;
		if (blink == null) {
			// The timer stops itself once editing has ended, even if stopEditing was not called.
			blink = new Timer(530, e -> {
				if (editing == null) {
					((Timer) e.getSource()).stop();
					return;
				}
				caretOn = !caretOn;
				renderPreview();
			});
			blink.start();
		} else
			blink.restart();
	}

	/**
	 * The caret/selection offset for an image point inside the edited shape.
	 * Layout is rebuilt from the live text.
	 */
	private int textOffsetAt(Point p) {
		// Uses the live editor text, which can differ from the shape's committed text.
		return editing.textBlock(width, height, editor.getText()).offsetAt(p.x, p.y);
	}

	// === Stacking order ===

	void toFront() {
		ShapeItem s = selected;
		// Already on top: no undo entry and no change.
		if (s == null || shapes.indexOf(s) == shapes.size() - 1)
			return;
		endEdit(false);
		pushUndo();
		shapes.remove(s);
		shapes.add(s);
		renderPreview();
	}

	void toBack() {
		ShapeItem s = selected;
		// Already at the bottom: no undo entry and no change.
		if (s == null || shapes.indexOf(s) == 0)
			return;
		endEdit(false);
		pushUndo();
		shapes.remove(s);
		shapes.add(0, s);
		renderPreview();
	}

	private static KeyStroke shortcut(int key, int extra) {
		return KeyStroke.getKeyStroke(key, shortcutMask() | extra);
	}

	/**
	 * Context menu for the selected shape with accelerators shown. Rebuilt on
	 * every use so Front/Back disable at the ends of the stacking order.
	 */
	JPopupMenu contextMenu() {
		JPopupMenu menu = new JPopupMenu();
		int i = shapes.indexOf(selected);
		JMenuItem front = new JMenuItem(Msg.getString(this, "filters.shapes.toFront"));
		front.setAccelerator(shortcut(KeyEvent.VK_F, KeyEvent.SHIFT_DOWN_MASK));
		front.setEnabled(i >= 0 && i < shapes.size() - 1);
		front.addActionListener(e -> toFront());
		JMenuItem back = new JMenuItem(Msg.getString(this, "filters.shapes.toBack"));
		back.setAccelerator(shortcut(KeyEvent.VK_B, KeyEvent.SHIFT_DOWN_MASK));
		back.setEnabled(i > 0);
		back.addActionListener(e -> toBack());
		JMenuItem duplicate = new JMenuItem(Msg.getString(this, "filters.shapes.duplicate"));
		duplicate.setAccelerator(shortcut(KeyEvent.VK_D, 0));
		duplicate.addActionListener(e -> duplicateSelected());
		JMenuItem delete = new JMenuItem(Msg.getString(this, "filters.shapes.delete"));
		delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		delete.addActionListener(e -> deleteSelected());
		menu.add(front);
		menu.add(back);
		menu.addSeparator();
		menu.add(duplicate);
		menu.add(delete);
		return menu;
	}

	/** Right-click selects the shape under the cursor and offers its actions. */
	private void popup(MouseEvent e) {
		endEdit(false);
		drag = Drag.NONE;
		// Uses the extended hit area of the current selection.
		ShapeItem hit = shapeAt(e.getPoint());
		if (hit == null)
			return; // empty canvas: nothing to do
		select(hit);
		renderPreview();
		// At the actual pointer, converted through the screen to this component;
		// falls back to the event position.
		Component c = e.getComponent();
		if (c == null || !c.isShowing())
			return;
		Point at;
		try {
			// The pointer location can be unavailable; the event point is used instead.
			at = MouseInfo.getPointerInfo().getLocation();
			SwingUtilities.convertPointFromScreen(at, c);
		} catch (RuntimeException | Error ex) {
			at = e.getPoint();
		}
		contextMenu().show(c, at.x, at.y);
	}

	// === Hit testing ===

	/** Whether a point hits s, with the selected shape's extended hit area. */
	private boolean hitsAt(ShapeItem s, Point p) {
		return s.hits(p, width, height, 5.0 * unit(), s == selected);
	}

	/**
	 * Alt+click steps DOWN the overlap stack: select the next shape below the
	 * current one, looping to the top when reaching the bottom. Alt+clicking a
	 * single shape changes nothing.
	 */
	private void selectBelow(Point p) {
		List<ShapeItem> here = new ArrayList<>();
		for (int i = shapes.size() - 1; i >= 0; i--) {
			ShapeItem s = shapes.get(i);
			if (s.hits(p, width, height, 5.0 * unit(), true))
				here.add(s);
		}
		if (here.isEmpty())
			return;
		int i = here.indexOf(selected);
		// If the selection is not under the point, i is -1 and the topmost shape is chosen. With
		// three shapes here and the last one selected, (2+1)%3 wraps back to the top.
		select(here.get((i + 1) % here.size()));
		renderPreview();
	}

	private ShapeItem shapeAt(Point p) {
		double tol = 5.0 * unit();
		for (int i = shapes.size() - 1; i >= 0; i--) {
			ShapeItem s = shapes.get(i);
			if (s.hits(p, width, height, tol, s == selected))
				return s;
		}
		return null;
	}

	private boolean onBadge(Point p) {
		// One extra unit of tolerance around the badge.
		return selected != null && selected != editing && p.distance(badgeCenter(selected)) <= badgeRadius() + unit();
	}

	/** Returns the handle hit under the cursor, or null. */
	private double[] handleAt(Point p) {
		if (selected == null || selected == editing)
			return null;
		double tol = 8.0 * unit();
		double[] best = null;
		// The closest handle within 8 units wins.
		double bd = tol;
		for (double[] h : handles(selected)) {
			double d = p.distance(h[0], h[1]);
			if (d <= bd) {
				best = h;
				bd = d;
			}
		}
		return best;
	}

	private boolean onTail(Point p) {
		return selected != null && selected != editing && selected.isBubble() && p.distance(selected.tail(width, height)) <= 8.0 * unit();
	}

	// === Mouse interaction ===

	@Override
	public void mouseMoved(MouseEvent e) {
		if (!ready || filterManager == null)
			return;
		Point p = e.getPoint();
		// Cursor priority: an actual grab point wins, then the hover highlight.
		// The hovered shape can differ from the thing being grabbed (a shape on
		// top of the selection), so it must not drive the cursor.
		ShapeItem over = shapeAt(p);
		int type = Cursor.DEFAULT_CURSOR;
		double[] h = handleAt(p);
		// Cursor priority: text inside the edit, then badge, tail, handle, and finally the shape
		// body.
		if (editing != null && editing.hits(p, width, height, 0, true))
			type = Cursor.TEXT_CURSOR;
		else if (onBadge(p))
			type = Cursor.HAND_CURSOR;
		else if (onTail(p))
			type = Cursor.CROSSHAIR_CURSOR;
		else if (h != null)
			type = resizeCursor(h);
		else if (over != null)
			type = over == selected ? Cursor.MOVE_CURSOR : Cursor.HAND_CURSOR;
		filterManager.setCursor(Cursor.getPredefinedCursor(type));
		// Repaints only when the hovered shape changes, not on every move.
		if (over != hovered) {
			hovered = over;
			renderPreview();
		}
	}

	private int resizeCursor(double[] h) {
		if (selected.isLine())
			return Cursor.CROSSHAIR_CURSOR;
		Rectangle2D b = selected.box(width, height);
		// Left/top is decided by position, not by handle index, because during a drag x1 may lie
		// right of x2.
		boolean left = h[2] != 0 && Math.abs(h[0] - b.getMinX()) < 1;
		boolean right = h[2] != 0 && !left;
		boolean top = h[3] != 0 && Math.abs(h[1] - b.getMinY()) < 1;
		boolean bottom = h[3] != 0 && !top;
		if (top && left)
			return Cursor.NW_RESIZE_CURSOR;
		if (top && right)
			return Cursor.NE_RESIZE_CURSOR;
		if (bottom && left)
			return Cursor.SW_RESIZE_CURSOR;
		if (bottom && right)
			return Cursor.SE_RESIZE_CURSOR;
		if (top)
			return Cursor.N_RESIZE_CURSOR;
		if (bottom)
			return Cursor.S_RESIZE_CURSOR;
		if (left)
			return Cursor.W_RESIZE_CURSOR;
		return Cursor.E_RESIZE_CURSOR;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (filterManager != null)
			filterManager.setCursor(Cursor.getDefaultCursor());
		if (hovered != null) {
			hovered = null;
			renderPreview();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!ready)
			return;
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
			popup(e);
			return;
		}
		if (e.getButton() != MouseEvent.BUTTON1)
			return;
		Component source = e.getComponent();
		// Keeps keyboard shortcuts working after a click.
		if (source != null && !source.isFocusOwner())
			source.requestFocusInWindow(); // keep keyboard shortcuts working
		Point p = e.getPoint();
		pressed = p;
		undoPushed = false;
		drag = Drag.NONE;

		// An active edit claims mouse input: clicks inside it position the caret,
		// clicks outside commit it and fall through to normal selection.
		if (editing != null) {
			// Zero tolerance, so only clicks truly inside the edited shape stay in text mode.
			if (editing.hits(p, width, height, 0, true)) {
				int pos = textOffsetAt(p);
				if (e.getClickCount() >= 3)
					editor.selectParagraphAt(pos);
				else if (e.getClickCount() == 2)
					editor.selectWordAt(pos);
				else
					editor.setCaret(pos, e.isShiftDown());
				drag = Drag.SELECT_TEXT;
				return;
			}
			// A click outside the edited shape commits the edit and is then handled as a normal
			// press.
			endEdit(false);
		}

		// Order matters: the badge lies outside the shape and the tail may overlap handles, so
		// they are tested before handles and the body.
		if (onBadge(p)) {
			deleteSelected();
			return;
		}
		if (onTail(p)) {
			begin(Drag.TAIL);
			return;
		}
		double[] h = handleAt(p);
		if (h != null) {
			handle = new int[] { (int) h[2], (int) h[3] };
			begin(Drag.HANDLE);
			return;
		}
		ShapeItem hit = shapeAt(p);
		// Double-click on a shape with area starts text editing, with its own undo entry.
		if (hit != null && e.getClickCount() >= 2 && hit.hasArea()) {
			beginEdit(hit, true);
			int pos = textOffsetAt(p);
			if (hit.getText().isEmpty())
				editor.setCaret(0, false);
			else
				editor.selectWordAt(pos);
			drag = Drag.SELECT_TEXT;
			return;
		}
		altPressed = e.isAltDown();
		if (hit != null) {
			// Alt-clicking the shape that is already selected keeps the selection, so a
			// press on an overlap can target the one below it (the gesture acts on release).
			if (!altPressed || selected == null || !hitsAt(selected, p)) {
				select(hit);
			}
			begin(Drag.PENDING);
		} else
			select(null);
		renderPreview();
	}

	private void begin(Drag kind) {
		drag = kind;
		// Only reached with a selection: handles and tail exist only for the selection, and
		// PENDING follows select(hit).
		startState = selected.copy();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (drag == Drag.NONE || selected == null)
			return;
		Point p = e.getPoint();
		if (drag == Drag.SELECT_TEXT) {
			if (editing != null)
				editor.setCaret(textOffsetAt(p), true);
			return;
		}
		if (drag == Drag.PENDING) {
			// A press must travel 3 units before it becomes a move; smaller jitter stays a click.
			if (p.distance(pressed) < 3.0 * unit())
				return;
			drag = Drag.MOVE;
			// The undo entry is pushed before the copy is added, so undo removes the copy.
			if (altPressed) {
				// Alt+drag duplicates: the original stays in place and the copy follows
				// the cursor.
				pushUndo();
				undoPushed = true;
				ShapeItem c = selected.copy();
				shapes.add(c);
				select(c);
				// The drag baseline now belongs to the copy, since the copy is what gets moved.
				startState = c.copy();
			}
		}
		// At most one undo entry per drag, pushed only once movement starts, so a plain click
		// leaves no undo step.
		if (!undoPushed) {
			pushUndo();
			undoPushed = true;
		}
		ShapeItem s = selected;
		// Rebuild the drag baseline (covers a copy created this drag too).
		restoreGeometry(s, startState);
		switch (drag) {
			case MOVE -> moveWithin(s, p.x - pressed.x, p.y - pressed.y);
			case HANDLE -> {
				if (s.isLine())
					moveEnd(s, p, e.isShiftDown());
				else
					resizeBox(s, p, e.isShiftDown());
			}
			case TAIL -> {
				s.setTailX(clamp(p.x, 0, width) / width);
				s.setTailY(clamp(p.y, 0, height) / height);
			}
			default -> {
			}
		}
		renderPreview();
	}

	private static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	private static void restoreGeometry(ShapeItem s, ShapeItem from) {
		s.setX1(from.getX1());
		s.setY1(from.getY1());
		s.setX2(from.getX2());
		s.setY2(from.getY2());
		s.setTailX(from.getTailX());
		s.setTailY(from.getTailY());
	}

	/** Move by delta, limited so the shape's centre stays inside the image. */
	private void moveWithin(ShapeItem s, double dx, double dy) {
		Rectangle2D b = s.bounds(width, height);
		// Only the centre is clamped. With width 800, centre 780 and dx +50, the clamp gives 800,
		// so dx becomes 20.
		dx = clamp(b.getCenterX() + dx, 0, width) - b.getCenterX();
		dy = clamp(b.getCenterY() + dy, 0, height) - b.getCenterY();
		s.moveBy(dx, dy, width, height);
	}

	private void moveEnd(ShapeItem s, Point p, boolean shift) {
		double x = clamp(p.x, 0, width);
		double y = clamp(p.y, 0, height);
		// Handle column 1 is the start point; the other end stays fixed as the pivot.
		boolean first = handle[0] == 1;
		double ox = (first ? s.getX2() : s.getX1()) * width;
		double oy = (first ? s.getY2() : s.getY1()) * height;
		if (shift) {
			// Snap to 45-degree increments.
			double angle = Math.round(Math.atan2(y - oy, x - ox) / (Math.PI / 4)) * (Math.PI / 4);
			double len = Math.hypot(x - ox, y - oy);
			x = ox + Math.cos(angle) * len;
			y = oy + Math.sin(angle) * len;
		}
		if (first) {
			s.setX1(x / width);
			s.setY1(y / height);
		} else {
			s.setX2(x / width);
			s.setY2(y / height);
		}
	}

	/** Corner/edge resize; the opposite edge or corner stays anchored. */
	private void resizeBox(ShapeItem s, Point p, boolean shift) {
		int w = width, h = height;
		double x = clamp(p.x, 0, w) / w;
		double y = clamp(p.y, 0, h) / h;
		double ox1 = s.getX1(), oy1 = s.getY1(), ox2 = s.getX2(), oy2 = s.getY2();
		double nx1 = ox1, ny1 = oy1, nx2 = ox2, ny2 = oy2;
		if (handle[0] == 1) nx1 = x; else if (handle[0] == 2) nx2 = x;
		if (handle[1] == 1) ny1 = y; else if (handle[1] == 2) ny2 = y;

		// Proportional resize only applies to corner handles; edge handles change one axis.
		if (shift && handle[0] != 0 && handle[1] != 0) {
			// Keep the proportions of the drag-start box, anchored at the opposite corner.
			double fx = handle[0] == 1 ? ox2 : ox1, fy = handle[1] == 1 ? oy2 : oy1;
			double sw = (handle[0] == 1 ? ox1 : ox2) - fx, sh = (handle[1] == 1 ? oy1 : oy2) - fy;
			// Scale factor along each axis relative to the drag-start box. For example, sw=0.3 and
			// sh=0.2 with kx=1.5 and ky=1.2 use k=1.5, giving a 0.45 x 0.3 box. A negative k flips
			// it past the anchor.
			double kx = sw == 0 ? 0 : (x - fx) / sw, ky = sh == 0 ? 0 : (y - fy) / sh;
			double k = Math.max(kx, ky);
			double cx = fx + sw * k, cy = fy + sh * k;
			if (handle[0] == 1) nx1 = cx; else nx2 = cx;
			if (handle[1] == 1) ny1 = cy; else ny2 = cy;
		}
		// Keep a minimum size so the shape cannot vanish or flip through itself.
		double minW = 4.0 / w, minH = 4.0 / h;
		if (Math.abs(nx2 - nx1) < minW) {
			// Keeps at least 4 px on the dragged side, on the side of the anchor it started on. If
			// the start edges coincided, x1 goes left of x2.
			if (handle[0] == 1) nx1 = nx2 + Math.copySign(minW, ox1 - ox2 == 0 ? -1 : ox1 - ox2);
			else if (handle[0] == 2) nx2 = nx1 + Math.copySign(minW, ox2 - ox1 == 0 ? 1 : ox2 - ox1);
		}
		if (Math.abs(ny2 - ny1) < minH) {
			if (handle[1] == 1) ny1 = ny2 + Math.copySign(minH, oy1 - oy2 == 0 ? -1 : oy1 - oy2);
			else if (handle[1] == 2) ny2 = ny1 + Math.copySign(minH, oy2 - oy1 == 0 ? 1 : oy2 - oy1);
		}
		if (s.isBubble()) {
			// Keep the tail in proportional relation to the transformed box.
			double u = (s.getTailX() - ox1) / nonZero(ox2 - ox1);
			double v = (s.getTailY() - oy1) / nonZero(oy2 - oy1);
			s.setTailX(nx1 + u * (nx2 - nx1));
			s.setTailY(ny1 + v * (ny2 - ny1));
		}
		s.setX1(nx1);
		s.setY1(ny1);
		s.setX2(nx2);
		s.setY2(ny2);
	}

	private static double nonZero(double d) {
		return Math.abs(d) < 1e-9 ? 1e-9 : d;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger())
			return;
		Drag was = drag;
		drag = Drag.NONE;
		// An alt-click that never became a drag steps to the shape below.
		if (was == Drag.PENDING && altPressed) {
			selectBelow(e.getPoint());
			return;
		}
		// Normalize the two corners of a resized box so x1/y1 is the top-left.
		if (was == Drag.HANDLE && selected != null && !selected.isLine()) {
			ShapeItem s = selected;
			double ax = Math.min(s.getX1(), s.getX2());
			double bx = Math.max(s.getX1(), s.getX2());
			double ay = Math.min(s.getY1(), s.getY2());
			double by = Math.max(s.getY1(), s.getY2());
			s.setX1(ax);
			s.setX2(bx);
			s.setY1(ay);
			s.setY2(by);
		}
		if (was != Drag.NONE)
			renderPreview();
	}

	// === Keyboard ===

	private static int shortcutMask() {
		try {
			// Cmd on macOS, Ctrl elsewhere. Falls back to Ctrl where the toolkit cannot answer.
			return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		} catch (Exception | Error e) {
			return InputEvent.CTRL_DOWN_MASK;
		}
	}

	/** Handle a key; returns true if consumed. */
	boolean handleKey(KeyEvent e) {
		if (!ready)
			return false;
		// While editing, every key goes to the text editor, including shortcuts.
		if (editing != null)
			return editor.handleKey(e);
		if (e.getID() != KeyEvent.KEY_PRESSED)
			return false;
		int code = e.getKeyCode();
		boolean used = true;
		boolean shortcut = (e.getModifiersEx() & shortcutMask()) != 0;
		if (shortcut && code == KeyEvent.VK_Z) {
			if (e.isShiftDown()) redo(); else undo();
		} else if (shortcut && code == KeyEvent.VK_Y && !System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
			redo();
		} else if (shortcut && code == KeyEvent.VK_D && selected != null) {
			duplicateSelected();
		} else if (shortcut && e.isShiftDown() && code == KeyEvent.VK_F && selected != null) {
			toFront();
		} else if (shortcut && e.isShiftDown() && code == KeyEvent.VK_B && selected != null) {
			toBack();
		} else {
			// PENDING has changed nothing yet, so only real drags are cancelled. If this drag pushed
			// an undo entry, the shapes go back to it (dropping an Alt-drag's copy) and it is removed.
			if (code == KeyEvent.VK_ESCAPE && drag != Drag.NONE && drag != Drag.PENDING) {
				// Cancel an in-progress drag by restoring the drag-start geometry.
				if (selected != null && startState != null)
					restoreGeometry(selected, startState);
				if (undoPushed && !undo.isEmpty())
					restore(undo.remove(undo.size() - 1));
				drag = Drag.NONE;
				renderPreview();
			} else if ((code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE) && selected != null && !shortcut) {
				deleteSelected();
			} else if (selected != null && !shortcut && (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN)) {
				// Arrow-key nudge of the selected shape.
				long now = System.currentTimeMillis();
				// Shares the 800 ms coalescing window with style changes, so a burst of nudges is
				// one undo step.
				if (now - lastStyleUndo > 800)
					pushUndo();
				lastStyleUndo = now;
				// One or ten image pixels per press; moveWithin keeps the centre inside the image.
				int step = e.isShiftDown() ? 10 : 1;
				moveWithin(selected, code == KeyEvent.VK_LEFT ? -step : code == KeyEvent.VK_RIGHT ? step : 0, code == KeyEvent.VK_UP ? -step : code == KeyEvent.VK_DOWN ? step : 0);
				renderPreview();
			} else
				used = false;
		}
		if (used)
			e.consume();
		return used;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		handleKey(e);
	}

	/** The dialog closed: commit any pending edit and drop interaction state. */
	void closed() {
		// Commits typed text so it is kept when the dialog closes.
		endEdit(false);
		hovered = null;
		drag = Drag.NONE;
	}

	@Override
	public void dispose() {
		// Stops the caret timer and frees the preview buffers; editing needs a new preview image
		// afterwards.
		stopEditing();
		buffers = null;
		ready = false;
		if (control != null)
			control.dispose();
		super.dispose();
	}
}
