package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button showing a colour; a click opens a colour chooser. A new colour fires the "color"
 * property change.
 */
public class JColorSelector extends JButton {

	private static final long serialVersionUID = 1L;

	private final boolean alpha;
	private Color color = Color.black;

	public JColorSelector(String title) {
		this(title, false);
	}

	protected JColorSelector(String title, boolean alpha) {
		this.alpha = alpha;
		setToolTipText(title);
		setIcon(new Swatch());
		addActionListener(e -> {
			Color chosen = JColorChooser.showDialog(this, title, color, alpha);
			if (chosen != null)
				setColor(chosen);
		});
	}

	public Color getColor() {
		return color;
	}

	/** Sets the colour; without alpha the colour is made opaque. */
	public void setColor(Color color) {
		Color old = this.color;
		this.color = color == null || alpha ? color : new Color(color.getRGB());
		repaint();
		firePropertyChange("color", old, this.color);
	}

	/** The colour as a small filled square, over a checkerboard where it is see-through. */
	private final class Swatch implements Icon {

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.white);
			g.fillRect(x, y, 24, 12);
			g.setColor(Color.lightGray);
			for (int i = 0; i < 24; i += 6)
				g.fillRect(x + i, y + (i % 12 == 0 ? 0 : 6), 6, 6);
			if (color != null) {
				g.setColor(color);
				g.fillRect(x, y, 24, 12);
			}
			g.setColor(Color.gray);
			g.drawRect(x, y, 23, 11);
		}

		@Override
		public int getIconWidth() {
			return 24;
		}

		@Override
		public int getIconHeight() {
			return 12;
		}
	}
}
