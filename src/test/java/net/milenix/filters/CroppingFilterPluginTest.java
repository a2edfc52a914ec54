/*
 * Exercises the cropping filter in two ways: through a FilterManager window fed with mouse events,
 * and directly on a plugin whose preview image is set by previewed. Crop position and size are
 * kept as fractions of the preview. The tests check how aspect, turn and straighten settings carry
 * those fractions onto the full-size photo. The last test checks that the crop remembered by
 * stored() can be brought back into a fresh plugin.
 */
package net.milenix.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import net.milenix.filterManager.FilterManager;

class CroppingFilterPluginTest {

    /** A 1200 x 800 photo whose every pixel differs from its neighbours. */
    private static BufferedImage photo() {
        // Each pixel is x << 12 | y. y stays under 4096, so it fits the low 12 bits, and 1199 <<
        // 12 stays under 2^24. Every pixel is therefore a distinct RGB value, and a colour read
        // back pins down where it came from.
        BufferedImage bi = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 800; y++)
            for (int x = 0; x < 1200; x++)
                bi.setRGB(x, y, x << 12 | y);
        return bi;
    }

    /**
     * No FilterManager here: the crop fractions and aspect fits are worked out against this bare
     * preview image.
     */
    private static CroppingFilterPlugin previewed(int w, int h) {
        CroppingFilterPlugin f = new CroppingFilterPlugin();
        f.setPreviewImage(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
        return f;
    }

    private static MouseEvent mouse(FilterManager fm, int id, int x, int y) {
        // A plain left-button event with no modifiers, sourced from the window's dialog.
        return new MouseEvent(fm.getDialog(), id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    @Test
    void draggingTheCornerInCropsTheFullSizePhoto() {
        BufferedImage photo = photo();
        CroppingFilterPlugin f = new CroppingFilterPlugin();
        FilterManager fm = new FilterManager(null, f, photo, true);
        // The 800 x 533 preview: the top-left handle dragged to 200, 133.
        f.mousePressed(mouse(fm, MouseEvent.MOUSE_PRESSED, 1, 1));
        f.mouseDragged(mouse(fm, MouseEvent.MOUSE_DRAGGED, 201, 134));
        f.mouseReleased(mouse(fm, MouseEvent.MOUSE_RELEASED, 201, 134));
        fm.ok();
        BufferedImage out = fm.getResult();
        assertEquals(900, out.getWidth());
        assertEquals(600, out.getHeight());
        // Because of the pixel pattern in photo(), equal colours prove that the first output pixel
        // comes from photo position 300, 200 and the last from the photo's last pixel.
        assertEquals(photo.getRGB(300, 200), out.getRGB(0, 0));
        assertEquals(photo.getRGB(1199, 799), out.getRGB(899, 599));
    }

    @Test
    void anAspectFitsTheLargestBoxAboutTheBoxCentre() {
        CroppingFilterPlugin f = previewed(800, 600);
        // In the 800 x 600 preview the largest square is 600 x 600, centred at x = (800 - 600) / 2
        // = 100.
        f.setAspect(1);
        assertEquals(100 / 800.0, f.getCropX(), 1e-9);
        assertEquals(600 / 800.0, f.getCropWidth(), 1e-9);
        assertEquals(1, f.getCropHeight(), 1e-9);
        // About that square's centre, 16:9 fits the full 800 width: 800 × 9 / 16 = 450 high,
        // placed at y = (600 - 450) / 2 = 75.
        f.setAspect(16 / 9.0);
        assertEquals(0, f.getCropX(), 1e-9);
        assertEquals(75 / 600.0, f.getCropY(), 1e-9);
        assertEquals(450 / 600.0, f.getCropHeight(), 1e-9);
        // Aspect 0 is freeform, so the box keeps its current 16:9 size.
        f.setAspect(0);
        assertEquals(450 / 600.0, f.getCropHeight(), 1e-9);
        // Choosing the image's own ratio leaves the plugin counted as neutral.
        f.setAspect(f.imageRatio());
        assertTrue(f.isOwnRatio());
        assertTrue(f.isNeutral());
    }

    @Test
    void turnSwapsTheBoxAndFreeformOrSquareCannotTurn() {
        CroppingFilterPlugin f = previewed(800, 600);
        // A freeform box, with no ratio set, reports canTurn false.
        assertFalse(f.canTurn());
        f.setAspect(1);
        assertFalse(f.canTurn());
        f.setAspect(16 / 9.0);
        assertTrue(f.canTurn());
        assertTrue(f.isLandscape());
        f.turn();
        assertFalse(f.isLandscape());
        assertEquals(9 / 16.0, f.getRatio(), 1e-9);
        // 9:16 at the full height of 600 is 337.5 wide, centred.
        assertEquals(1, f.getCropHeight(), 1e-9);
        assertEquals(337.5 / 800, f.getCropWidth(), 1e-9);
        assertEquals(231.25 / 800, f.getCropX(), 1e-9);
        // Kept to the pixel at full size.
        BufferedImage out = f.filter(photo(), null);
        assertEquals(800, out.getHeight());
        assertEquals(450, out.getWidth());
    }

    @Test
    void straightenEnlargesJustEnoughToCoverTheBox() {
        CroppingFilterPlugin f = new CroppingFilterPlugin();
        // Turning a 1200 x 800 box by 10 degrees needs the photo enlarged. The box's four corners,
        // mapped back by toInput, must still fall on the photo.
        f.setStraighten(10);
        Dimension out = new Dimension(1200, 800);
        double nearest = Double.MAX_VALUE;
        for (int x : new int[] { 0, 1200 })
            for (int y : new int[] { 0, 800 }) {
                Point2D p = f.toInput(x, y, out);
                // The distance from the mapped corner to the nearest photo edge; a negative value
                // would mean the corner lies outside.
                double gap = Math.min(Math.min(p.getX(), 1200 - p.getX()), Math.min(p.getY(), 800 - p.getY()));
                assertTrue(gap > -1e-6, "corner " + x + "," + y + " off the photo: " + p);
                nearest = Math.min(nearest, gap);
            }
        // At least one corner touches an edge, so the enlargement is no larger than needed.
        assertEquals(0, nearest, 1e-6);
        BufferedImage white = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
        Graphics g = white.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 1200, 800);
        g.dispose();
        // Since no part of the box lies outside the photo, every corner of the turned white image
        // stays white (blue channel above 200) rather than an empty fill.
        BufferedImage turned = f.filter(white, null);
        for (int[] c : new int[][] { { 0, 0 }, { 1199, 0 }, { 0, 799 }, { 1199, 799 } })
            assertTrue((turned.getRGB(c[0], c[1]) & 0xff) > 200, "empty corner at " + c[0] + "," + c[1]);
    }

    @Test
    void toInputAndInputSizeUndoTheCrop() {
        CroppingFilterPlugin f = new CroppingFilterPlugin();
        f.setCropX(.25);
        f.setCropY(.5);
        f.setCropWidth(.5);
        f.setCropHeight(.25);
        Dimension out = new Dimension(600, 200);
        // The box is half the photo's width and a quarter of its height. A 600 x 200 output
        // therefore comes from 600 / .5 = 1200 by 200 / .25 = 800.
        assertEquals(new Dimension(1200, 800), f.inputSize(out));
        // The scale is 1, so 10, 20 lands at .25 × 1200 + 10 = 310 and .5 × 800 + 20 = 420.
        assertEquals(new Point2D.Double(310, 420), f.toInput(10, 20, out));
        // A centred box turned by 90 degrees: its left middle comes from the photo's lower middle.
        f.setCropY(.375);
        f.setStraighten(90);
        Point2D p = f.toInput(0, 100, out);
        assertEquals(600, p.getX(), 1e-9);
        // Output point 0, 100 sits 300 left of the box centre. Turned by 90 degrees, that offset
        // becomes 300 downward, giving 600, 700.
        assertEquals(700, p.getY(), 1e-9);
    }

    @Test
    void useLastBringsBackTheCropOfTheLastOk() {
        CroppingFilterPlugin first = previewed(800, 600);
        first.setAspect(1);
        first.setStraighten(-3);
        // stored() records this crop as the last one. The fresh plugin below still sees it, so the
        // record outlives this instance.
        first.stored();
        Object crop = first.state();
        CroppingFilterPlugin next = previewed(800, 600);
        assertTrue(next.canUseLast());
        assertTrue(next.isNeutral());
        // useLast brings back the remembered state and counts as a modification until reset.
        next.useLast();
        assertEquals(crop, next.state());
        assertTrue(next.isModified());
        next.reset();
        assertFalse(next.isModified());
    }
}
