package net.milenix.filters.arty;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.FilterProperties;
import net.milenix.filters.BasicFilter;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * "Arty" filter: renders the flower effect chosen in its control.
 */
public class ArtyPlugin extends BasicFilter {

    private static final long serialVersionUID = 1L;

    protected Effect effect;
    protected transient ArtyControl control;

    public ArtyPlugin() {
        name = Msg.getString(this, "filters.arty.name");
        shortName = Msg.getString(this, "filters.arty.shortName");
        icon = Icons.small("arty");
        author = "Alex Example";
        version = "1.0";
        description = Msg.getString(this, "filters.arty.description");
        category = FilterProperties.FilterCategory.FUN;
        prescale = false;
        postscale = true;
    }

    @Override
    public JPanel getControls() {
        if (control == null)
            control = new ArtyControl(this);
        return control;
    }

    /**
     * No copy is needed: the effects only read their input and answer a new image.
     */
    @Override
    protected BufferedImage cloneBufferedImage(BufferedImage bi) {
        return bi;
    }

    @Override
    public BufferedImage renderImage(BufferedImage bi) {
        // With no effect chosen the image stays as it is.
        if (effect == null)
            return bi;
        return effect.getFilter().filter(bi, null);
    }

    public Effect getEffect() {
        return effect;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
        renderImage();
    }
}
