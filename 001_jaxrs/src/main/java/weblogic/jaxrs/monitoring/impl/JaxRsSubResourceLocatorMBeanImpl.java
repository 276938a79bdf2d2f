package weblogic.jaxrs.monitoring.impl;

import java.lang.reflect.Method;

/**
 * MBean of a sub-resource locator.
 */
public class JaxRsSubResourceLocatorMBeanImpl extends JaxRsExecutionStatisticsMBeanImpl {

    /**
     * @param name       is the name of the MBean, the Java method name made unique in its resource.
     * @param resource   is the resource the locator belongs to.
     * @param javaMethod is the Java method of the locator.
     * @param path       is the path of the locator.
     */
    public JaxRsSubResourceLocatorMBeanImpl(final String name, final JaxRsResourceMBeanImpl resource,
            final Method javaMethod, final String path) {
        super(name);
    }
}
