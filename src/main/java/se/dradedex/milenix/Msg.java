package se.dradedex.milenix;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts. Each package keeps its own in a texts.properties bundle; a key that is
 * missing shows as the key itself.
 */
public final class Msg {

	private static final String BUNDLE = "texts";

	private Msg() {
	}

	/**
	 * A text from the bundle in the package of the given object (or class), then from the
	 * program's own bundle.
	 */
	public static String getString(Object context, String key) {
		Class<?> type = context instanceof Class ? (Class<?>) context : context.getClass();
		String text = find(type.getPackageName() + "." + BUNDLE, key);
		return text != null ? text : get(key);
	}

	/**
	 * A text from the program's own bundle.
	 */
	public static String get(String key) {
		String text = find(Msg.class.getPackageName() + "." + BUNDLE, key);
		return text != null ? text : key;
	}

	private static String find(String bundle, String key) {
		try {
			return ResourceBundle.getBundle(bundle).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
