package se.dradedex.component;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A small button for a panel's actions; it does not take the keyboard focus.
 */
public class JPlainButton extends JButton {

	private static final long serialVersionUID = 1L;

	public JPlainButton(Icon icon) {
		this(null, icon);
	}

	public JPlainButton(String text, Icon icon) {
		super(text, icon);
		setFocusable(false);
	}
}
