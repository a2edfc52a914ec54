/*
 * Shades a resizable rectangle with a translucent fill, then lets ResizableObject draw the outline
 * and handles over it; all geometry and input handling is inherited.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A resizable rectangle that is shaded with its colour inside the outline.
 */
public class ResizableBox extends ResizableObject {

	private static final long serialVersionUID = -5218745372901526174L;

	public ResizableBox() {
		super();
	}

	public ResizableBox(int width, int height) {
		super(width, height);
	}

	@Override
	public void paint(Graphics g) {
		if (!initial && color != null) {
			// Alpha is capped at 60, so the default opaque white only tints the image under the
			// box.
			g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.min(color.getAlpha(), 60)));
			g.fillRect((int) (OutX1 * (width - 1)), (int) (OutY1 * (height - 1)),
					(int) (getObjectWidth() * (width - 1)), (int) (getObjectHeight() * (height - 1)));
		}
		super.paint(g);
	}
}
