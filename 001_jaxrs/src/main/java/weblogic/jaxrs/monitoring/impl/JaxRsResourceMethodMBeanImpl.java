package weblogic.jaxrs.monitoring.impl;

import java.lang.reflect.Method;

/**
 * MBean of a resource method or sub-resource method.
 */
public class JaxRsResourceMethodMBeanImpl extends JaxRsExecutionStatisticsMBeanImpl {

    private final String httpMethod;
    private final String[] consumes;
    private final String[] produces;

    /**
     * @param name           is the name of the MBean, the Java method name made unique in its resource.
     * @param resource       is the resource the method belongs to.
     * @param javaMethod     is the Java method handling the requests.
     * @param path           is the path of a sub-resource method, {@code null} for a resource method.
     * @param httpMethod     is the HTTP method served.
     * @param resourceMethod is {@code true} for a resource method, {@code false} for a sub-resource method.
     * @param consumes       are the consumed media types.
     * @param produces       are the produced media types.
     */
    public JaxRsResourceMethodMBeanImpl(final String name, final JaxRsResourceMBeanImpl resource, final Method javaMethod,
            final String path, final String httpMethod, final boolean resourceMethod, final String[] consumes,
            final String[] produces) {
        super(name);
        this.httpMethod = httpMethod;
        this.consumes = consumes;
        this.produces = produces;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String[] getConsumes() {
        return consumes;
    }

    public String[] getProduces() {
        return produces;
    }
}
