/*
 * Check box whose font is reset to a smaller look-and-feel check box font whenever its UI is
 * refreshed.
 */
package net.milenix.filters.components;

import javax.swing.JCheckBox;

public class JSmallCheckBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	public JSmallCheckBox() {
		super();
	}
	
	public JSmallCheckBox(String text) {
		super(text);
	}
	
	public void updateUI() {
		// The parent call reinstalls look-and-feel defaults, so the small font must be set
		// afterwards.
		super.updateUI();
        setFont(SmallFonts.small("CheckBox.font"));
    }

}
