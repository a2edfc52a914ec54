package net.milenix.filters.components;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import se.dradedex.component.RiverLayout;

/**
 * A slider with a field that shows its value and takes a typed one, and a button that sets it back
 * to where it started. Each change of the value fires an action with this slider as its source.
 */
public class ExtendedSlider extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JSlider slider;
	private final JTextField textField = new JTextField(3);
	private final JButton resetButton = new JButton("\u21ba");
	private final EventListenerList actionListeners = new EventListenerList();

	public ExtendedSlider(int orientation, int min, int max, int value) {
		super(new RiverLayout(2, 0));
		setOpaque(false);
		slider = new JSlider(orientation, min, max, value);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setOpaque(false);
		textField.setText(Integer.toString(value));
		textField.setHorizontalAlignment(JTextField.RIGHT);
		slider.addChangeListener(e -> {
			textField.setText(Integer.toString(slider.getValue()));
			fireActionPerformed();
		});
		textField.addActionListener(e -> takeTypedValue());
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				takeTypedValue();
			}
		});
		resetButton.setFocusable(false);
		resetButton.addActionListener(e -> slider.setValue(value));
		add(slider);
		add(textField);
		add(resetButton);
	}

	/** A typed number moves the slider, kept within its range; other text shows the value again. */
	private void takeTypedValue() {
		try {
			int typed = Integer.parseInt(textField.getText().trim());
			slider.setValue(Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), typed)));
		} catch (NumberFormatException e) {
			// not a number
		}
		textField.setText(Integer.toString(slider.getValue()));
	}

	public JSlider getSlider() {
		return slider;
	}

	public JTextField getTextField() {
		return textField;
	}

	public int getValue() {
		return slider.getValue();
	}

	public void setSliderWidth(int width) {
		slider.setPreferredSize(new Dimension(width, slider.getPreferredSize().height));
	}

	public void removeResetButton() {
		remove(resetButton);
	}

	public void addActionListener(ActionListener listener) {
		actionListeners.add(ActionListener.class, listener);
	}

	private void fireActionPerformed() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "value");
		for (ActionListener listener : actionListeners.getListeners(ActionListener.class))
			listener.actionPerformed(event);
	}
}
