package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import se.dradedex.milenix.Msg;

/**
 * The controls of a MultipleResizableObjectPanel: buttons that add and remove objects, and the
 * numeric fields of the selected one.
 */
public class MultipleResizableObjectControl extends ResizableObjectControl {

	private static final long serialVersionUID = -3897010420863452117L;

	protected MultipleResizableObjectPanel multipleResizableObjectPanel;
	protected JButton addButton;
	protected JButton removeButton;

	public MultipleResizableObjectControl() {
		super();
	}

	public MultipleResizableObjectControl(MultipleResizableObjectPanel multipleResizableObjectPanel) {
		super();
		init(multipleResizableObjectPanel);
		addMultipleControls();
		addResizableControls();
	}

	protected void init(MultipleResizableObjectPanel multipleResizableObjectPanel) {
		this.multipleResizableObjectPanel = multipleResizableObjectPanel;
		super.init(multipleResizableObjectPanel);
	}

	protected void addMultipleControls() {
		addButton = new JButton(Msg.getString(this, "filters.resizable.add"));
		removeButton = new JButton(Msg.getString(this, "filters.resizable.remove"));
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		add(addButton);
		add(removeButton);
		checkButtons();
	}

	/**
	 * Shows the newly selected object.
	 */
	public void adjustResizableObject(ResizableObject resizableObject) {
		update(resizableObject.getX1(), resizableObject.getY1(), resizableObject.getX2(), resizableObject.getY2());
		checkButtons();
	}

	/**
	 * The panel never removes its last object, so removing is offered only with more than one.
	 */
	protected void checkButtons() {
		if (removeButton != null) {
			removeButton.setEnabled(multipleResizableObjectPanel.getObjectVector().size() > 1);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == addButton) {
			multipleResizableObjectPanel.addObject();
			checkButtons();
			multipleResizableObjectPanel.renderPreview();
		} else if (e.getSource() == removeButton) {
			multipleResizableObjectPanel.removeObject();
			checkButtons();
		}
	}
}
