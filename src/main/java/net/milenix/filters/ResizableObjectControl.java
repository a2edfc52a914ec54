/*
 * Shows and edits the selected object's position and size as whole pixels. Fractions from the
 * object are multiplied by objectWidth-1 and objectHeight-1 for display. Enter in a field divides
 * the four parsed numbers back into corner fractions, passes them to the panel's updateObject,
 * then rereads the object's Out values so the fields show what was kept. Until setObjectWidth and
 * setObjectHeight are called, the scale is the default of 100.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;

import se.dradedex.explorer.JPropertyPanel;
import se.dradedex.milenix.Msg;

/**
 * Numeric fields for the position and size of the selected object, in preview pixels. Enter in a
 * field moves or resizes the object through the panel's updateObject; the panel's updateController
 * keeps the fields showing the object.
 */
public class ResizableObjectControl extends FilterControl {

	private static final long serialVersionUID = 3160298459318742087L;

	protected ResizableObjectPanel resizableObjectPanel;
	protected int objectWidth = 100;
	protected int objectHeight = 100;
	protected JTextField xField;
	protected JTextField yField;
	protected JTextField widthField;
	protected JTextField heightField;

	public ResizableObjectControl() {
		super();
	}

	public ResizableObjectControl(ResizableObjectPanel resizableObjectPanel) {
		super();
		init(resizableObjectPanel);
		addResizableControls();
	}

	protected void init(ResizableObjectPanel resizableObjectPanel) {
		this.resizableObjectPanel = resizableObjectPanel;
		super.init(resizableObjectPanel);
	}

	protected void addResizableControls() {
		xField = field();
		yField = field();
		widthField = field();
		heightField = field();
		add("br", new JPropertyPanel.JSmallLabel(Msg.getString(this, "filters.resizable.x")));
		add("tab", xField);
		add(new JPropertyPanel.JSmallLabel(Msg.getString(this, "filters.resizable.y")));
		add(yField);
		add("br", new JPropertyPanel.JSmallLabel(Msg.getString(this, "filters.resizable.width")));
		add("tab", widthField);
		add(new JPropertyPanel.JSmallLabel(Msg.getString(this, "filters.resizable.height")));
		add(heightField);
		// With no object on the panel, the fields stay empty until update is called.
		ResizableObject object = resizableObjectPanel.getResizableObject();
		if (object != null) {
			update(object.getX1(), object.getY1(), object.getX2(), object.getY2());
		}
	}

	private JTextField field() {
		JTextField field = new JTextField(4);
		field.addActionListener(this);
		return field;
	}

	/**
	 * Shows the object with the given corners, in fractions of the image.
	 */
	public void update(double x1, double y1, double x2, double y2) {
		// Before addResizableControls has run there are no fields, so nothing is shown.
		if (xField == null) {
			return;
		}
		// min and abs accept the corners in either order: with objectWidth 101, corners 0.75 and
		// 0.25 show x 25 and width 50.
		xField.setText(Long.toString(Math.round(Math.min(x1, x2) * (objectWidth - 1))));
		yField.setText(Long.toString(Math.round(Math.min(y1, y2) * (objectHeight - 1))));
		widthField.setText(Long.toString(Math.round(Math.abs(x2 - x1) * (objectWidth - 1))));
		heightField.setText(Long.toString(Math.round(Math.abs(y2 - y1) * (objectHeight - 1))));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (xField == null || (e.getSource() != xField && e.getSource() != yField
				&& e.getSource() != widthField && e.getSource() != heightField)) {
			return;
		}
		ResizableObject object = resizableObjectPanel.getResizableObject();
		try {
			// The max of 1 keeps a one-pixel size from dividing by zero.
			double w = Math.max(1, objectWidth - 1), h = Math.max(1, objectHeight - 1);
			double x = Double.parseDouble(xField.getText()), y = Double.parseDouble(yField.getText());
			// The far corner is position plus size, so x 25 and width 50 with objectWidth 101 give
			// corners 0.25 and 0.75.
			resizableObjectPanel.updateObject(x / w, y / h, (x + Double.parseDouble(widthField.getText())) / w,
					(y + Double.parseDouble(heightField.getText())) / h);
		} catch (NumberFormatException exception) {
			// text that does not parse is replaced by the object's values
		}
		// The object's clamped Out values are shown, so a box cut at the image edge shows its kept
		// size rather than the typed one.
		if (object != null) {
			update(object.getOutX1(), object.getOutY1(), object.getOutX2(), object.getOutY2());
		}
	}

	public void setObjectWidth(int objectWidth) {
		this.objectWidth = objectWidth;
	}

	public void setObjectHeight(int objectHeight) {
		this.objectHeight = objectHeight;
	}
}
