package se.dradedex.component;

/**
 * A colour selector whose colour keeps its opacity.
 */
public class JAlphaColorSelector extends JColorSelector {

	private static final long serialVersionUID = 1L;

	public JAlphaColorSelector(String title) {
		super(title, true);
	}
}
