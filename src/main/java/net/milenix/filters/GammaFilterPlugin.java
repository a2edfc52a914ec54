/*
 * Changes the brightness curve of each colour channel separately. renderImage turns the three
 * per-channel gamma fields into 256-entry byte lookup tables and applies them in one LookupOp
 * pass. That pass writes back into the input image, which is then returned. The gamma values come
 * from the setters and are read only at render time, so they must be set before rendering. The
 * work is timed under a Profiler sample.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;

import net.milenix.filterManager.FilterProperties;
import net.milenix.util.Profiler;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * A Filter that alters the input image's channel gamma values. Each channel is raised to the power of 1/gamma, so a
 * gamma bigger than 1.0 brightens the image and a gamma less than 1.0 darkens it.
 */
@Deprecated
public class GammaFilterPlugin extends BasicFilter {

    private static final long serialVersionUID = 7863546541947760848L;

    /**
     * Each gamma starts at 1.0, the exponent at which the curve for that channel is a straight
     * line.
     */
    protected double gammaAlpha = 1.0;
    protected double gammaR = 1.0;
    protected double gammaG = 1.0;
    protected double gammaB = 1.0;

    public GammaFilterPlugin() {
        name = Msg.getString(this, "filters.gamma.name");
        shortName = Msg.getString(this, "filters.gamma.shortName");
        icon = Icons.small("levels");
        author = "Alex Example";
        version = "1.0";
        description = Msg.getString(this, "filters.gamma.description");
        category = FilterProperties.FilterCategory.ADVANCED;
        prescale = false;
        postscale = true;
    }

    /**
     * Applies the gamma curves to the colour channels through a lookup table, in place.
     */
    @Override
    public BufferedImage renderImage(final BufferedImage input) {
        // The try-with-resources block closes the profiler sample whether rendering returns or
        // throws.
        try (Profiler.Sample _s = Profiler.profile("Gamma filter")) {
            byte[][] lookup = new byte[3][256];

            for (int i = 0; i < 3; i++) {
                lookup[i] = new byte[256];
            }

            for (int i = 0; i < 256; i++) {
                // Each entry is 255 · (i/255)^(1/gamma), truncated by the cast. For example, with
                // gamma 2.0 and i = 64: 64/255 ≈ 0.251, its square root ≈ 0.501, and times 255
                // this gives 127.8, stored as 127.
                lookup[0][i] = (byte) ((Math.pow(i / 255.0, 1.0 / gammaR)) * 255);
                lookup[1][i] = (byte) ((Math.pow(i / 255.0, 1.0 / gammaG)) * 255);
                lookup[2][i] = (byte) ((Math.pow(i / 255.0, 1.0 / gammaB)) * 255);
            }

            // With offset 0, a sample value 0–255 indexes its table directly, and table k applies
            // to colour band k.
            ByteLookupTable lookupTable = new ByteLookupTable(0, lookup);

            LookupOp lookupOp = new LookupOp(lookupTable, null);

            // Because source and destination are the same image, the result overwrites the input's
            // pixels rather than allocating a new image.
            lookupOp.filter(input, input);

            return input;
        }
    }

    public double getGammaAlpha() {
        return gammaAlpha;
    }

    public void setGammaAlpha(double gammaAlpha) {
        this.gammaAlpha = gammaAlpha;
    }

    public double getGammaR() {
        return gammaR;
    }

    public void setGammaR(double gammaR) {
        this.gammaR = gammaR;
    }

    public double getGammaG() {
        return gammaG;
    }

    public void setGammaG(double gammaG) {
        this.gammaG = gammaG;
    }

    public double getGammaB() {
        return gammaB;
    }

    public void setGammaB(double gammaB) {
        this.gammaB = gammaB;
    }
}
