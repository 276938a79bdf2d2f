package weblogic.jaxrs.monitoring.impl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MBean of a resource class of a JAX-RS application, with its resource methods and sub-resource
 * locators.
 */
public class JaxRsResourceMBeanImpl extends JaxRsExecutionStatisticsMBeanImpl {

    private final String resourceType;
    private final String path;
    private final List<JaxRsResourceMethodMBeanImpl> methods = new CopyOnWriteArrayList<JaxRsResourceMethodMBeanImpl>();
    private final List<JaxRsSubResourceLocatorMBeanImpl> locators =
            new CopyOnWriteArrayList<JaxRsSubResourceLocatorMBeanImpl>();

    /**
     * @param name         is the name of the MBean.
     * @param application  is the application the resource belongs to.
     * @param resourceType is "EJB" or "POJO".
     * @param path         is the path of the resource.
     * @param className    is the name of the resource class.
     */
    public JaxRsResourceMBeanImpl(final String name, final JaxRsApplicationMBeanImpl application, final String resourceType,
            final String path, final String className) {
        super(name);
        this.resourceType = resourceType;
        this.path = path;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getPath() {
        return path;
    }

    public void addMethod(final JaxRsResourceMethodMBeanImpl method) {
        methods.add(method);
    }

    public List<JaxRsResourceMethodMBeanImpl> getMethods() {
        return Collections.unmodifiableList(methods);
    }

    public void addLocator(final JaxRsSubResourceLocatorMBeanImpl locator) {
        locators.add(locator);
    }

    public List<JaxRsSubResourceLocatorMBeanImpl> getLocators() {
        return Collections.unmodifiableList(locators);
    }
}
