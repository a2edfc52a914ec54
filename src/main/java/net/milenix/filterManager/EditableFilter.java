package net.milenix.filterManager;

/**
 * A filter made of parts (texts, shapes, regions) that a click on the image can find again.
 * Points are in pixels of an image of the given size.
 */
public interface EditableFilter {

	boolean hasParts();

	boolean hasPartAt(double x, double y, int width, int height);

	void selectPartAt(double x, double y, int width, int height);
}
