package net.milenix.filters;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * A circle that MultipleResizableCirclePanel edits. X1 and Y1 hold its centre as fractions of the
 * image width and height; radius and radius2 (the inner circle) are fractions of the image width,
 * so the circle stays round on images that are not square.
 */
public class ResizableCircle extends ResizableObject {

	private static final long serialVersionUID = -4012316532907271153L;

	/** Distance in pixels from the rim within which a press resizes the circle. */
	protected static final int RIM = 5;

	protected double radius = .2;
	protected double radius2 = .1;
	protected boolean showRadius2 = true;

	/** The state while the rim is dragged, or the radius of a new circle drawn. */
	protected static final int STATE_RESIZE = 8;

	// where the pointer was pressed relative to the centre, in pixels
	private transient double dragDX, dragDY;

	public ResizableCircle() {
		super();
	}

	public ResizableCircle(int width, int height) {
		super(width, height);
	}

	/**
	 * Sets the centre (x, y) and the radii, all as fractions.
	 */
	@Override
	public void update(double x, double y, double radius, double radius2) {
		X1 = x;
		Y1 = y;
		this.radius = radius;
		this.radius2 = radius2;
		checkDimensions(true);
	}

	/**
	 * Keeps the centre inside the image. OutX2 and OutY2 are the centre too, so moving by the
	 * arrow keys keeps the centre inside.
	 */
	@Override
	protected void checkDimensions(boolean originalValues) {
		OutX1 = OutX2 = Math.max(0, Math.min(1, X1));
		OutY1 = OutY2 = Math.max(0, Math.min(1, Y1));
		if (originalValues) {
			X1 = OutX1;
			Y1 = OutY1;
		}
	}

	/** The diameter, as a fraction of the image width. */
	@Override
	public double getObjectWidth() {
		return 2 * getRadiusOut();
	}

	/** The diameter, as a fraction of the image height. */
	@Override
	public double getObjectHeight() {
		return height > 1 ? 2 * getRadiusOut() * (width - 1) / (height - 1) : 2 * getRadiusOut();
	}

	/** The radius, positive. */
	public double getRadiusOut() {
		return Math.abs(radius);
	}

	/** The inner radius, positive and within the outer one. */
	private double getRadius2Out() {
		return Math.min(Math.abs(radius2), getRadiusOut());
	}

	@Override
	public void paint(Graphics g) {
		if (initial) {
			return;
		}
		int cx = (int) (OutX1 * (width - 1));
		int cy = (int) (OutY1 * (height - 1));
		int r = (int) (getRadiusOut() * (width - 1));
		// A dark ring under a light one shows on both bright and dark parts of the photo.
		g.setColor(new Color(0, 0, 0, 127));
		g.drawOval(cx - r - 1, cy - r - 1, 2 * r + 2, 2 * r + 2);
		g.setColor(color);
		g.drawOval(cx - r, cy - r, 2 * r, 2 * r);
		if (showRadius2) {
			int r2 = (int) (getRadius2Out() * (width - 1));
			g.drawOval(cx - r2, cy - r2, 2 * r2, 2 * r2);
		}
	}

	/** The distance in pixels from the centre to the event. */
	private double distance(MouseEvent event) {
		return Math.hypot(event.getX() - OutX1 * (width - 1), event.getY() - OutY1 * (height - 1));
	}

	/** STATE_RESIZE on the rim, STATE_MOVE inside, else STATE_NONE. */
	private int stateAt(MouseEvent event) {
		double d = distance(event);
		double r = getRadiusOut() * (width - 1);
		if (Math.abs(d - r) <= RIM) {
			return STATE_RESIZE;
		}
		return d < r ? STATE_MOVE : STATE_NONE;
	}

	@Override
	public void mousePressed(MouseEvent event) {
		if (initial) {
			// A press while initial sets the centre; dragging then sets the radius.
			update(event.getX() / (double) (width - 1), event.getY() / (double) (height - 1), 0, 0);
			state = STATE_RESIZE;
		} else {
			state = stateAt(event);
			dragDX = event.getX() - OutX1 * (width - 1);
			dragDY = event.getY() - OutY1 * (height - 1);
		}
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		if (state == STATE_RESIZE) {
			double r = distance(event) / (width - 1);
			// The inner circle keeps its share of the radius; a new circle gets half.
			double share = radius > 0 ? radius2 / radius : .5;
			update(X1, Y1, r, r * share);
			// Only a circle with a size counts as drawn.
			initial = initial && r == 0;
		} else if (state == STATE_MOVE) {
			update((event.getX() - dragDX) / (width - 1), (event.getY() - dragDY) / (height - 1), radius, radius2);
		} else {
			return;
		}
		if (parentPanel != null) {
			parentPanel.updateController(OutX1, OutY1, getRadiusOut(), getRadius2Out());
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		checkDimensions(true);
		state = initial ? STATE_NONE : stateAt(event);
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		state = initial ? STATE_NONE : stateAt(event);
		if (parentPanel != null) {
			parentPanel.setCursor(Cursor.getPredefinedCursor(initial ? Cursor.CROSSHAIR_CURSOR
					: state == STATE_MOVE ? Cursor.MOVE_CURSOR : state == STATE_RESIZE ? Cursor.E_RESIZE_CURSOR
					: Cursor.DEFAULT_CURSOR));
		}
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public double getRadius2() {
		return radius2;
	}

	public void setRadius2(double radius2) {
		this.radius2 = radius2;
	}

	public boolean isShowRadius2() {
		return showRadius2;
	}

	public void setShowRadius2(boolean showRadius2) {
		this.showRadius2 = showRadius2;
	}
}
