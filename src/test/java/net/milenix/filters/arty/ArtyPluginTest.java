/*
 * Tests the arty plugin through a FilterManager on a small byte-based photo. The first test finds
 * the plugin's buttons in its control panel and clicks them to switch the effect. It checks that
 * each switch changes the preview, that ok gives a full-size result and that the input photo is
 * left as drawn. The second test checks that ok with nothing picked hands back the very same
 * image. It also checks that the chosen effect survives a round trip through XMLEncoder and
 * XMLDecoder.
 */
package net.milenix.filters.arty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import net.milenix.filterManager.FilterManager;

class ArtyPluginTest {

    /** A JPEG-like photo: byte based, with a few colours. */
    private static BufferedImage photo() {
        // Byte-backed rather than int-backed, with an orange field and a blue rectangle in the
        // middle, so any colour effect changes some pixels.
        BufferedImage bi = new BufferedImage(120, 80, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = bi.createGraphics();
        g.setColor(new Color(200, 120, 60));
        g.fillRect(0, 0, 120, 80);
        g.setColor(new Color(40, 90, 160));
        g.fillRect(30, 20, 60, 40);
        g.dispose();
        return bi;
    }

    /**
     * Depth-first and in component order, so the list order is the order the test indexes buttons
     * by; a matching container is still searched for nested matches.
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                find((Container) child, type, found);
        }
        return found;
    }

    /**
     * Compares over a's size with getRGB and stops at the first difference; b must be at least as
     * large, or getRGB throws.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    return false;
        return true;
    }

    @Test
    void pickedEffectChangesPreviewAndOkAppliesIt() {
        BufferedImage photo = photo();
        ArtyPlugin arty = new ArtyPlugin();
        FilterManager fm = new FilterManager(null, arty, photo, true);
        JPanel controls = arty.getControls();
        // By the asserted order, index 1 is Pink and index 4 is Thistle.
        List<AbstractButton> buttons = find(controls, AbstractButton.class, new ArrayList<>());
        assertEquals(List.of("Lily", "Pink", "Rainflower", "Sunflower", "Thistle"),
                buttons.stream().map(AbstractButton::getText).toList());

        // Taken before any click, so the later preview can be compared against it.
        BufferedImage before = fm.getGUIImage();
        buttons.get(1).doClick();
        assertEquals(Effect.PINK, arty.getEffect());
        BufferedImage pink = fm.getGUIImage();
        assertFalse(same(before, pink));
        buttons.get(4).doClick();
        assertEquals(Effect.THISTLE, arty.getEffect());
        assertFalse(same(pink, fm.getGUIImage()));

        fm.ok();
        BufferedImage result = fm.getResult();
        assertEquals(120, result.getWidth());
        assertEquals(80, result.getHeight());
        assertFalse(same(photo, result));
        // A freshly drawn photo gives the expected pixel, so the same value in photo shows that ok
        // did not draw into its input.
        assertEquals(0xff000000 | photo().getRGB(5, 5), photo.getRGB(5, 5));
    }

    @Test
    void nothingChosenLeavesPhotoAndEffectIsSaved() {
        BufferedImage photo = photo();
        FilterManager fm = new FilterManager(null, new ArtyPlugin(), photo, true);
        fm.ok();
        // With no effect chosen, ok returns the input instance itself rather than a copy.
        assertSame(photo, fm.getResult());

        ArtyPlugin arty = new ArtyPlugin();
        arty.setEffect(Effect.SUNFLOWER);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the encoder ends the XML document, so the bytes are complete before the decoder
        // reads them back.
        try (XMLEncoder enc = new XMLEncoder(out)) {
            enc.writeObject(arty);
        }
        try (XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals(Effect.SUNFLOWER, ((ArtyPlugin) dec.readObject()).getEffect());
        }
    }
}
