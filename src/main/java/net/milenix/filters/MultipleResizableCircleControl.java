/*
 * Shows and edits the selected circle of a MultipleResizableCirclePanel through four number
 * fields. The constructor stores the panel, then builds the circle fields ahead of the inherited
 * multiple-object and resizable controls. The fields are refilled whenever adjustResizableObject
 * is called, and Enter in any field sends all four values to the panel together.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.milenix.Msg;

/**
 * Controls of MultipleResizableCirclePanel: fields for the selected circle's centre and radii on
 * top of the add and remove controls of several objects.
 */
public class MultipleResizableCircleControl extends MultipleResizableObjectControl {

	private static final long serialVersionUID = 2961848040446524839L;

	protected MultipleResizableCirclePanel multipleResizableCirclePanel;
	protected JTextField circleX;
	protected JTextField circleY;
	protected JTextField circleRadius;
	protected JTextField circleRadius2;

	/**
	 * Builds no circle fields, so they stay null; fillCircleFields checks for that before writing
	 * to them.
	 */
	public MultipleResizableCircleControl() {
		super();
	}

	public MultipleResizableCircleControl(MultipleResizableCirclePanel multipleResizableCirclePanel) {
		super();
		// Must run first, because addCircleControls reads the panel to fill the new fields.
		init(multipleResizableCirclePanel);
		addCircleControls();
		addMultipleControls();
		addResizableControls();
	}

	protected void init(MultipleResizableCirclePanel multipleResizableCirclePanel) {
		this.multipleResizableCirclePanel = multipleResizableCirclePanel;
		super.init(multipleResizableCirclePanel);
	}

	protected void addCircleControls() {
		circleX = new JTextField(4);
		circleY = new JTextField(4);
		circleRadius = new JTextField(4);
		circleRadius2 = new JTextField(4);
		add(new JLabel(Msg.getString(this, "filters.circle.x")));
		add("tab", circleX);
		add("br", new JLabel(Msg.getString(this, "filters.circle.y")));
		add("tab", circleY);
		add("br", new JLabel(Msg.getString(this, "filters.circle.radius")));
		add("tab", circleRadius);
		add("br", new JLabel(Msg.getString(this, "filters.circle.radius2")));
		add("tab", circleRadius2);
		circleX.addActionListener(this);
		circleY.addActionListener(this);
		circleRadius.addActionListener(this);
		circleRadius2.addActionListener(this);
		// Shows the current circle's centre and radii; with no circle, the fields stay empty.
		fillCircleFields(multipleResizableCirclePanel.getResizableCircle());
	}

	private void fillCircleFields(ResizableCircle circle) {
		// Does nothing without the fields or a circle, so a call before addCircleControls or with
		// nothing selected is harmless.
		if (circleX != null && circle != null) {
			circleX.setText(Double.toString(circle.getOutX1()));
			circleY.setText(Double.toString(circle.getOutY1()));
			circleRadius.setText(Double.toString(circle.getRadiusOut()));
			circleRadius2.setText(Double.toString(circle.getRadius2()));
		}
	}

	@Override
	public void adjustResizableObject(ResizableObject resizableObject) {
		super.adjustResizableObject(resizableObject);
		// Expects a ResizableCircle; its values replace whatever text the fields held.
		fillCircleFields((ResizableCircle) resizableObject);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The inherited controls see each event first; only the four circle fields lead on to
		// updateCircle.
		super.actionPerformed(e);
		Object source = e.getSource();
		if (source == circleX || source == circleY || source == circleRadius || source == circleRadius2) {
			// All four fields go to the circle together; text that is no number brings back the
			// circle's current values.
			try {
				multipleResizableCirclePanel.updateCircle(Double.parseDouble(circleX.getText()),
						Double.parseDouble(circleY.getText()), Double.parseDouble(circleRadius.getText()),
						Double.parseDouble(circleRadius2.getText()));
			} catch (NumberFormatException exception) {
				fillCircleFields(multipleResizableCirclePanel.getResizableCircle());
			}
		}
	}
}
