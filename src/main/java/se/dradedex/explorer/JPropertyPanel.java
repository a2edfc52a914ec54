/*
 * Groups a label kept two points below the look and feel's label font.
 */
package se.dradedex.explorer;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class JPropertyPanel {

	private JPropertyPanel() {
	}

	/**
	 * A label in a smaller font, for property names.
	 */
	public static class JSmallLabel extends JLabel {

		private static final long serialVersionUID = 1L;

		public JSmallLabel(String text) {
			super(text);
		}

		@Override
		public void updateUI() {
			super.updateUI();
			// Read after super.updateUI so each look and feel change derives the size anew.
			Font font = UIManager.getFont("Label.font");
			if (font != null)
				setFont(font.deriveFont(font.getSize2D() - 2));
		}
	}
}
