package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A titled section whose content folds away with a click on the title. The header can carry extra
 * components on its right side, such as the actions a control panel hands over in its
 * "JCollapsiblePanel.headerComponent" client property.
 */
public class JCollapsiblePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JToggleButton title;
	private final JPanel header = new JPanel(new BorderLayout());
	private final JPanel content = new JPanel(new RiverLayout());
	private JComponent headerComponent;

	public JCollapsiblePanel(String text) {
		super(new BorderLayout());
		title = new JToggleButton(text, true);
		title.setBorderPainted(false);
		title.setContentAreaFilled(false);
		title.setFocusable(false);
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		title.addActionListener(e -> setExpanded(title.isSelected()));
		header.setOpaque(false);
		header.add(title, BorderLayout.WEST);
		add(header, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		setExpanded(true);
	}

	public JPanel getContentPanel() {
		return content;
	}

	public boolean isExpanded() {
		return content.isVisible();
	}

	public void setExpanded(boolean expanded) {
		title.setSelected(expanded);
		title.setText((expanded ? "\u25be " : "\u25b8 ") + title.getText().replaceFirst("^[\u25be\u25b8] ", ""));
		content.setVisible(expanded);
		revalidate();
		repaint();
	}

	/**
	 * Puts the given component, or nothing for null, on the right of the header.
	 */
	public void setHeaderComponent(JComponent component) {
		if (headerComponent != null)
			header.remove(headerComponent);
		headerComponent = component;
		if (component != null)
			header.add(component, BorderLayout.EAST);
		header.revalidate();
	}
}
