/*
 * Produces a mirrored copy of an image, flipped left-to-right, top-to-bottom or both, according to
 * two flags set through the setters before rendering. renderImage draws the input into a new image
 * with the source corners swapped on each flipped axis. As a MapsPoints implementation, the filter
 * keeps the image size unchanged, and toInput mirrors an output coordinate back onto the input in
 * the same way. The constructor fills in the display metadata and asks for scaling after the
 * filter rather than before it.
 */
package net.milenix.filters;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import net.milenix.filterManager.FilterProperties;
import net.milenix.filterManager.MapsPoints;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.GraphicsUtilities;

/**
 * A filter that flips the image horizontally and/or vertically.
 */
@Deprecated
public class FlipFilterPlugin extends BasicFilter implements MapsPoints {
    private static final long serialVersionUID = -7157802824057671770L;

    protected boolean flipVertically = false;
    protected boolean flipHorizontally = false;

    public FlipFilterPlugin() {
        name = Msg.getString(this, "filters.flip.name");
        shortName = Msg.getString(this, "filters.flip.shortName");
        icon = Icons.small("flip-horizontal");
        author = "Alex Example";
        version = "1.0";
        description = Msg.getString(this, "filters.flip.description");
        category = FilterProperties.FilterCategory.OTHER;
        prescale = false;
        postscale = true;
    }

    @Override
    public BufferedImage renderImage(final BufferedImage input) {
        // The result goes into a separate image from GraphicsUtilities.createEmptyImage, and the
        // input is only read.
        BufferedImage out = GraphicsUtilities.createEmptyImage(input);

        Graphics g = out.createGraphics();

        int w = input.getWidth();
        int h = input.getHeight();

        // Source corners; swapping them mirrors the drawn image
        int sx1 = 0, sy1 = 0, sx2 = w, sy2 = h;
        if (flipHorizontally) {
            int tmp = sx1;
            sx1 = sx2;
            sx2 = tmp;
        }
        if (flipVertically) {
            int tmp = sy1;
            sy1 = sy2;
            sy2 = tmp;
        }

        g.drawImage(input, 0, 0, w, h, sx1, sy1, sx2, sy2, null);
        g.dispose();

        return out;
    }

    public boolean isFlipVertically() {
        return flipVertically;
    }

    public void setFlipVertically(boolean flipVertically) {
        this.flipVertically = flipVertically;
    }

    public boolean isFlipHorizontally() {
        return flipHorizontally;
    }

    public void setFlipHorizontally(boolean flipHorizontally) {
        this.flipHorizontally = flipHorizontally;
    }

    /**
     * Flipping never changes the dimensions, so the input size is the output size.
     */
    public Dimension inputSize(Dimension outputSize) {
        return outputSize;
    }

    /**
     * Mirrors each flipped axis about the output size: with width 100 and a horizontal flip,
     * output x = 30 maps to input x = 70, and y passes through unchanged unless flipVertically is
     * set.
     */
    public Point2D toInput(double x, double y, Dimension outputSize) {
        return new Point2D.Double(flipHorizontally ? (outputSize.width - x) : x,
                flipVertically ? (outputSize.height - y) : y);
    }
}
