/*
 * Gives TextBox bean metadata whose descriptor carries the delegate that java.beans encoders, such
 * as XMLEncoder, look up under the "persistenceDelegate" key.
 */
package net.milenix.filters;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean info that sets a StablePersistenceDelegate for TextBox.
 */
public class TextBoxBeanInfo extends SimpleBeanInfo {

    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor descriptor = new BeanDescriptor(TextBox.class);
        // Each call builds a new descriptor and delegate.
        descriptor.setValue("persistenceDelegate",
                new StablePersistenceDelegate(TextBox.class));
        return descriptor;
    }
}
