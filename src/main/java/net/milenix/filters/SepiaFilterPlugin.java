/*
 * Sepia-tones an image by blending each pixel's luminance-based gray, tinted up in red and down in
 * blue, with its original color in proportion to strength, where 100 is full sepia and 0 leaves
 * colors unchanged. A slider, built lazily on the first getControls call, reads and writes
 * strength and re-renders after each change. renderImage only reads its input and writes into a
 * new empty image, so the input that cloneBufferedImage returns uncopied is never modified.
 */
package net.milenix.filters;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.FilterProperties;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.GraphicsUtilities;

/**
 * "Sepia" filter which allows selection of sepia level from control
 */
public class SepiaFilterPlugin extends BasicFilter
{
    private static final long serialVersionUID = 6592860195353596506L;
    protected int strength = 100;
    /**
     * Not serialized; getControls rebuilds the slider whenever this is null.
     */
    protected transient SliderControl control;

    public SepiaFilterPlugin()
    {
        name = Msg.getString(this, "filters.sepia.name");
        shortName = Msg.getString(this, "filters.sepia.shortName");
        icon = Icons.small("sepia");
        author = "Robin Hale";
        version = "1.0";
        description = Msg.getString(this, "filters.sepia.description");
        category = FilterProperties.FilterCategory.OTHER;
        prescale = false;
        postscale = true;
    }

    @Override
    public JPanel getControls()
    {
        if (control == null)
            control = new SliderControl(this, "filters.sepia.strength", 0, 100, this::getStrength, strength ->
            {
                setStrength(strength);
                renderImage();
            });
        return control;
    }
    @Override
    protected BufferedImage cloneBufferedImage(BufferedImage bi)
    {
        // Returning the input uncopied is enough here, because renderImage never writes to the
        // image it receives.
        return bi;
    }

    @Override
    public BufferedImage renderImage(BufferedImage bi)
    {
        BufferedImage out = GraphicsUtilities.createEmptyImage(bi);

        for (int x = 0; x < bi.getWidth(); x++)
        {
            for (int y = 0; y < bi.getHeight(); y++)
            {
                int rgb = bi.getRGB(x, y);

                // Extract color components
                int alpha = (int)((rgb & 0xff000000L) >> 24);
                int r = (rgb & 0xff0000) >> 16;
                int g = (rgb & 0xff00) >> 8;
                int b = rgb & 0xff;

                // Calculate the grayscale value using the luminance formula
                int gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);

                // Apply sepia tone adjustments
                int rn = (int) (gray * 1.3 * (strength/100f) + r*(1-(strength/100f)));
                // At full strength red is gray times 1.3 and can exceed the byte range, so it is
                // capped; for example, gray 220 gives 286, which is stored as 255.
                if (rn > 255)
                    rn = 255;
                // Green is a linear blend: strength 100 gives pure gray, 0 the original green.
                int gn = (int) (gray * (strength/100f) + g*(1-(strength/100f)));
                // gray*2 is integer-divided by 3 before the float blend; for example, gray 200
                // gives 66, and at strength 50 with blue 200 the result is 33 + 100 = 133.
                int bn = (int) (gray * 2 / 3 * (strength/100f) + b*(1-(strength/100f)));

                // Set the new color in the output image
                rgb = ((alpha & 0xff) << 24) |
                        ((rn & 0xff) << 16) |
                        ((gn & 0xff) << 8) |
                        (bn & 0xff);

                out.setRGB(x, y, rgb);
            }
        }
        return out;
    }

    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
    }

    public int getStrength()
    {
        return strength;
    }

    public void setStrength(int strength)
    {
        this.strength = strength;
    }

}
