/*
 * Runs the five flower effects and the two adjustment helpers directly on in-memory images split
 * into two flat colour halves. Each effect is run on an int-backed and a byte-backed input. The
 * test checks that the size is kept, that the output is int-backed, that at least one half changed
 * and that the input was not written to. ColorAdjustment is checked at the extreme ends of
 * brightness, contrast and saturation. SharpenAdjustment is checked on flat areas and at the edge
 * between the halves.
 */
package net.milenix.filters.flower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

import se.dradedex.milenix.JAFilter;

class FlowerTest {

    /** Left half one colour, right half another. */
    private static BufferedImage image(int type, Color left, Color right) {
        // 100 by 60, split at x 50, so the tests sample x 25 for the left half and x 75 for the
        // right.
        BufferedImage bi = new BufferedImage(100, 60, type);
        Graphics2D g = bi.createGraphics();
        g.setColor(left);
        g.fillRect(0, 0, 50, 60);
        g.setColor(right);
        g.fillRect(50, 0, 50, 60);
        g.dispose();
        return bi;
    }

    private static int[] rgb(BufferedImage bi, int x, int y) {
        int p = bi.getRGB(x, y);
        // getRGB gives packed ARGB in the default sRGB model, and the shifts take out red, green
        // and blue in that order.
        return new int[] { (p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff };
    }

    @Test
    void eachEffectRendersIntAndByteImages() {
        JAFilter[] effects = { new Lily(), new Pink(), new Rainflower(), new Sunflower(), new Thistle() };
        for (int type : new int[] { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_3BYTE_BGR }) {
            BufferedImage in = image(type, new Color(200, 120, 60), new Color(60, 140, 200));
            for (JAFilter effect : effects) {
                BufferedImage out = effect.filter(in, null);
                String what = effect.getName() + " on type " + type;
                assertEquals(100, out.getWidth(), what);
                assertEquals(60, out.getHeight(), what);
                // Whatever the input layout, every effect's output must be int-backed.
                assertEquals(DataBuffer.TYPE_INT, out.getSampleModel().getDataType(), what);
                // Fails only when both sampled pixels are unchanged, so an effect may leave one
                // half as it was.
                assertFalse(out.getRGB(25, 30) == in.getRGB(25, 30) && out.getRGB(75, 30) == in.getRGB(75, 30), what);
                // 0xffc8783c is the opaque (200, 120, 60) drawn on the left, so the effect did not
                // paint into its input.
                assertEquals(0xffc8783c, in.getRGB(25, 30), what + " left its input as it was");
            }
        }
    }

    @Test
    void colorAdjustmentEnds() {
        ColorAdjustment ca = new ColorAdjustment();
        BufferedImage in = image(BufferedImage.TYPE_INT_RGB, new Color(100, 150, 200), new Color(10, 128, 250));
        // The left colour (100, 150, 200) goes to full white at brightness 100 and to black at
        // -100.
        assertEquals(0xffffffff, ca.applyBrightnessAndContrast(in, 100, 0).getRGB(25, 30));
        assertEquals(0xff000000, ca.applyBrightnessAndContrast(in, -100, 0).getRGB(25, 30));
        // Even with nothing to change, a new image is returned with the same pixels.
        BufferedImage same = ca.applyBrightnessAndContrast(in, 0, 0);
        assertNotSame(in, same);
        assertEquals(in.getRGB(25, 30), same.getRGB(25, 30));
        // The right colour (10, 128, 250) goes to mid grey 0x80 at contrast -100. At contrast 100
        // each channel is pushed to an end: 10 goes to 0, and 128 and 250 go to 255, giving
        // 0x00ffff.
        assertEquals(0xff808080, ca.applyBrightnessAndContrast(in, 0, -100).getRGB(75, 30));
        assertEquals(0xff00ffff, ca.applyBrightnessAndContrast(in, 0, 100).getRGB(75, 30));
        // Luminance of (100, 150, 200) is 140.75: -100 greys to it, 100 doubles each distance.
        assertEquals(0xff8d8d8d, ca.applySaturation(in, -100).getRGB(25, 30));
        // Traced: red 140.75 + 2 * (100 - 140.75) = 59.25 gives 0x3b, green 159.25 gives 0x9f, and
        // blue 259.25 is clamped to 255. At -100, 140.75 is rounded to 0x8d.
        assertEquals(0xff3b9fff, ca.applySaturation(in, 100).getRGB(25, 30));
        assertEquals(in.getRGB(25, 30), ca.applySaturation(in, 0).getRGB(25, 30));
    }

    @Test
    void sharpenOvershootsEdgesAndBlurSoftensThem() {
        SharpenAdjustment sa = new SharpenAdjustment();
        BufferedImage in = image(BufferedImage.TYPE_3BYTE_BGR, new Color(50, 50, 50), new Color(200, 200, 200));
        BufferedImage sharp = sa.sharpenFilter(in);
        // Flat areas keep their level (the float weights sum to just under 1).
        assertEquals(50, rgb(sharp, 20, 30)[0], 1);
        assertEquals(200, rgb(sharp, 80, 30)[0], 1);
        // Overshoot: the dark side right next to the edge drops below 50, and the light side rises
        // above 200.
        assertTrue(rgb(sharp, 49, 30)[0] < 50);
        assertTrue(rgb(sharp, 50, 30)[0] > 200);

        // Strength 5 rounds to a zero radius: an unchanged copy.
        BufferedImage copy = sa.blurFilter(in);
        assertNotSame(in, copy);
        assertEquals(50, rgb(copy, 49, 30)[0]);
        assertEquals(200, rgb(copy, 50, 30)[0]);
        // At strength 100 the radius is non-zero: x 5, far from the edge, keeps 50, while x 49
        // mixes both sides.
        sa.setStrength(100);
        BufferedImage blurred = sa.blurFilter(in);
        assertEquals(50, rgb(blurred, 5, 30)[0]);
        int near = rgb(blurred, 49, 30)[0];
        assertTrue(near > 50 && near < 200, "edge softened: " + near);
        // 0xc8 is 200, so blurring left the input's right half as it was.
        assertEquals(0xffc8c8c8, in.getRGB(50, 30));
    }
}
