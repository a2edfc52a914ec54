package se.dradedex.component;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A flat button: no border or background until the pointer is over it.
 */
public class JPlainButton extends JButton {

	private static final long serialVersionUID = 1L;

	public JPlainButton(Icon icon) {
		this(null, icon);
	}

	public JPlainButton(String text, Icon icon) {
		super(text, icon);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusable(false);
		setRolloverEnabled(true);
		getModel().addChangeListener(e -> {
			setContentAreaFilled(getModel().isRollover());
			setBorderPainted(getModel().isRollover());
		});
	}
}
