package net.milenix.filterManager;

public final class FilterProperties {

	private FilterProperties() {
	}

	/** The Filters menu's groups. */
	public enum FilterCategory {
		BASIC, ADVANCED, OTHER, FUN
	}
}
