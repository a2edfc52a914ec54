/*
 * Builds the settings panel for the red-eye filter. It reuses the circle control's components but
 * rebuilds the layout to show only the remove button and a collapsible advanced section. That
 * section holds three numeric fields for value1, value2 and maxGap. Text in a field is committed
 * by Enter or by leaving the field. It is parsed as a double and passed to the plugin's adjust
 * methods, and text that does not parse is replaced by the plugin's current value. Whenever the
 * selected object is pushed in, the three fields are refreshed from the plugin.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.RiverLayout2;
import se.dradedex.milenix.Msg;

public class RedEyeControl extends MultipleResizableCircleControl implements FocusListener {
	
	private static final long serialVersionUID = 5684493925517473234L;
	
	/**
	 * Typed reference to the plugin, so the value getters and adjust methods can be called
	 * directly.
	 */
	protected RedEyeFilterPlugin redEyeFilterPlugin;
	protected JTextField value1;
	protected JTextField value2;
	protected JTextField maxGap;
	protected JCollapsiblePanel advancedPanel;

	/**
	 * Builds no components; only the one-argument constructor calls init and the add methods.
	 */
	public RedEyeControl() {
		super();
	}
	
	public RedEyeControl(RedEyeFilterPlugin redEyeFilterPlugin) {
		super();
		// init runs first so that the plugin is set before the add methods read it.
		init(redEyeFilterPlugin);
		addCircleControls();
		addMultipleControls();
		addResizableControls();
		// Must come last: it removes everything the three calls above added and keeps only
		// removeButton, which must already exist.
		addAdvancedOptions();
	}

	protected void init(RedEyeFilterPlugin redEyeFilterPlugin) {
		this.redEyeFilterPlugin=redEyeFilterPlugin;
		super.init(redEyeFilterPlugin);
	}
	
	protected void addAdvancedOptions() {
		removeAll();
		add(removeButton);
		// Starts disabled; checkButtons decides later whether it is enabled.
		removeButton.setEnabled(false);
		value1=new JTextField(4);
		value2=new JTextField(4);
		maxGap=new JTextField(4);
		advancedPanel=new JCollapsiblePanel(Msg.getString(this, "filters.text.advanced"));
		JComponent advanced=advancedPanel.getContentPanel();
		advanced.setLayout(new RiverLayout2());
		advanced.setBorder(BorderFactory.createEmptyBorder(5,9,5,0));
		// Each field has both listeners, so a value is applied on Enter and again when focus
		// leaves the field.
		value1.addActionListener(this);
		value2.addActionListener(this);
		maxGap.addActionListener(this);
		value1.addFocusListener(this);
		value2.addFocusListener(this);
		maxGap.addFocusListener(this);
		advanced.add("hfill",HintText.label(Msg.getString(this, "filters.redEye.value1")));
		advanced.add("br",value1);
		advanced.add("p hfill",HintText.label(Msg.getString(this, "filters.redEye.value2")));
		advanced.add("br",value2);
		advanced.add("p hfill",HintText.label(Msg.getString(this, "filters.redEye.maxGap")));
		advanced.add("br",maxGap);
		add("p hfill",advancedPanel);
	
	}
	
	@Override
	protected void checkButtons() {
		// The button is disabled only when the list holds a single object that is still initial;
		// in every other case it is enabled.
		if (multipleResizableObjectPanel.getObjectVector().size()==1 && multipleResizableObjectPanel.getObjectVector().get(0).isInitial()) {
			removeButton.setEnabled(false);
		} else {
			removeButton.setEnabled(true);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The superclass handles its own buttons first; the checks below respond only to the three
		// text fields.
		super.actionPerformed(e);
		if (e.getSource()==value1) {
			try {
				// Text such as "1.5" is passed on. Text that does not parse puts the plugin's
				// current value back into the field.
				redEyeFilterPlugin.adjustValue1(Double.parseDouble(value1.getText()));
			} catch (NumberFormatException exception) {
				value1.setText(Double.toString(redEyeFilterPlugin.getValue1()));
			}
		} else	if (e.getSource()==value2) {
			try {
				redEyeFilterPlugin.adjustValue2(Double.parseDouble(value2.getText()));
			} catch (NumberFormatException exception) {
				value2.setText(Double.toString(redEyeFilterPlugin.getValue2()));
			}
		} else	if (e.getSource()==maxGap) {
			try {
				redEyeFilterPlugin.adjustMaxGap(Double.parseDouble(maxGap.getText()));
			} catch (NumberFormatException exception) {
				maxGap.setText(Double.toString(redEyeFilterPlugin.getMaxGap()));
			}
		}
	}
	
	@Override
	public void adjustResizableObject(ResizableObject resizableObject) {
		// The fields are refreshed after the superclass updates its own components, so they always
		// show the plugin's values.
		super.adjustResizableObject(resizableObject);
		value1.setText(Double.toString(redEyeFilterPlugin.getValue1()));
		value2.setText(Double.toString(redEyeFilterPlugin.getValue2()));
		maxGap.setText(Double.toString(redEyeFilterPlugin.getMaxGap()));
	}

	@Override
	public void focusGained(FocusEvent e) {
		
	}
	
	@Override
	public void focusLost(FocusEvent e) {
		// Same handling as actionPerformed, so a value typed without pressing Enter is still
		// applied when the field loses focus.
		if (e.getSource()==value1) {
			try {
				redEyeFilterPlugin.adjustValue1(Double.parseDouble(value1.getText()));
			} catch (NumberFormatException exception) {
				value1.setText(Double.toString(redEyeFilterPlugin.getValue1()));
			}
		} else	if (e.getSource()==value2) {
			try {
				redEyeFilterPlugin.adjustValue2(Double.parseDouble(value2.getText()));
			} catch (NumberFormatException exception) {
				value2.setText(Double.toString(redEyeFilterPlugin.getValue2()));
			}
		} else	if (e.getSource()==maxGap) {
			try {
				redEyeFilterPlugin.adjustMaxGap(Double.parseDouble(maxGap.getText()));
			} catch (NumberFormatException exception) {
				maxGap.setText(Double.toString(redEyeFilterPlugin.getMaxGap()));
			}
		}
	}
}
