/*
 * Stacks one toggle button per Effect in a single column, each named and described by that
 * effect's filter. The ButtonGroup keeps one pressed at a time, and a press stores its effect and
 * fires the "effect" property change.
 */
package net.milenix.filters.arty;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import se.dradedex.milenix.JAFilter;

/**
 * A button for each effect; choosing one fires the "effect" property change.
 */
class ArtySelector extends JPanel {

    private static final long serialVersionUID = 1L;

    private Effect effect;

    public ArtySelector() {
        super(new GridLayout(0, 1, 0, 4));
        ButtonGroup group = new ButtonGroup();
        for (Effect e : Effect.values()) {
            JAFilter filter = e.getFilter();
            JToggleButton button = new JToggleButton(filter.getName());
            button.setToolTipText(filter.getDescription());
            button.addActionListener(ae -> setEffect(e));
            group.add(button);
            add(button);
        }
    }

    public void setEffect(Effect effect) {
        Effect old = this.effect;
        this.effect = effect;
        // Equal old and new values fire nothing, so pressing the chosen button again is silent.
        firePropertyChange("effect", old, effect);
    }
}
