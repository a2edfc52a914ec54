package net.milenix.filters;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean info for {@link AdjustPlugin}, supplying a {@link StablePersistenceDelegate} for persistence.
 */
public class AdjustPluginBeanInfo extends SimpleBeanInfo {

	@Override
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor descriptor = new BeanDescriptor(AdjustPlugin.class);
		// java.beans encoders look up this "persistenceDelegate" descriptor attribute to decide
		// how instances are written.
		descriptor.setValue("persistenceDelegate", new StablePersistenceDelegate(AdjustPlugin.class, BasicFilter.class));
		return descriptor;
	}

}
