package se.dradedex.component;

import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;

/**
 * A list of the font families installed on this machine.
 */
public class JFontComboBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	public JFontComboBox() {
		super(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	}
}
