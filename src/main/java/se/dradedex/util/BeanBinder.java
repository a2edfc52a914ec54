package se.dradedex.util;

import java.awt.Color;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * A bean's properties as strings and back, for keeping them in Preferences or files. Strings, ints,
 * doubles, booleans and colours are bound; a colour is written as #aarrggbb.
 */
public final class BeanBinder {

	private BeanBinder() {
	}

	/**
	 * Every readable property of a bound type, by property name.
	 */
	public static Properties getProperties(Object bean) {
		Properties properties = new Properties();
		for (PropertyDescriptor pd : descriptors(bean)) {
			Method read = pd.getReadMethod();
			if (read == null || !isBound(pd.getPropertyType())) {
				continue;
			}
			Object value = invoke(read, bean);
			if (value != null) {
				properties.put(pd.getName(), toString(value));
			}
		}
		return properties;
	}

	/**
	 * Sets each writable property of a bound type that has a value in the properties; other keys are
	 * left alone.
	 */
	public static void setProperties(Object bean, Properties properties) {
		for (PropertyDescriptor pd : descriptors(bean)) {
			Method write = pd.getWriteMethod();
			String value = properties.getProperty(pd.getName());
			if (write == null || value == null || !isBound(pd.getPropertyType())) {
				continue;
			}
			invoke(write, bean, fromString(value, pd.getPropertyType()));
		}
	}

	private static PropertyDescriptor[] descriptors(Object bean) {
		try {
			return Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object invoke(Method method, Object bean, Object... args) {
		try {
			return method.invoke(bean, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isBound(Class<?> type) {
		return type == String.class || type == int.class || type == Integer.class || type == double.class
				|| type == Double.class || type == boolean.class || type == Boolean.class || type == Color.class;
	}

	private static String toString(Object value) {
		if (value instanceof Color) {
			return String.format("#%08x", ((Color) value).getRGB());
		}
		return value.toString();
	}

	private static Object fromString(String value, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value.trim());
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(value.trim());
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value.trim());
		} else if (type == Color.class) {
			return new Color((int) Long.parseLong(value.trim().substring(1), 16), true);
		}
		return value;
	}
}
