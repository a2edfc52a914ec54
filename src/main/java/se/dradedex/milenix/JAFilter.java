package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * An image filter the program can run on a whole image: it reads the given image and answers the
 * filtered one.
 */
public interface JAFilter {

	String getName();

	String getDescription();

	BufferedImage filter(BufferedImage image, Map params);
}
