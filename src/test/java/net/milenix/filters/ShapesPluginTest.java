/*
 * Drives ShapesPlugin in a FilterManager window. Shapes added at their default place on the
 * preview must appear at the matching place in the full-size result. Resizing a speech bubble must
 * carry its tail along, and typed text must survive a new preview image.
 */
package net.milenix.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import net.milenix.filterManager.FilterManager;

class ShapesPluginTest {

	@Test
	void addedShapesLandInTheFullSizeImage() {
		ShapesPlugin filter = new ShapesPlugin();
		// a grey photo: the result takes colours, as the preview does
		FilterManager fm = new FilterManager(null, filter, new BufferedImage(1600, 1000, BufferedImage.TYPE_BYTE_GRAY), true);
		filter.addShape("box");
		filter.addShape("line");
		for (ShapeItem s : filter.getShapes()) {
			s.setShadow(false);
			s.setBorder(true);
			s.setLineWidth(0.01);
		}
		ShapeItem box = filter.getShapes().get(0);
		box.setBorderColor(Color.RED);
		box.setFill(true);
		box.setFillColor(Color.GREEN);
		filter.getShapes().get(1).setBorderColor(Color.BLUE);
		fm.ok();
		BufferedImage out = fm.getResult();
		assertEquals(1600, out.getWidth());
		// Preview 800x500: the box spans 0.3875..0.6125 x 0.38..0.62, the line crosses the centre.
		assertEquals(Color.GREEN.getRGB(), out.getRGB(700, 420));
		// 620 / 1600 = .3875 is the box's left side, drawn in its red border.
		assertEquals(Color.RED.getRGB(), out.getRGB(620, 420));
		// The line, added after the box, is drawn over it at the centre.
		assertEquals(Color.BLUE.getRGB(), out.getRGB(800, 500));
		// Outside the shapes, the zero-valued grey photo shows through as black.
		assertEquals(Color.BLACK.getRGB(), out.getRGB(100, 100));
	}

	@Test
	void resizingABubbleKeepsItsTailInProportion() {
		ShapesPlugin filter = new ShapesPlugin();
		new FilterManager(null, filter, new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB), true);
		filter.addShape("bubble");
		filter.endEdit(false);
		ShapeItem s = filter.getShapes().get(0);
		// u and v place the tail relative to the box, as fractions of its width and height.
		double u = (s.getTailX() - s.getX1()) / (s.getX2() - s.getX1());
		double v = (s.getTailY() - s.getY1()) / (s.getY2() - s.getY1());
		// The bottom-right corner in preview pixels; here the preview matches the 800 x 500 photo.
		int x = (int) Math.round(s.getX2() * 800), y = (int) Math.round(s.getY2() * 500);
		JPanel c = new JPanel();
		filter.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		// Dragging that corner by 90, 60 pixels moves x2 and y2. The tail must keep its u, v share
		// of the new box.
		filter.mouseDragged(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x + 90, y + 60, 0, false, 0));
		filter.mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x + 90, y + 60, 1, false, MouseEvent.BUTTON1));
		assertEquals((x + 90) / 800.0, s.getX2(), 1e-9);
		assertEquals(s.getX1() + u * (s.getX2() - s.getX1()), s.getTailX(), 1e-9);
		assertEquals(s.getY1() + v * (s.getY2() - s.getY1()), s.getTailY(), 1e-9);

		// text typed into the bubble stays when a new preview image arrives
		filter.beginEdit(s, true);
		String text = s.getText();
		filter.getEditor().type("Hi");
		filter.setPreviewImage(new BufferedImage(400, 250, BufferedImage.TYPE_INT_RGB));
		assertEquals(text + "Hi", s.getText());
	}
}
