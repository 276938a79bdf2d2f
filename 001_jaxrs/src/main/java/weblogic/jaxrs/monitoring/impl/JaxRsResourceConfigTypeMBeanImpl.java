package weblogic.jaxrs.monitoring.impl;

import java.util.Properties;

/**
 * MBean of the resource configuration of a JAX-RS application.
 */
public class JaxRsResourceConfigTypeMBeanImpl {

    private final Properties properties;

    /**
     * @param application is the application configured.
     * @param properties  are the configuration properties, such as the registered classes.
     * @param className   is the class name of the resource configuration.
     */
    public JaxRsResourceConfigTypeMBeanImpl(final JaxRsApplicationMBeanImpl application, final Properties properties,
            final String className) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
