package se.dradedex.milenix.event;

import java.awt.image.BufferedImage;

/**
 * Told each time the image shown in the edit panel changes.
 */
public interface ImageListener {

	void imageUpdated(BufferedImage image);
}
