package net.milenix.filters;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;

/**
 * A movable, resizable rectangle on the image. Its coordinates are fractions of the image size:
 * X1, Y1, X2, Y2 are the corners as the user put them, OutX1 to OutY2 the same box ordered (Out1
 * never greater than Out2) and kept inside the image. Pixels are fractions times width-1 and
 * height-1. The parent panel forwards its mouse and key events here; a press on a handle resizes, a
 * press inside moves, and a press while the object is initial draws it by dragging. Changes are
 * reported through the panel's updateController.
 */
public class ResizableObject implements Serializable {

	private static final long serialVersionUID = 6411879823553409166L;

	/** Handle states; a handle number is its position: 1 2 3 on top, 4 and 5 at the sides, 6 7 8 below. */
	public static final int STATE_MOVE = 9;
	/** Nothing under the pointer and nothing going on. */
	public static final int STATE_NONE = 10;

	/** Half the size of a drawn handle, and the reach of the pointer around it, in pixels. */
	protected static final int HANDLE = 4;

	protected String name = "";
	protected double X1, Y1, X2, Y2;
	protected double OutX1, OutY1, OutX2, OutY2;
	protected int width, height;
	protected int state = STATE_NONE;
	protected boolean initial = true;
	protected boolean keepDimension = false;
	protected boolean repaintOnCursorChange = true;
	protected Color color = Color.WHITE;
	protected transient ResizableObjectPanel parentPanel;

	// where the current drag started, in fractions, and the box at that moment
	private transient double pressX, pressY;
	private transient double startX1, startY1, startX2, startY2;

	public ResizableObject() {
		this(100, 100);
	}

	public ResizableObject(int width, int height) {
		this.width = width;
		this.height = height;
		X1 = 0.25;
		Y1 = 0.25;
		X2 = 0.75;
		Y2 = 0.75;
		checkDimensions(true);
	}

	/**
	 * Sets the corners and orders them into the Out values.
	 */
	public void update(double x1, double y1, double x2, double y2) {
		X1 = x1;
		Y1 = y1;
		X2 = x2;
		Y2 = y2;
		checkDimensions(false);
	}

	/**
	 * Orders the corners into OutX1 to OutY2 and keeps them inside the image: a box kept at its
	 * dimension is shifted back in, any other is cut at the edges. With originalValues true the
	 * corners take the ordered values too.
	 */
	protected void checkDimensions(boolean originalValues) {
		OutX1 = Math.min(X1, X2);
		OutX2 = Math.max(X1, X2);
		OutY1 = Math.min(Y1, Y2);
		OutY2 = Math.max(Y1, Y2);
		if (keepDimension) {
			double w = Math.min(1, OutX2 - OutX1), h = Math.min(1, OutY2 - OutY1);
			OutX1 = Math.max(0, Math.min(1 - w, OutX1));
			OutY1 = Math.max(0, Math.min(1 - h, OutY1));
			OutX2 = OutX1 + w;
			OutY2 = OutY1 + h;
		} else {
			OutX1 = Math.max(0, Math.min(1, OutX1));
			OutX2 = Math.max(0, Math.min(1, OutX2));
			OutY1 = Math.max(0, Math.min(1, OutY1));
			OutY2 = Math.max(0, Math.min(1, OutY2));
		}
		if (originalValues) {
			X1 = OutX1;
			Y1 = OutY1;
			X2 = OutX2;
			Y2 = OutY2;
		}
	}

	private double px(double fraction) {
		return fraction * (width - 1);
	}

	private double py(double fraction) {
		return fraction * (height - 1);
	}

	/** A pixel position as a fraction of the width or height. */
	private double fx(int x) {
		return x / (double) Math.max(1, width - 1);
	}

	private double fy(int y) {
		return y / (double) Math.max(1, height - 1);
	}

	/** Puts a w x h box at x, y, moved as a whole back inside the image so it keeps its size. */
	private void moveTo(double x, double y, double w, double h) {
		X1 = Math.max(0, Math.min(1 - w, x));
		Y1 = Math.max(0, Math.min(1 - h, y));
		X2 = X1 + w;
		Y2 = Y1 + h;
	}

	/** The outline in the object's colour, then the handles. An initial object is not drawn yet. */
	public void paint(Graphics g) {
		if (initial) {
			return;
		}
		g.setColor(color);
		g.drawRect((int) px(OutX1), (int) py(OutY1), (int) (px(OutX2) - px(OutX1)), (int) (py(OutY2) - py(OutY1)));
		paintHandles(g);
	}

	protected void paintHandles(Graphics g) {
		for (int i = 1; i <= 8; i++) {
			double[] h = handle(i);
			int x = (int) h[0] - HANDLE, y = (int) h[1] - HANDLE;
			g.setColor(i == state ? Color.YELLOW : Color.WHITE);
			g.fillRect(x, y, 2 * HANDLE, 2 * HANDLE);
			g.setColor(Color.BLACK);
			g.drawRect(x, y, 2 * HANDLE, 2 * HANDLE);
		}
	}

	/** The pixel position of handle 1 to 8. */
	private double[] handle(int i) {
		int column = (i == 1 || i == 4 || i == 6) ? 0 : (i == 2 || i == 7) ? 1 : 2;
		int row = i <= 3 ? 0 : i <= 5 ? 1 : 2;
		return new double[] { px(OutX1 + (OutX2 - OutX1) * column / 2), py(OutY1 + (OutY2 - OutY1) * row / 2) };
	}

	/** The handle under the pixel, STATE_MOVE inside the box, or STATE_NONE. */
	protected int stateAt(int x, int y) {
		for (int i = 1; i <= 8; i++) {
			double[] h = handle(i);
			if (Math.abs(x - h[0]) <= HANDLE + 1 && Math.abs(y - h[1]) <= HANDLE + 1) {
				return i;
			}
		}
		if (x >= px(OutX1) && x <= px(OutX2) && y >= py(OutY1) && y <= py(OutY2)) {
			return STATE_MOVE;
		}
		return STATE_NONE;
	}

	private static final int[] CURSORS = { Cursor.DEFAULT_CURSOR, Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR,
			Cursor.NE_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR,
			Cursor.S_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.MOVE_CURSOR, Cursor.DEFAULT_CURSOR };

	public void mouseMoved(MouseEvent event) {
		int newState = initial ? STATE_NONE : stateAt(event.getX(), event.getY());
		if (newState != state) {
			state = newState;
			if (parentPanel != null) {
				parentPanel.setCursor(Cursor.getPredefinedCursor(initial ? Cursor.CROSSHAIR_CURSOR : CURSORS[state]));
				if (repaintOnCursorChange) {
					parentPanel.renderPreview();
				}
			}
		}
	}

	public void mousePressed(MouseEvent event) {
		pressX = fx(event.getX());
		pressY = fy(event.getY());
		if (initial) {
			// drawn from the press, with the lower right corner following the pointer
			X1 = X2 = pressX;
			Y1 = Y2 = pressY;
			checkDimensions(false);
			state = 8;
		} else {
			state = stateAt(event.getX(), event.getY());
		}
		startX1 = OutX1;
		startY1 = OutY1;
		startX2 = OutX2;
		startY2 = OutY2;
	}

	public void mouseDragged(MouseEvent event) {
		if (state < 1 || state > STATE_MOVE) {
			return;
		}
		double dx = fx(event.getX()) - pressX;
		double dy = fy(event.getY()) - pressY;
		if (state == STATE_MOVE) {
			moveTo(startX1 + dx, startY1 + dy, startX2 - startX1, startY2 - startY1);
		} else {
			X1 = startX1;
			Y1 = startY1;
			X2 = startX2;
			Y2 = startY2;
			if (state == 1 || state == 4 || state == 6) {
				X1 += dx;
			} else if (state == 3 || state == 5 || state == 8) {
				X2 += dx;
			}
			if (state <= 3) {
				Y1 += dy;
			} else if (state >= 6) {
				Y2 += dy;
			}
		}
		checkDimensions(false);
		if (parentPanel != null) {
			parentPanel.updateController(X1, Y1, X2, Y2);
		}
	}

	public void mouseReleased(MouseEvent event) {
		if (state >= 1 && state <= STATE_MOVE) {
			checkDimensions(true);
			initial = false;
			state = stateAt(event.getX(), event.getY());
			if (parentPanel != null) {
				parentPanel.updateController(X1, Y1, X2, Y2);
			}
		}
	}

	public void mouseClicked(MouseEvent event) {
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
		state = STATE_NONE;
	}

	/** The arrow keys move the object a pixel, ten with shift. */
	public void keyPressed(KeyEvent event) {
		if (initial) {
			return;
		}
		int step = event.isShiftDown() ? 10 : 1;
		int code = event.getKeyCode();
		double dx = code == KeyEvent.VK_LEFT ? -step : code == KeyEvent.VK_RIGHT ? step : 0;
		double dy = code == KeyEvent.VK_UP ? -step : code == KeyEvent.VK_DOWN ? step : 0;
		if (dx == 0 && dy == 0) {
			return;
		}
		dx /= Math.max(1, width - 1);
		dy /= Math.max(1, height - 1);
		moveTo(OutX1 + dx, OutY1 + dy, OutX2 - OutX1, OutY2 - OutY1);
		checkDimensions(true);
		if (parentPanel != null) {
			parentPanel.updateController(X1, Y1, X2, Y2);
		}
	}

	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}

	public double getObjectWidth() {
		return OutX2 - OutX1;
	}

	public double getObjectHeight() {
		return OutY2 - OutY1;
	}

	public double getOutX1() {
		return OutX1;
	}

	public double getOutY1() {
		return OutY1;
	}

	public double getOutX2() {
		return OutX2;
	}

	public double getOutY2() {
		return OutY2;
	}

	public double getX1() {
		return X1;
	}

	/** The corner setters keep the Out values in step, so a box read back from a saved edit is placed. */
	public void setX1(double x1) {
		X1 = x1;
		checkDimensions(false);
	}

	public double getY1() {
		return Y1;
	}

	public void setY1(double y1) {
		Y1 = y1;
		checkDimensions(false);
	}

	public double getX2() {
		return X2;
	}

	public void setX2(double x2) {
		X2 = x2;
		checkDimensions(false);
	}

	public double getY2() {
		return Y2;
	}

	public void setY2(double y2) {
		Y2 = y2;
		checkDimensions(false);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isInitial() {
		return initial;
	}

	public void setInitial(boolean initial) {
		this.initial = initial;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setParentPanel(ResizableObjectPanel parentPanel) {
		this.parentPanel = parentPanel;
	}
}
