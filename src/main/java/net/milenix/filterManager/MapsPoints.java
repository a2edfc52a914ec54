package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * A filter that moves pixels: it maps a point of its output back to its input.
 */
public interface MapsPoints {

	Dimension inputSize(Dimension outputSize);

	Point2D toInput(double x, double y, Dimension outputSize);
}
