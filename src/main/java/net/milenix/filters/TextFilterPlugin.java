package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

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

public class TextFilterPlugin extends MultipleResizableObjectPanel implements EditableFilter {

	private static final long serialVersionUID = -2877909947583115228L;

	protected transient TextControl textControl;

	protected TextBox textBox = new TextBox();

	protected ResizableBox resizableBox;

	protected double initalX1 = 0.0;
	protected double initalY1 = 0.0;
	protected double initalX2 = 0.5;
	protected double initalY2 = 0.5;

	private transient boolean ready;
	// set by init: the first preview starts with a new text to type in
	private transient boolean startWithNewText;

	// the selected text layer, and the one under the pointer (gets a highlight)
	private transient TextBox selected;
	private transient TextBox hovered;

	// the layout each text currently has, in preview coordinates,
	// cached for mouse hit-testing
	private transient Map<TextBox, TextBox.Layout> layouts = new IdentityHashMap<>();

	// the preview image is drawn into one of two buffers alternately and
	// handed to filterManager
	private transient BufferedImage[] buffers;
	private transient int nextBuffer;

	// set while editing the text of the selected layer directly in the
	// preview
	private transient TextBox editing;
	private transient InlineTextEditor editor;
	private transient String buffer;
	private transient int editPx;
	// blink phase of the caret
	private transient boolean caretOn = true;
	private transient Timer blink;
	// the undo step taken when the edit began, dropped again if the edit
	// changed nothing
	private transient Object[] editUndo;
	private transient boolean editNew;
	// what the current mouse gesture is doing
	private enum Drag {
		NONE, PENDING, MOVE, SCALE, SELECT_TEXT
	}
	private transient Drag drag = Drag.NONE;
	private transient Point pressed;
	private transient boolean editOnRelease;
	// position and size when dragging/scaling started
	private transient double startLeft;
	private transient double startTop;
	private transient int startPx;
	private transient double anchorX;
	private transient double anchorY;
	private transient int handleX;
	private transient int handleY;
	private transient double startWidth;
	private transient double startHeight;
	// whether the current move/scale has pushed an undo step yet - one
	// drag is one undo step
	private transient boolean undoPushed;
	private transient List<Object[]> undo;
	private transient List<Object[]> redo;
	// the last moment style changes were put on the undo stack - a slider
	// drag or a run of arrow keys belongs to one and the same step
	private transient long lastStyleUndo;
	// a spot to select a text at when the next preview image arrives,
	// relative to the image size
	private transient double[] selectAt;

	public TextFilterPlugin() {
		name = Msg.getString(this, "filters.text.name");
		shortName = Msg.getString(this, "filters.text.shortName");
		icon = Icons.small("text");
		author = "Milenix AB";
		version = "2.0";
		description = Msg.getString(this, "filters.text.description");
		category = FilterProperties.FilterCategory.BASIC;
		prescale = false;
		postscale = true;
		namePrefix = "Text Box ";
		emptyClickCreatesNewObject = false;
		resizableBox = new ResizableBox();
		resizableBox.setName("Resizable Box 0");
		resizableBox.setParentPanel(this);
		resizableBox.setX1(0.0);
		resizableBox.setY1(0.0);
		resizableBox.setX2(0.5);
		resizableBox.setY2(0.5);		
		resizableObject = resizableBox;		
		hoveredOverObject = resizableObject;
	}

	@Override
	public void init() {
		objectVector.clear();
		textBox = new TextBox();
		textBox.setName(namePrefix + counter);
		textBox.setParentPanel(this);

		resizableBox = textBox;
		resizableObject = textBox;
		hoveredOverObject = textBox;
		startWithNewText = true;
	}

	@Override
	public JPanel getControls() {
		if (textControl == null) {
			textControl = new TextControl(this);
		}
		return textControl;
	}

	public TextBox getTextBox() {
		return (TextBox) resizableObject;
	}

	public void setTextBox(TextBox textBox) {
		this.textBox = textBox;
	}

	public ResizableBox getResizableBox() {
		return (ResizableBox) resizableObject;
	}

	public void setResizableBox(ResizableBox resizableBox) {
		this.resizableBox = resizableBox;
	}

	@Deprecated
	public double getInitalX1() {
		return initalX1;
	}

	@Deprecated
	public void setInitalX1(double initalX1) {
		this.initalX1 = initalX1;
	}

	@Deprecated
	public double getInitalY1() {
		return initalY1;
	}

	@Deprecated
	public void setInitalY1(double initalY1) {
		this.initalY1 = initalY1;
	}

	@Deprecated
	public double getInitalX2() {
		return initalX2;
	}

	@Deprecated
	public void setInitalX2(double initalX2) {
		this.initalX2 = initalX2;
	}

	@Deprecated
	public double getInitalY2() {
		return initalY2;
	}

	@Deprecated
	public void setInitalY2(double initalY2) {
		this.initalY2 = initalY2;
	}

	// ---- layout & drawing ----

	// the text boxes among the objects, topmost first
	List<TextBox> texts() {
		List<TextBox> list = new ArrayList<>();
		for (ResizableObject o : objectVector) {
			if (o instanceof TextBox) {
				list.add((TextBox) o);
			}
		}
		return list;
	}

	// The actual, full size rendering. An edit in progress is closed first
	// when called on the event thread, so the image shows the final text.
	// It draws into the image it is given.
	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		// Only on the event thread, since ending an edit changes Swing state; elsewhere the
		// committed text is drawn.
		if (editing != null && SwingUtilities.isEventDispatchThread()) {
			endEdit(false);
		}
		Graphics g = bi.getGraphics();
		try {
			// back to front, so what is on top on screen is in
			// front in the export as well
			List<TextBox> texts = texts();
			// Back to front, matching the preview so the first text is drawn last and ends up on
			// top.
			for (int i = texts.size() - 1; i >= 0; i--) {
				TextBox t = texts.get(i);
				t.draw(g, t.layout(g, bi.getWidth(), bi.getHeight()));
			}
		}
		finally {
			g.dispose();
		}
		return bi;
	}

	@Override
	public void setPreviewImage(BufferedImage bi) {
		inputImage = bi;
		width = bi.getWidth();
		height = bi.getHeight();
		for (TextBox t : texts()) {
			t.setParentPanel(this);
			t.setWidth(width);
			t.setHeight(height);
		}
		ready = true;
		// A new preview image starts with no edit, no drag and empty undo and redo stacks.
		editing = null;
		drag = Drag.NONE;
		undo = new ArrayList<>();
		redo = new ArrayList<>();
		List<TextBox> texts = texts();
		if (startWithNewText && texts.isEmpty()) {
			// the first preview after init starts with a new text
			startWithNewText = false;
			addText(null);
			// adding the default text is not something the user asked for
			undo.clear();
		}
		else {
			select(texts.isEmpty() ? null : texts.get(0));
			// a spot asked for by selectPartAt picks the text under it
			if (selectAt != null) {
				// The spot is resolved against the new image size.
				TextBox hit = textAt(selectAt[0] * width, selectAt[1] * height, width, height);
				if (hit != null) {
					select(hit);
				}
			}
			renderPreview();
		}
		// Cleared on both paths, so a stale spot never applies to a later image.
		selectAt = null;
	}

	public boolean hasPartAt(double x, double y, int width, int height) {
		return textAt(x, y, width, height) != null;
	}

	public boolean hasParts() {
		return !texts().isEmpty();
	}

	public void selectPartAt(double x, double y, int width, int height) {
		// remember the spot relative to the size, not the pixel - it is
		// resolved when the next preview image arrives
		selectAt = new double[] { x / Math.max(1, width), y / Math.max(1, height) };
	}

	// hit test against texts laid out in an image of the given size, with
	// a little reach around each text
	private TextBox textAt(double x, double y, int width, int height) {
		Graphics2D g = measure();
		try {
			// Example: in a 1000 by 800 image the reach is 3.2 px; below 500 px it is 2 px.
			double reach = Math.max(2.0, 0.004 * Math.min(width, height));
			for (TextBox t : texts()) {
				if (grow(t.layout(g, width, height).bounds(), reach).contains(x, y)) {
					return t;
				}
			}
			return null;
		}
		finally {
			g.dispose();
		}
	}

	@Override
	public void renderPreview() {
		if (!ready || inputImage == null || filterManager == null) {
			return;
		}
		// reuse the same two images over and over, alternately
		if (buffers == null || buffers[0].getWidth() != width || buffers[0].getHeight() != height) {
			buffers = new BufferedImage[] {
					new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
					new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB) };
		}
		// Alternates between the two buffers, so the image handed to filterManager last time is
		// not drawn over by the very next render.
		nextBuffer ^= 1;
		BufferedImage out = buffers[nextBuffer];
		Graphics2D g = out.createGraphics();
		try {
			g.drawImage(inputImage, 0, 0, null);
			paintTexts(g);
		}
		finally {
			g.dispose();
		}
		outputImage = out;
		filterManager.setGUIImage(out);
	}

	// the texts and their overlays are in the preview image already
	@Override
	public void paint(Graphics g) {
	}

	private static final Color SELECTION = new Color(0, 122, 255);
	private static final Color SELECTED_TEXT = new Color(0, 122, 255, 90);
	private static final Color HOVER = new Color(255, 255, 255, 170);
	private static final Color OUTLINE = new Color(0, 0, 0, 90);

	// everything in the overlay scales with the image size
	private double unit() {
		// Example: 1 up to 1000 px, 3 for a 3000 px image.
		return Math.max(1, Math.max(width, height) / 1000.0);
	}

	private void paintTexts(Graphics2D g) {
		layouts = new IdentityHashMap<>();
		// back to front, so the first text in the list is on top - the same
		// as the export makes
		List<TextBox> texts = texts();
		for (int i = texts.size() - 1; i >= 0; i--) {
			TextBox t = texts.get(i);
			if (t == editing) {
				TextBox.Layout l = editLayout(g);
				layouts.put(t, l);
				paintEditing(g, t, l);
			}
			else {
				TextBox.Layout l = t.layout(g, width, height);
				layouts.put(t, l);
				t.draw(g, l);
			}
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double u = unit();
		// a light highlight of the text under the pointer, so it is clear
		// what is about to be grabbed - the selected one gets its frame below
		if (hovered != null && hovered != selected && layouts.containsKey(hovered)) {
			Rectangle2D r = frame(layouts.get(hovered));
			g.setStroke(new BasicStroke((float) (1.5 * u)));
			g.setColor(OUTLINE);
			g.draw(grow(r, u));
			g.setColor(HOVER);
			g.draw(r);
		}
		if (selected != null && layouts.containsKey(selected)) {
			Rectangle2D r = frame(layouts.get(selected));
			g.setStroke(new BasicStroke((float) (1.5 * u)));
			g.setColor(SELECTION);
			g.draw(r);
			// the handles and the remove badge are only shown when not
			// editing the text itself - but the frame is, so it is always
			// clear which text box is being edited
			if (selected != editing) {
				for (double[] h : handles(r)) {
					double rad = 4.5 * u;
					Ellipse2D dot = new Ellipse2D.Double(h[0] - rad, h[1] - rad, 2 * rad, 2 * rad);
					g.setColor(Color.WHITE);
					g.fill(dot);
					g.setColor(SELECTION);
					g.draw(dot);
				}
				paintBadge(g, r);
			}
		}
	}

	// a little air around the text, so the frame does not hug the letters
	private Rectangle2D frame(TextBox.Layout l) {
		double pad = 5.0 * unit();
		return new Rectangle2D.Double(l.left - pad, l.top - pad,
				Math.max(l.width, 2.0 * unit()) + 2 * pad, l.height + 2 * pad);
	}

	private static Rectangle2D grow(Rectangle2D r, double d) {
		return new Rectangle2D.Double(r.getX() - d, r.getY() - d, r.getWidth() + 2 * d,
				r.getHeight() + 2 * d);
	}

	// upper right, lower right and lower left, each with its direction
	private static double[][] handles(Rectangle2D r) {
		// Each entry is x, y, horizontal direction, vertical direction; the upper left corner
		// holds the remove badge instead.
		return new double[][] { { r.getMaxX(), r.getY(), 1, -1 }, { r.getMaxX(), r.getMaxY(), 1, 1 },
				{ r.getX(), r.getMaxY(), -1, 1 } };
	}

	// the remove badge sits on the upper left corner of the frame
	private double badgeRadius() {
		return 9.0 * unit();
	}

	private void paintBadge(Graphics2D g, Rectangle2D r) {
		double u = unit();
		double rad = badgeRadius();
		double[] center = badgeCenter(r);
		double cx = center[0], cy = center[1];
		g.setColor(new Color(0, 0, 0, 60));
		g.fill(new Ellipse2D.Double(cx - rad - u, cy - rad - u, 2 * rad + 2 * u, 2 * rad + 2 * u));
		g.setColor(new Color(50, 50, 50));
		g.fill(new Ellipse2D.Double(cx - rad, cy - rad, 2 * rad, 2 * rad));
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke((float) (1.8 * u), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		double c = rad * 0.4;
		g.draw(new Line2D.Double(cx - c, cy - c, cx + c, cy + c));
		g.draw(new Line2D.Double(cx - c, cy + c, cx + c, cy - c));
	}

	private static Graphics2D measure() {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		TextBox.prepare(g);
		return g;
	}

	private TextBox.Layout layoutOf(TextBox t) {
		TextBox.Layout l = layouts.get(t);
		if (l == null) {
			Graphics2D g = measure();
			l = (t == editing) ? editLayout(g) : t.layout(g, width, height);
			g.dispose();
			layouts.put(t, l);
		}
		return l;
	}

	// The size the slider should show - the laid-out font size if there is
	// one, otherwise the size that is set
	int currentPx(TextBox t) {
		if (t == editing) {
			return editPx;
		}
		TextBox.Layout l = layoutOf(t);
		// widest48 above 0 means the text has been laid out with a font of its own.
		return l.widest48 > 0 ? l.font.getSize() : Math.max(1, t.getTextSize());
	}

	// ---- object management ----

	// A new text box takes on the style of the one selected, if any, and
	// goes straight into editing.
	void addText(Point at) {
		if (!ready) {
			return;
		}
		endEdit(true);
		pushUndo();
		TextBox t = new TextBox(width, height);
		if (selected != null) {
			t.copyStyle(selected);
		}
		t.setName(namePrefix + counter++);
		t.setParentPanel(this);
		t.setText("");
		// sized to the placeholder
		int px = Math.max(4, t.getTextSize());
		Graphics2D g = measure();
		List<String> hint = TextBox.editedLines(placeholder());
		int widest = t.widest48(g, hint);
		t.fitWidth(px, widest, width);
		TextBox.Layout l = t.layout(g, width, height, hint, px);
		g.dispose();
		// centred, or at the given point
		double left, top;
		if (at == null) {
			left = (width - l.width) / 2.0;
			top = (height - l.height) / 2.0;
		}
		else {
			left = at.x;
			top = at.y - l.height / 2.0;
		}
		// kept inside the image
		left = Math.max(0, Math.min(width - 1 - l.width, left));
		top = Math.max(0, Math.min(height - 1 - l.height, top));
		t.moveTo(Math.max(0, left) / (width - 1), Math.max(0, top) / (height - 1));
		// Fitted again after moving, since it now sits at its final left edge.
		t.fitWidth(px, widest, width);
		t.updateHeight(l, height);
		// the undo step of the add, dropped again if the text ends up empty
		Object[] added = (undo != null && !undo.isEmpty()) ? undo.get(undo.size() - 1) : null;
		objectVector.add(0, t);
		select(t);
		beginEdit(t, -1, false);
		// These two must come after beginEdit, which resets editUndo to null and editNew to false;
		// set here, a new text left blank on endEdit takes its add step off the undo stack as
		// well.
		editUndo = added;
		editNew = true;
	}

	// the text shown while the text being edited is empty
	String placeholder() {
		return Msg.getString(this, "filters.text.welcomeText");
	}

	void deleteText(TextBox t) {
		if (t == null) {
			return;
		}
		if (t == editing) {
			stopEditing();
		}
		pushUndo();
		// the position it occupied decides which one is selected next
		int index = objectVector.indexOf(t);
		objectVector.remove(t);
		if (hovered == t) {
			hovered = null;
		}
		List<TextBox> texts = texts();
		// Example: removing the last of three texts selects the new last one; otherwise the one
		// that took its place.
		select(texts.isEmpty() ? null : texts.get(Math.max(0, Math.min(index, texts.size() - 1))));
		renderPreview();
	}

	void deleteSelected() {
		deleteText(selected);
	}

	void duplicateSelected() {
		TextBox t = selected;
		if (t == null) {
			return;
		}
		endEdit(false);
		pushUndo();
		TextBox c = copyOf(t);
		c.setName(namePrefix + counter++);
		TextBox.Layout l = layoutOf(t);
		// offset diagonally, so it is seen next to the original, and kept
		// inside the image
		double w = width - 1, h = height - 1;
		double d = 0.03 * Math.min(width, height);
		// Example: in a 1000 by 800 image the copy moves 24 px right and down, clamped as in move.
		c.moveTo(Math.max(0, Math.min(Math.max(0, (w - l.width) / w), t.left() + d / w)),
				Math.max(0, Math.min(Math.max(0, (h - l.height) / h), t.top() + d / h)));
		// on top of the original
		objectVector.add(0, c);
		select(c);
		renderPreview();
	}

	// The stack is painted back to front, so the first one is on top.
	void toFront() {
		TextBox t = selected;
		if (t == null || objectVector.indexOf(t) == 0) {
			return;
		}
		endEdit(false);
		pushUndo();
		objectVector.remove(t);
		objectVector.add(0, t);
		renderPreview();
	}

	void toBack() {
		TextBox t = selected;
		if (t == null || objectVector.indexOf(t) == objectVector.size() - 1) {
			return;
		}
		endEdit(false);
		pushUndo();
		objectVector.remove(t);
		objectVector.add(t);
		renderPreview();
	}

	// the platform shortcut modifier plus any extra ones
	private static KeyStroke shortcut(int key, int extra) {
		return KeyStroke.getKeyStroke(key, InlineTextEditor.shortcutMask() | extra);
	}

	// the context menu for the selected text
	JPopupMenu contextMenu() {
		JPopupMenu menu = new JPopupMenu();
		// -1 when nothing is selected, which disables both ordering items.
		int i = objectVector.indexOf(selected);
		JMenuItem front = new JMenuItem(Msg.getString(this, "filters.shapes.toFront"));
		front.setAccelerator(shortcut(KeyEvent.VK_F, InputEvent.SHIFT_DOWN_MASK));
		front.setEnabled(i > 0);
		front.addActionListener(e -> toFront());
		JMenuItem back = new JMenuItem(Msg.getString(this, "filters.shapes.toBack"));
		back.setAccelerator(shortcut(KeyEvent.VK_B, InputEvent.SHIFT_DOWN_MASK));
		back.setEnabled(i >= 0 && i < objectVector.size() - 1);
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

	// The context menu for the text under the pointer - nothing is shown
	// outside a text.
	private void popup(MouseEvent e) {
		endEdit(false);
		drag = Drag.NONE;
		TextBox hit = textAt(e.getPoint());
		if (hit == null) {
			return;
		}
		select(hit);
		renderPreview();
		Component c = e.getComponent();
		if (c == null || !c.isShowing()) {
			return;
		}
		Point at;
		try {
			// The current pointer position; if it cannot be read, the event position is used.
			at = MouseInfo.getPointerInfo().getLocation();
			SwingUtilities.convertPointFromScreen(at, c);
		}
		catch (RuntimeException | Error ex) {
			// fall back to the event position
			at = e.getPoint();
		}
		contextMenu().show(c, at.x, at.y);
	}

	void select(TextBox t) {
		selected = t;
		// the inherited fields follow whichever text box is selected
		if (t != null) {
			resizableObject = t;
			resizableBox = t;
			hoveredOverObject = t;
			textBox = t;
		}
		if (textControl != null) {
			textControl.sync();
		}
	}

	TextBox getSelected() {
		return selected;
	}

	boolean isEditing() {
		return editing != null;
	}

	// ---- style ----

	// `change` re-styles the selected text, `refit` re-wraps it at its
	// current size
	void changeStyle(Consumer<TextBox> change, boolean refit) {
		changeStyle(change, refit, 0);
	}

	// `newPx`, when positive, is the size to refit to
	private void changeStyle(Consumer<TextBox> change, boolean refit, int newPx) {
		TextBox t = selected;
		if (t == null) {
			return;
		}
		// changes in quick succession share one undo step
		long now = System.currentTimeMillis();
		// Example: changes at 0, 500 and 1200 ms give two undo steps, one at 0 and one at 1200,
		// because each change restarts the 800 ms window.
		if (now - lastStyleUndo > 800) {
			pushUndo();
		}
		lastStyleUndo = now;
		// Read before the change, since the change may alter the layout the size is taken from.
		int px = newPx > 0 ? newPx : currentPx(t);
		// Taken before the change, so a centred or right-aligned text can be shifted back to where
		// it was.
		TextBox.Layout before = layoutOf(t);
		change.accept(t);
		if (refit) {
			resize(t, px, before);
		}
		layouts.remove(t);
		renderPreview();
	}

	// from the slider
	void setTextSize(int px) {
		TextBox t = selected;
		// Skipped only when both the shown size and the stored size already equal px.
		if (t == null || px < 1 || (px == currentPx(t) && px == t.getTextSize())) {
			return;
		}
		changeStyle(x -> x.setTextSize(px), true, px);
	}

	// Re-fits a text at the given size. A centred or right-aligned text keeps
	// its centre or right edge where it was.
	private void resize(TextBox t, int px, TextBox.Layout before) {
		Graphics2D g = measure();
		// the text being edited is measured as typed, not as committed
		List<String> lines = (t == editing) ? editLines() : TextBox.drawnLines(t.getText());
		int widest = t.widest48(g, lines);
		if (t == editing) {
			editPx = px;
		}
		t.fitWidth(px, widest, width);
		TextBox.Layout after = t.layout(g, width, height, lines, (t == editing) ? px : 0);
		double shift = 0;
		// A centred text going from 200 px to 160 px wide shifts right by 20 px, so its centre
		// stays put.
		if (t.getAlignment() == TextBox.TEXT_ALIGN_CENTER) {
			shift = (before.width - after.width) / 2.0;
		}
		else if (t.getAlignment() == TextBox.TEXT_ALIGN_RIGHT) {
			shift = before.width - after.width;
		}
		// Shifts under half a pixel are skipped, saving a second layout.
		if (Math.abs(shift) >= 0.5) {
			double left = Math.max(0, before.left + shift);
			t.moveTo(left / (width - 1), t.top());
			// Fitted and laid out again at the new left edge before the height is updated.
			t.fitWidth(px, widest, width);
			after = t.layout(g, width, height, lines, (t == editing) ? px : 0);
		}
		t.updateHeight(after, height);
		g.dispose();
		layouts.remove(t);
	}

	// ---- editing the text directly in the preview ----

	// The lines the text being edited is drawn with - the placeholder while
	// it is empty
	private List<String> editLines() {
		return TextBox.editedLines(buffer.isEmpty() ? placeholder() : buffer);
	}

	// A layout for the current state of the edit - the text box's own
	// alignment and geometry, but the edited text and size. Both the frame
	// and the caret rely on it.
	private TextBox.Layout editLayout(Graphics g) {
		return editing.layout(g, width, height, editLines(), editPx);
	}

	void beginEdit(TextBox t, int at, boolean pushUndo) {
		if (t == null) {
			return;
		}
		// an edit of another text is finished first
		if (editing != null && editing != t) {
			endEdit(true);
		}
		// the state before the edit goes on the undo stack - endEdit drops it
		// again if nothing changed
		Object[] step = null;
		if (pushUndo) {
			pushUndo();
			step = (undo != null && !undo.isEmpty()) ? undo.get(undo.size() - 1) : null;
		}
		// Read before editing is set to t, so the size comes from the committed layout rather than
		// a stale editPx.
		int px = currentPx(t);
		editUndo = step;
		editNew = false;
		editing = t;
		editPx = Math.max(1, px);
		buffer = TextBox.toEditable(t.getText());
		editor = new InlineTextEditor(buffer, new InlineTextEditor.Listener() {
			@Override
			public void changed() {
				edited();
			}

			@Override
			public void finished() {
				endEdit(true);
			}
		});
		editor.setGeometry(new EditGeometry());
		layouts.remove(t);
		select(t);
		// a negative position selects the whole text
		if (at < 0) {
			editor.selectAll();
		}
		else {
			editor.setCaret(at, false);
		}
	}

	void endEdit(boolean render) {
		TextBox t = editing;
		if (t == null) {
			return;
		}
		stopEditing();
		String stored = TextBox.toStored(buffer);
		// a blank text box is removed - for a new one the step it was added
		// on goes as well
		if (TextBox.isBlank(stored)) {
			objectVector.remove(t);
			if (editNew) {
				dropUndo(editUndo);
			}
			List<TextBox> texts = texts();
			if (hovered == t) {
				hovered = null;
			}
			select(texts.isEmpty() ? null : texts.get(0));
		}
		else {
			// Compared before setText, which would otherwise make it always false.
			boolean changed = !stored.equals(t.getText());
			t.setText(stored);
			// refit to the final text
			Graphics2D g = measure();
			List<String> lines = TextBox.drawnLines(stored);
			t.fitWidth(editPx, t.widest48(g, lines), width);
			t.updateHeight(t.layout(g, width, height), height);
			g.dispose();
			// unchanged - the step taken when the edit began is not needed
			if (!changed && !editNew) {
				dropUndo(editUndo);
			}
		}
		editUndo = null;
		editNew = false;
		layouts.remove(t);
		if (textControl != null) {
			textControl.sync();
		}
		if (render) {
			renderPreview();
		}
	}

	// removes that very step from the undo stack, if it is still there
	private void dropUndo(Object[] step) {
		if (step != null && undo != null) {
			// Arrays compare by identity, so only that very step is removed, never an
			// equal-looking one.
			undo.remove(step);
		}
	}

	// state only, no layout or repaint
	private void stopEditing() {
		editing = null;
		editor = null;
		if (blink != null) {
			blink.stop();
			blink = null;
		}
	}

	// caret blinking, only run while editing is actually going on
	private void restartBlink() {
		caretOn = true;
		if (blink == null) {
			// Stops itself once no edit is going on, so it does not keep repainting.
			blink = new Timer(530, e -> {
				if (editing == null) {
					((Timer) e.getSource()).stop();
					return;
				}
				caretOn = !caretOn;
				renderPreview();
			});
			blink.start();
		}
		else {
			blink.restart();
		}
	}

	// Takes the editor's text into the buffer and refits the box to it.
	private void edited() {
		String text = editor.getText();
		// The box is refitted only when the text changed; caret moves only restart the blink.
		if (!text.equals(buffer)) {
			// Taken before buffer changes, so resize can keep the centre or right edge where the
			// previous text had it.
			TextBox.Layout before = layoutOf(editing);
			buffer = text;
			layouts.remove(editing);
			resize(editing, editPx, before);
		}
		restartBlink();
		renderPreview();
	}

	// types text into the edit in progress, if any
	void type(String s) {
		if (editing != null) {
			editor.type(s);
		}
	}

	private static FontMetrics metrics(TextBox.Layout l) {
		Graphics2D g = measure();
		FontMetrics fm = g.getFontMetrics(l.font);
		g.dispose();
		return fm;
	}

	private int offsetAt(Point p) {
		return new EditGeometry().offsetAt(p.x, p.y);
	}
	// What the editor needs to know about the current layout. The layout is
	// looked up on every call, so it always matches the text as drawn.
	private final class EditGeometry implements InlineTextEditor.Geometry {
		private TextBox.Layout layout() {
			return layoutOf(editing);
		}

		@Override
		public int lineCount() {
			return layout().lines.size();
		}

		@Override
		public int lineStart(int line) {
			String b = buffer;
			int pos = 0;
			// A line beyond the last yields the buffer length.
			for (int l = 0; l < line; l++) {
				int nl = b.indexOf('\n', pos);
				if (nl < 0) {
					return b.length();
				}
				pos = nl + 1;
			}
			return pos;
		}

		@Override
		public int lineEnd(int line) {
			String b = buffer;
			int i = b.indexOf('\n', lineStart(line));
			return i < 0 ? b.length() : i;
		}

		@Override
		public int lineOf(int offset) {
			String b = buffer;
			int line = 0;
			for (int i = 0; i < offset && i < b.length(); i++) {
				if (b.charAt(i) == '\n') {
					line++;
				}
			}
			return line;
		}

		@Override
		public double caretX(int offset) {
			TextBox.Layout l = layout();
			// an empty text has no letters to place a caret after - it goes
			// where the alignment starts the text
			if (buffer.isEmpty()) {
				// Centred text starts in the middle, right-aligned at the right edge, anything
				// else at the left.
				int a = editing.getAlignment();
				return a == TextBox.TEXT_ALIGN_CENTER ? l.left + l.width / 2 : a == TextBox.TEXT_ALIGN_RIGHT ? l.left + l.width : l.left;
			}
			int line = lineOf(offset);
			String s = l.lines.get(line);
			// Clamped, so an offset past the drawn line puts the caret at its end.
			return l.lineX[line] + metrics(l).stringWidth(s.substring(0, Math.min(offset - lineStart(line), s.length())));
		}

		@Override
		public double lineTop(int line) {
			TextBox.Layout l = layout();
			return l.top + line * l.lineHeight;
		}

		@Override
		public double lineHeight() {
			return layout().lineHeight;
		}

		@Override
		public int offsetAt(double x, double y) {
			if (buffer.isEmpty()) {
				return 0;
			}
			TextBox.Layout l = layout();
			// Math.max(1, …) keeps a zero line height from dividing by zero; the result is clamped
			// to an existing line.
			int line = Math.max(0, Math.min(l.lines.size() - 1, (int) ((y - l.top) / Math.max(1, l.lineHeight))));
			String s = l.lines.get(line);
			FontMetrics fm = metrics(l);
			int col = 0;
			double best = Double.MAX_VALUE;
			// Includes i equal to the length, so the caret can land after the last letter.
			for (int i = 0; i <= s.length(); i++) {
				double d = Math.abs((l.lineX[line] + fm.stringWidth(s.substring(0, i))) - x);
				if (d < best) {
					best = d;
					col = i;
				}
			}
			// never past the end of the line
			return Math.min(lineStart(line) + col, lineEnd(line));
		}

		// so a selection over an empty line can be seen at all
		@Override
		public double newlineWidth() {
			// A newline has no glyph; a space's width stands in so a selected empty line is
			// visible.
			return metrics(layout()).charWidth(' ');
		}

		@Override
		public double caretWidth() {
			// thin, growing with the font
			return Math.max(1.5, layout().font.getSize() / 16.0);
		}
	}

	// the placeholder is drawn faded
	private static final AlphaComposite GHOST =
			AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f);

	// The selection underneath, the text above it, and the caret on top of
	// the text - only the placeholder is faded.
	private void paintEditing(Graphics2D g, TextBox t, TextBox.Layout l) {
		// An empty buffer shows the faded placeholder, with no selection to paint.
		if (buffer.isEmpty()) {
			Composite c = g.getComposite();
			g.setComposite(GHOST);
			t.draw(g, l);
			g.setComposite(c);
		}
		else {
			editor.paintSelection(g);
			t.draw(g, l);
		}
		if (caretOn) {
			editor.paintCaret(g);
		}
	}

	// ---- undo ----

	// Copies of all non-blank texts, with the text being edited as typed,
	// and the index of the selected one.
	private Object[] snapshot() {
		List<TextBox> copies = new ArrayList<>();
		int selectedIndex = -1;
		for (TextBox t : texts()) {
			String text = (t == editing) ? TextBox.toStored(buffer) : t.getText();
			if (!TextBox.isBlank(text)) {
				if (t == selected) {
					// Counted among the copies only, so blank texts skipped here do not shift the
					// index.
					selectedIndex = copies.size();
				}
				copies.add(copyOf(t));
			}
		}
		return new Object[] { copies, selectedIndex };
	}

	// a copy with style, colours, text, name and position
	private TextBox copyOf(TextBox t) {
		TextBox c = new TextBox(width, height);
		c.copyStyle(t);
		c.setColor(t.getColor());
		c.setLineColor(t.getLineColor());
		// the stored form of the text, also for the one being edited
		c.setText(t == editing ? TextBox.toStored(buffer) : t.getText());
		c.setName(t.getName());
		c.setParentPanel(this);
		c.X1 = t.X1;
		c.Y1 = t.Y1;
		c.X2 = t.X2;
		c.Y2 = t.Y2;
		c.OutX1 = t.OutX1;
		c.OutY1 = t.OutY1;
		c.OutX2 = t.OutX2;
		c.OutY2 = t.OutY2;
		return c;
	}

	private void restore(Object[] s) {
		stopEditing();
		objectVector.clear();
		for (TextBox t : (List<TextBox>) s[0]) {
			// Copies again, so the live objects are never the ones held in a snapshot and a step
			// can be restored more than once.
			objectVector.add(copyOf(t));
		}
		List<TextBox> texts = texts();
		int i = (Integer) s[1];
		hovered = null;
		layouts.clear();
		// An index of -1, or one out of range, selects nothing.
		select(i >= 0 && i < texts.size() ? texts.get(i) : null);
		renderPreview();
	}

	// Saves the current state before a change; at most 50 steps are kept.
	void pushUndo() {
		if (undo == null) {
			return;
		}
		undo.add(snapshot());
		// The oldest step is dropped once 50 are exceeded.
		if (undo.size() > 50) {
			undo.remove(0);
		}
		// A new change invalidates anything that could be redone.
		redo.clear();
	}

	void undo() {
		if (editing != null) {
			// the editor's own undo comes first
			if (editor.undo()) {
				return;
			}
			// nothing left there - the edit ends and the stack takes over
			endEdit(true);
		}
		if (undo == null || undo.isEmpty()) {
			return;
		}
		// The current state goes to redo before restoring, so redo can return to it.
		redo.add(snapshot());
		restore(undo.remove(undo.size() - 1));
	}

	void redo() {
		if (editing != null) {
			// While editing, redo only ever goes to the editor, never to the panel stack.
			editor.redo();
			return;
		}
		if (redo == null || redo.isEmpty()) {
			return;
		}
		undo.add(snapshot());
		restore(redo.remove(redo.size() - 1));
	}

	// ---- mouse ----

	// topmost first, like what is painted
	private TextBox textAt(Point p) {
		for (TextBox t : texts()) {
			if (frame(layoutOf(t)).contains(p)) {
				return t;
			}
		}
		return null;
	}

	// the centre of the remove badge, just outside the upper left corner
	private double[] badgeCenter(Rectangle2D r) {
		double off = badgeRadius() * 0.35;
		return new double[] { r.getX() - off, r.getY() - off };
	}

	private boolean onBadge(Point p) {
		// it is not drawn - and is thus not to be hit - while typing into
		// the text itself
		if (selected == null || selected == editing) {
			return false;
		}
		TextBox.Layout l = layoutOf(selected);
		// a point on the text itself is never the badge
		if (l.bounds().contains(p)) {
			return false;
		}
		double[] c = badgeCenter(frame(l));
		// One unit of slack beyond the drawn radius.
		return p.distance(c[0], c[1]) <= badgeRadius() + unit();
	}

	// the scaling handle under the pointer, or null
	private double[] handleAt(Point p) {
		// not while typing into the text itself - it is not drawn then
		if (selected == null || selected == editing) {
			return null;
		}
		Rectangle2D r = frame(layoutOf(selected));
		for (double[] h : handles(r)) {
			// Reach of 9 units, twice the drawn dot radius, so the handle is easy to grab.
			if (p.distance(h[0], h[1]) <= 9.0 * unit()) {
				return h;
			}
		}
		return null;
	}

	// A cursor matching what is under the pointer, and the hover highlight.
	@Override
	public void mouseMoved(MouseEvent e) {
		if (!ready || filterManager == null) {
			return;
		}
		Point p = e.getPoint();
		int type = Cursor.DEFAULT_CURSOR;
		TextBox over = textAt(p);
		double[] h = handleAt(p);
		// Checked first, so the text cursor shows over the edited text even if a badge or handle
		// lies there.
		if (editing != null && frame(layoutOf(editing)).contains(p)) {
			// over the text being typed into
			type = Cursor.TEXT_CURSOR;
		}
		else if (onBadge(p)) {
			type = Cursor.HAND_CURSOR;
		}
		else if (h != null) {
			type = h[2] > 0 ? (h[3] > 0 ? Cursor.SE_RESIZE_CURSOR : Cursor.NE_RESIZE_CURSOR) : Cursor.SW_RESIZE_CURSOR;
		}
		else if (over != null) {
			// the selected text can be moved, another one is selected first
			type = over == selected && editing == null ? Cursor.MOVE_CURSOR : Cursor.HAND_CURSOR;
		}
		filterManager.setCursor(Cursor.getPredefinedCursor(type));
		if (over != hovered) {
			hovered = over;
			renderPreview();
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (filterManager != null) {
			filterManager.setCursor(Cursor.getDefaultCursor());
		}
		if (hovered != null) {
			hovered = null;
			renderPreview();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!ready) {
			return;
		}
		// Button 3 is checked too, since the popup trigger may come with the release rather than
		// the press.
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
			popup(e);
			return;
		}
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		// so that the keyboard comes here
		Component source = e.getComponent();
		if (source != null && !source.isFocusOwner()) {
			source.requestFocusInWindow();
		}
		Point p = e.getPoint();
		pressed = p;
		undoPushed = false;
		if (editing != null) {
			// a click on the text being edited places the caret, a double
			// click selects the word, a triple the paragraph - a click
			// outside it ends the edit
			if (frame(layoutOf(editing)).contains(p)) {
				int pos = offsetAt(p);
				if (e.getClickCount() >= 3) {
					editor.selectParagraphAt(pos);
				}
				else if (e.getClickCount() == 2) {
					editor.selectWordAt(pos);
				}
				else {
					editor.setCaret(pos, e.isShiftDown());
				}
				drag = Drag.SELECT_TEXT;
				return;
			}
			// The click falls outside the text being edited, so the edit ends and the press is
			// handled as usual.
			endEdit(false);
		}
		if (onBadge(p)) {
			deleteSelected();
			return;
		}
		double[] h = handleAt(p);
		if (h != null) {
			TextBox.Layout l = layoutOf(selected);
			drag = Drag.SCALE;
			handleX = (int) h[2];
			handleY = (int) h[3];
			// the opposing corner stays put
			anchorX = handleX > 0 ? l.left : l.left + l.width;
			anchorY = handleY > 0 ? l.top : l.top + l.height;
			// At least 1, so scale never divides by zero when the press lands on the anchor line.
			startWidth = Math.max(1, Math.abs(p.x - anchorX));
			startHeight = Math.max(1, Math.abs(p.y - anchorY));
			startPx = l.font.getSize();
			renderPreview();
			return;
		}
		TextBox hit = textAt(p);
		if (hit != null) {
			boolean wasSelected = hit == selected;
			select(hit);
			// a double-click edits right away, with the word selected; a
			// click on an already selected text edits it on release
			if (e.getClickCount() >= 2) {
				// Opens with the pushed undo step, so a double-click edit can be undone as one
				// step.
				beginEdit(hit, 0, true);
				editor.selectWordAt(offsetAt(p));
				drag = Drag.SELECT_TEXT;
				return;
			}
			drag = Drag.PENDING;
			editOnRelease = wasSelected;
			startLeft = hit.left();
			startTop = hit.top();
		}
		else {
			drag = Drag.NONE;
			if (e.getClickCount() >= 2) {
				// a double-click on empty space adds a text there
				addText(p);
				return;
			}
			select(null);
		}
		renderPreview();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (drag == Drag.NONE || pressed == null) {
			return;
		}
		Point p = e.getPoint();
		switch (drag) {
			case SELECT_TEXT:
				editor.setCaret(offsetAt(p), true);
				return;
			case PENDING:
				// Movement under three units still counts as a click, so a small jitter does not
				// turn an edit-on-release into a move.
				if (p.distance(pressed) < 3.0 * unit()) {
					return;
				}
				// Once past the threshold the drag stays a move until release.
				drag = Drag.MOVE;
				// fall through
			case MOVE:
				move(p);
				break;
			case SCALE:
				scale(p);
				break;
			default:
				return;
		}
		renderPreview();
	}

	private void move(Point p) {
		TextBox t = selected;
		if (t == null) {
			return;
		}
		if (!undoPushed) {
			pushUndo();
			undoPushed = true;
		}
		TextBox.Layout l = layoutOf(t);
		// kept inside the image
		double w = width - 1, h = height - 1;
		// Pixel movement is turned into a fraction of width − 1, the same scale moveTo is given
		// elsewhere.
		double left = startLeft + (p.x - pressed.x) / w;
		double top = startTop + (p.y - pressed.y) / h;
		// The upper bound never drops below 0, so a text wider than the image sticks to the left
		// edge.
		left = Math.max(0, Math.min(Math.max(0, (w - l.width) / w), left));
		top = Math.max(0, Math.min(Math.max(0, (h - l.height) / h), top));
		t.moveTo(left, top);
		layouts.remove(t);
	}

	private void scale(Point p) {
		TextBox t = selected;
		if (t == null) {
			return;
		}
		if (!undoPushed) {
			pushUndo();
			undoPushed = true;
		}
		// The handle direction turns an outward drag into a factor above 1. Example: startWidth
		// 100, pointer now 150 px right of the anchor with handleX 1 gives kx 1.5, so 20 px text
		// becomes 30 px.
		double kx = (p.x - anchorX) * handleX / startWidth;
		double ky = (p.y - anchorY) * handleY / startHeight;
		// The larger of the two factors wins, so dragging mostly in one direction still scales.
		double k = Math.max(kx, ky);
		// between 4 px and twice the image height
		int maxPx = Math.max(8, height * 2);
		int px = (int) Math.max(4, Math.min(maxPx, Math.round(startPx * k)));
		Graphics2D g = measure();
		List<String> lines = TextBox.drawnLines(t.getText());
		int widest = t.widest48(g, lines);
		t.fitWidth(px, widest, width);
		TextBox.Layout l = t.layout(g, width, height);
		// The text is placed so its anchor corner stays where it was when the drag began.
		double left = (handleX > 0 ? anchorX : anchorX - l.width);
		double top = (handleY > 0 ? anchorY : anchorY - l.height);
		t.moveTo(Math.max(0, left) / (width - 1), Math.max(0, top) / (height - 1));
		t.fitWidth(px, widest, width);
		l = t.layout(g, width, height);
		t.updateHeight(l, height);
		// the scaled size becomes the text size
		t.setTextSize(px);
		g.dispose();
		layouts.remove(t);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
			return;
		}
		Drag was = drag;
		drag = Drag.NONE;
		// Only a press that never became a move or scale opens the text for editing.
		if (was == Drag.PENDING && editOnRelease && selected != null) {
			beginEdit(selected, 0, true);
			// beginEdit puts the caret at 0; it is then moved to the released point.
			editor.setCaret(offsetAt(e.getPoint()), false);
		}
		else if (was == Drag.SCALE || was == Drag.MOVE) {
			// the controls show the new size
			if (textControl != null) {
				textControl.sync();
			}
			renderPreview();
		}
	}

	// ---- keyboard ----

	boolean handleKey(KeyEvent e) {
		if (!ready) {
			return false;
		}
		int code = e.getKeyCode();
		boolean shortcut = (e.getModifiersEx() & InlineTextEditor.shortcutMask()) != 0;
		// undo and redo on key press only, so one keystroke is one step
		if (e.getID() == KeyEvent.KEY_PRESSED && shortcut
				&& (code == KeyEvent.VK_Z || code == KeyEvent.VK_Y && !InlineTextEditor.isMac())) {
			if (code == KeyEvent.VK_Z && !e.isShiftDown()) {
				undo();
			}
			else {
				redo();
			}
			e.consume();
			return true;
		}
		if (editing != null) {
			// While editing, every other key, Delete and arrows included, belongs to the editor.
			return editor.handleKey(e);
		}
		// keyTyped and keyReleased reach here too, but only the press acts, so one keystroke moves
		// or deletes once.
		if (e.getID() == KeyEvent.KEY_PRESSED && keyOnSelection(e, code, e.isShiftDown())) {
			e.consume();
			return true;
		}
		return false;
	}

	// Selected, but not open for typing: arrow keys move it a pixel, and
	// shift does ten at a time
	private boolean keyOnSelection(KeyEvent e, int code, boolean shift) {
		TextBox t = selected;
		// Escape cancels a move or scale in progress
		if (code == KeyEvent.VK_ESCAPE && (drag == Drag.MOVE || drag == Drag.SCALE)) {
			drag = Drag.NONE;
			// undoPushed is only set once the first move or scale happened, so the step restored
			// is the state from before this drag.
			if (undoPushed && !undo.isEmpty()) {
				restore(undo.remove(undo.size() - 1));
			}
			return true;
		}
		if (t == null) {
			return false;
		}
		boolean shortcut = (e.getModifiersEx() & InlineTextEditor.shortcutMask()) != 0;
		// the accelerators of the context menu
		if (shortcut && code == KeyEvent.VK_D) {
			duplicateSelected();
			return true;
		}
		if (shortcut && shift && code == KeyEvent.VK_F) {
			toFront();
			return true;
		}
		if (shortcut && shift && code == KeyEvent.VK_B) {
			toBack();
			return true;
		}
		switch (code) {
			case KeyEvent.VK_DELETE:
			case KeyEvent.VK_BACK_SPACE:
				deleteText(t);
				return true;
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
				// a run of arrow keys is one undo step
				long now = System.currentTimeMillis();
				if (now - lastStyleUndo > 800) {
					pushUndo();
				}
				lastStyleUndo = now;
				// Shift moves ten pixels at a time.
				int step = shift ? 10 : 1;
				int dx = code == KeyEvent.VK_LEFT ? -step : (code == KeyEvent.VK_RIGHT ? step : 0);
				int dy = code == KeyEvent.VK_UP ? -step : (code == KeyEvent.VK_DOWN ? step : 0);
				// kept inside the image
				TextBox.Layout l = layoutOf(t);
				double w = width - 1, h = height - 1;
				double left = Math.max(0, Math.min(Math.max(0, (w - l.width) / w), t.left() + dx / w));
				double top = Math.max(0, Math.min(Math.max(0, (h - l.height) / h), t.top() + dy / h));
				t.moveTo(left, top);
				layouts.remove(t);
				renderPreview();
				return true;
		}
		return false;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		handleKey(e);
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		handleKey(e);
	}

	@Override	
	public void keyReleased(KeyEvent e) {
		handleKey(e);
	}

	// ---- adding and removing objects ----

	@Override
	public void addObject() {
		addText(null);
	}

	// removes the selected text
	@Override
	public boolean removeObject() {
		// Reports whether a text was selected, and thus removed.
		boolean had = selected != null;
		deleteSelected();
		return had;
	}

	// Finishes any edit in progress when the controls close.
	void closed() {
		if (editing != null) {
			endEdit(false);
		}
		// Also stops the caret timer when no edit was open.
		stopEditing();
		hovered = null;
	}

	@Override
	public void dispose() {
		stopEditing();
		// Dropped, so a later render recreates them at the right size.
		buffers = null;
		ready = false;
		if (textControl != null) {
			textControl.dispose();
		}
		super.dispose();
	}
}
