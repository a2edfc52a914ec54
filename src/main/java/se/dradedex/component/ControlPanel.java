package se.dradedex.component;

import javax.swing.JPanel;

/**
 * A panel of controls, laid out with a {@link RiverLayout} unless another layout is set.
 */
public class ControlPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ControlPanel() {
		super(new RiverLayout());
	}
}
