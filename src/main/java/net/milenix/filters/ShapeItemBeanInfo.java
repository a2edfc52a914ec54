/*
 * Supplies the bean descriptor for ShapeItem, attaching a StablePersistenceDelegate under the
 * persistenceDelegate key that java.beans encoders consult.
 */
package net.milenix.filters;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class ShapeItemBeanInfo extends SimpleBeanInfo
{

    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor descriptor = new BeanDescriptor(ShapeItem.class);
        descriptor.setValue("persistenceDelegate", new StablePersistenceDelegate(ShapeItem.class));
        return descriptor;
    }
}
