package net.milenix.filterManager;

/**
 * A filter whose settings the filter window can take and give back, and which remembers the
 * settings of its last OK.
 */
public interface StatefulFilter {

	Object state();

	void restore(Object state);

	/** Called on OK: the settings become the last used ones. */
	void stored();

	/** True when the filter leaves the image as it is. */
	boolean isNeutral();
}
