/*
 * Checks ShapeItem geometry and text layout. hits tests shapes against points on a 1000 x 1000
 * image with a 3-pixel reach. TextBlock maps character offsets to lines, carets and click
 * positions. A bubble shape must survive an XMLEncoder round trip with its type intact.
 */
package net.milenix.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ShapeItemTest {

	private static ShapeItem shape(String type, double x1, double y1, double x2, double y2) {
		ShapeItem s = new ShapeItem(type);
		s.setX1(x1);
		s.setY1(y1);
		s.setX2(x2);
		s.setY2(y2);
		s.setLineWidth(0.002); // 2 px on 1000 x 1000
		return s;
	}

	private static boolean hits(ShapeItem s, double x, double y, boolean extended) {
		// Image size is 1000 x 1000 with a reach of 3; extended also counts the box handles as
		// hits.
		return s.hits(new Point2D.Double(x, y), 1000, 1000, 3, extended);
	}

	@Test
	void hitTesting() {
		ShapeItem line = shape("line", 0.1, 0.1, 0.5, 0.1);
		// The line lies at y = 100 and is 2 pixels wide, so a hit reaches 3 + 1 = 4 pixels: 103.9
		// is inside and 104.5 is outside.
		assertTrue(hits(line, 300, 103.9, false)); // reach 3 + half the line width
		assertFalse(hits(line, 300, 104.5, false));
		// The line ends at x = 500, and 505 lies 5 pixels beyond it.
		assertFalse(hits(line, 505, 100, false)); // past its end

		ShapeItem box = shape("box", 0.2, 0.2, 0.4, 0.4);
		assertTrue(hits(box, 300, 300, false)); // inside, unfilled
		// The box's left side is at x = 200. 196.5 is 3.5 away and hits; 195 is 5 away and misses.
		assertTrue(hits(box, 196.5, 300, false));
		assertFalse(hits(box, 195, 300, false));

		ShapeItem oval = shape("oval", 0.2, 0.2, 0.4, 0.4);
		assertFalse(hits(oval, 201, 201, false)); // box corner outside the ellipse
		assertTrue(hits(oval, 201, 201, true)); // ... is a handle

		ShapeItem bubble = shape("bubble", 0.2, 0.2, 0.4, 0.4);
		bubble.setTailX(0.1);
		bubble.setTailY(0.6);
		assertTrue(hits(bubble, 101, 598, false)); // tail tip
		assertTrue(hits(bubble, 200, 450, false)); // inside the tail
		assertFalse(hits(bubble, 120, 300, false));
		// The bounds grow to include the tail tip at 100, 600.
		assertEquals(100, bubble.bounds(1000, 1000).getMinX(), 1e-9);
		assertEquals(600, bubble.bounds(1000, 1000).getMaxY(), 1e-9);
	}

	@Test
	void textLayoutOffsets() {
		Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 20);
		// One pixel wider than "aaa bbb", so that text fits on one line and "ccc" wraps.
		double w = f.getStringBounds("aaa bbb", new FontRenderContext(null, true, true)).getWidth() + 1;
		ShapeItem.TextBlock b = new ShapeItem.TextBlock("aaa bbb ccc\n\nd", f, 10, 0, w, 400, 0);
		assertEquals(4, b.lineCount()); // "aaa bbb" | "ccc" | "" | "d"
		assertEquals(7, b.lineEnd(0));
		assertEquals(8, b.lineStart(1));
		assertEquals(0, b.lineOf(7));
		assertEquals(1, b.lineOf(8));
		assertEquals(12, b.lineStart(2));
		assertEquals(12, b.lineEnd(2));
		assertEquals(10, b.caretX(8), 1e-9);
		double y1 = b.lineTop(1) + b.lineHeight() / 2;
		assertEquals(8, b.offsetAt(0, y1));
		assertEquals(11, b.offsetAt(1000, y1));
		assertEquals(0, b.offsetAt(0, -100));
		assertEquals(14, b.offsetAt(1000, 1000));
		// Four lines centred in a height of 400 start two line heights above the middle at 200.
		assertEquals(200 - 2 * b.lineHeight(), b.lineTop(0), 1e-9); // centred vertically

		// Half the width forces the ten letters to wrap. With the last argument 2, the caret after
		// the last letter sits on the right edge at 10 + w / 2.
		ShapeItem.TextBlock right = new ShapeItem.TextBlock("aaaaaaaaaa", f, 10, 0, w / 2, 400, 2);
		assertTrue(right.lineCount() > 1);
		assertEquals(10 + w / 2, right.caretX(10), 1e-6);
		assertTrue(right.caretX(0) >= 10);
	}

	@Test
	void savedShapeComesBackAsTheSameType() {
		ShapeItem s = shape("bubble", 0.2, 0.2, 0.4, 0.4);
		s.setFillColor(new java.awt.Color(10, 20, 30, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XMLEncoder e = new XMLEncoder(out)) {
			e.writeObject(s);
		}
		ShapeItem back = (ShapeItem) new XMLDecoder(new ByteArrayInputStream(out.toByteArray())).readObject();
		// The decoded object must still report itself as a bubble, keep fill alpha 40 and keep the
		// corner at 0.4.
		assertTrue(back.isBubble());
		assertEquals(40, back.getFillColor().getAlpha());
		assertEquals(0.4, back.getX2());
	}
}
