/*
 * Static helpers that shrink Swing fonts by a fixed number of points, either from a font, a
 * look-and-feel key or a component's current font. Each apply overload sets the smaller font and
 * returns its argument.
 */
package net.milenix.filters.components;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.UIManager;

@SuppressWarnings("deprecation")
public final class SmallFonts {
	
	/**
	 * Points subtracted from the font size, so a 12-point font becomes 10.
	 */
	public static final float SMALLER = 2;

	private SmallFonts() {
		//Can't instantiate
	}

    public static Font small(Font f) {
        // A null font stays null rather than failing.
        return (f == null) ? null : f.deriveFont(f.getSize2D() - SMALLER);
    }

    public static Font small(String uiDefaultName) {
        // Yields null when the look and feel holds no font under that key.
        return small(UIManager.getFont(uiDefaultName));
    }
    
    public static<T extends JComponent> T apply(T component) {
    	component.setFont(small(component.getFont()));
    	return component;
    }
    
    /**
     * A JSpinner argument picks this overload; it shrinks only the editor's text field, and only
     * for default editors.
     */
    public static JSpinner apply(JSpinner spinner) {
    	JComponent editor = spinner.getEditor();
    	if (editor instanceof JSpinner.DefaultEditor) {
			JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
			textField.setFont(small(textField.getFont()));
    	}
    	return spinner;
    }
    
    public static ExtendedSlider apply(ExtendedSlider slider) {
    	apply(slider.getTextField());
    	return slider;
    }
    
}
