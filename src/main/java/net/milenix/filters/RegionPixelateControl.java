/*
 * Settings panel for the region pixelate filter. It has a pixel-size slider from 10 to 100 and a
 * clear button that calls the plugin's reset. A slider change sets the size and re-renders, but
 * only when the value actually differs from the plugin's. sync copies the plugin's current size
 * back into the slider and its text field.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.milenix.filters.components.ExtendedSlider;
import net.milenix.filters.components.SmallFonts;

import se.dradedex.explorer.JPropertyPanel;
import se.dradedex.milenix.Msg;

public class RegionPixelateControl extends FilterControl {

	private static final long serialVersionUID = -7969686269619548580L;
	
	protected RegionPixelateFilterPlugin pixelateFilterPlugin;
	protected ExtendedSlider pixelSizeSlider;
	protected JLabel pixelSizeLabel;
	private JButton clearButton;
	
	public RegionPixelateControl() {
		super();
	}
	
	/**
	 * init must come first because the slider's starting value is read from the plugin.
	 */
	public RegionPixelateControl(RegionPixelateFilterPlugin pixelateFilterPlugin) {
		super();
		init(pixelateFilterPlugin);
		addPixelateControls();
	}
	
	protected void addPixelateControls() {
		pixelSizeLabel = new JPropertyPanel.JSmallLabel(Msg.getString(this, "filters.pixelate.pixelSize"));
		// Range 10 to 100, with major ticks every 30 and minor ticks every 10.
		pixelSizeSlider = new ExtendedSlider(SwingConstants.HORIZONTAL, 10, 100, pixelateFilterPlugin.getPixelSize());
		pixelSizeSlider.getSlider().setMajorTickSpacing(30);
		pixelSizeSlider.getSlider().setMinorTickSpacing(10);
		pixelSizeSlider.getSlider().setPaintLabels(false);
		pixelSizeSlider.setSliderWidth(118);
		pixelSizeSlider.removeResetButton();
		SmallFonts.apply(pixelSizeSlider);
		pixelSizeSlider.addActionListener(this);
		add(pixelSizeLabel);
		add("br",pixelSizeSlider);
		clearButton = new JButton(Msg.get("variantPreset.clear"));
		// Only reset is called here; this control starts no re-render.
		clearButton.addActionListener(ae -> pixelateFilterPlugin.reset());
		add("br", clearButton);
	}

	/**
	 * The text field is filled from the slider's value rather than from the plugin, so the two
	 * parts of the slider show the same number.
	 */
	void sync() {
		pixelSizeSlider.getSlider().setValue(pixelateFilterPlugin.getPixelSize());
		pixelSizeSlider.getTextField().setText(Integer.toString(pixelSizeSlider.getSlider().getValue()));
	}

	protected void init(RegionPixelateFilterPlugin pixelateFilterPlugin) {
		this.pixelateFilterPlugin=pixelateFilterPlugin;
		super.init(pixelateFilterPlugin);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource()==pixelSizeSlider) {
			// Skips the render when the slider reports the size the plugin already has.
			if (pixelSizeSlider.getValue()!=pixelateFilterPlugin.getPixelSize()) {
				pixelateFilterPlugin.setPixelSize(pixelSizeSlider.getValue());
				pixelateFilterPlugin.renderImage();
			}
		} 
	}
	
}
