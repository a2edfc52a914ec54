package net.milenix.filters.arty;

import java.beans.PropertyChangeEvent;

import net.milenix.filters.FilterControl;

class ArtyControl extends FilterControl {

    private ArtyPlugin artyPlugin;

    public ArtyControl(ArtyPlugin artyPlugin) {
        init(artyPlugin);
    }

    protected void init(ArtyPlugin artyPlugin) {
        // Set before super.init runs, so the field is ready during superclass setup.
        this.artyPlugin = artyPlugin;
        super.init(this.artyPlugin);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Built once, the first time the control is attached to a displayable parent.
        if (getComponentCount() == 0)
            initComponents();
    }

    private void initComponents() {
        ArtySelector artySelector = new ArtySelector();
        // Pass the effect chosen in the selector on to the plugin
        artySelector.addPropertyChangeListener("effect", (PropertyChangeEvent pce) -> artyPlugin.setEffect((Effect) pce.getNewValue()));
        add("center", artySelector);
    }
}
