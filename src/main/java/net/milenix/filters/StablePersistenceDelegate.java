package net.milenix.filters;

import java.awt.Color;
import java.beans.BeanInfo;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.Statement;

/** A persistence delegate that writes a bean's resolved property state: every readable and writable,
 *  non-transient property is written back explicitly through its setter, with a fresh copy of the value. */
final class StablePersistenceDelegate extends DefaultPersistenceDelegate {

  private final Class<?> beanClass;
  private final Class<?> stopClass;

  /** @param beanClass only instances of exactly this class get their properties written here. */
  StablePersistenceDelegate(Class<?> beanClass) {
    this(beanClass, null);
  }

  /** @param stopClass where the property walk ends, exclusive — like
   *  {@link java.beans.Introspector#getBeanInfo(Class, Class)}; null walks the whole hierarchy. */
  StablePersistenceDelegate(Class<?> beanClass, Class<?> stopClass) {
    this.beanClass = beanClass;
    this.stopClass = stopClass;
  }

  @Override
  protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
    // super.initialize is never called, so only the statements written below are emitted for this
    // instance.
    if (type != beanClass) // other types and subclasses get nothing written here
      return;
    try {
      BeanInfo info = stopClass == null ? Introspector.getBeanInfo(beanClass)
          : Introspector.getBeanInfo(beanClass, stopClass);
      for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
        // Read-only and write-only properties can't round-trip, so they are skipped.
        if (pd.getReadMethod() == null || pd.getWriteMethod() == null)
          continue;
        // Descriptors flagged "transient", the java.beans convention, are left out.
        if (Boolean.TRUE.equals(pd.getValue("transient")))
          continue;
        try {
          Object value = pd.getReadMethod().invoke(oldInstance);
          // a new, equal value rather than the shared instance
          out.writeStatement(new Statement(oldInstance, pd.getWriteMethod().getName(),
              new Object[] {fresh(value)}));
        } catch (Exception ex) {
          // A failing property is reported and the walk goes on with the next one.
          out.getExceptionListener().exceptionThrown(ex);
        }
      }
    } catch (Exception ex) {
      // Introspection failed, so no properties are written for this instance.
      out.getExceptionListener().exceptionThrown(ex);
    }
  }

  /** A brand-new instance with the same value for colors, strings, doubles, booleans and integers;
   *  anything else is returned as is. */
  static Object fresh(Object v) {
    if (v instanceof Color) // keep the alpha channel
      return new Color(((Color) v).getRGB(), true);
    if (v instanceof String)
      return new String((String) v);
    if (v instanceof Double)
      return (double) (Double) v;
    try {
      if (v instanceof Boolean)
        return Boolean.class.getConstructor(boolean.class).newInstance(v);
      if (v instanceof Integer)
        return Integer.class.getConstructor(int.class).newInstance(v);
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      // fall through: hand over the original value
    }
    return v;
  }
}
