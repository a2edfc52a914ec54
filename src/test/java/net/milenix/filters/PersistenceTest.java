/*
 * Checks saving through java.beans XML. AdjustPlugin goes through XMLEncoder and XMLDecoder using
 * StablePersistenceDelegate, whose fresh helper must return a new, equal object.
 * RegionPixelateFilterPlugin points round-trip through their bracketed text form.
 */
package net.milenix.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.Color;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PersistenceTest {

	@Test
	void stableDelegateWritesEachPropertyOnceWithAFreshValue() {
		AdjustPlugin adjust = new AdjustPlugin();
		adjust.setBrightness(12);
		adjust.setTint(-7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XMLEncoder encoder = new XMLEncoder(out)) {
			encoder.writeObject(adjust);
		}
		String xml = out.toString(StandardCharsets.UTF_8);
		// Splitting on the quoted property name gives one more piece than the name has matches, so
		// this counts how often brightness is written.
		assertEquals(1, xml.split("\"brightness\"").length - 1, xml);
		// XMLEncoder by default leaves out properties that equal their default, so this checks
		// that the delegate writes contrast anyway.
		assertEquals(1, xml.split("\"contrast\"").length - 1, "a property at its default is written too");
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
			AdjustPlugin back = (AdjustPlugin) decoder.readObject();
			assertEquals(adjust.state(), back.state());
		}
		Color c = new Color(1, 2, 3, 4);
		assertEquals(4, ((Color) StablePersistenceDelegate.fresh(c)).getAlpha());
		assertNotSame(c, StablePersistenceDelegate.fresh(c));
		Integer big = 100000;
		// 100000 lies outside the range Integer.valueOf must cache, so assertNotSame is not
		// decided by a shared cached Integer.
		assertNotSame(big, StablePersistenceDelegate.fresh(big));
	}

	@Test
	void regionPointsRoundTrip() {
		RegionPixelateFilterPlugin region = new RegionPixelateFilterPlugin();
		// Points are written as a list of [x, y] pairs.
		region.setPoints("[[1,2],[30,4]]");
		RegionPixelateFilterPlugin back = new RegionPixelateFilterPlugin();
		back.setPoints(region.getPoints());
		assertEquals(region.modelPoints, back.modelPoints);
		back.setPoints("[[7,8],[9]]");
		assertEquals("[[7,8]]", back.getPoints(), "an unpaired number is dropped");
		// An empty string parses to no points.
		back.setPoints("");
		assertEquals("[]", back.getPoints());
	}
}
