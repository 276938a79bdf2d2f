package weblogic.jaxrs.monitoring.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.servlet.internal.WebAppRuntimeMBeanImpl;

/**
 * MBean of a JAX-RS application, the root of the tree of its resources, resource methods and
 * sub-resource locators, with the statistics of the requests it serves.
 */
public class JaxRsApplicationMBeanImpl extends JaxRsExecutionStatisticsMBeanImpl {

    private final WebAppRuntimeMBeanImpl webApp;
    private final List<JaxRsResourceMBeanImpl> resources = new CopyOnWriteArrayList<JaxRsResourceMBeanImpl>();
    private final ConcurrentMap<String, Long> requestCounts = new ConcurrentHashMap<String, Long>();
    private final ConcurrentMap<Integer, Long> responseCounts = new ConcurrentHashMap<Integer, Long>();
    private volatile JaxRsResourceConfigTypeMBeanImpl resourceConfig;
    private volatile String lastHttpMethod;
    private volatile int lastResponseCode;
    private volatile Throwable lastError;
    private volatile String lastErrorMapper;

    /**
     * @param name     is the name of the application.
     * @param webApp   is the runtime MBean of the web application deploying the application.
     * @param register is {@code true} to add the application to the web application at once, else the
     *                 caller adds it with {@link WebAppRuntimeMBeanImpl#addJaxRsApplication(Object)} when
     *                 the tree is complete.
     */
    public JaxRsApplicationMBeanImpl(final String name, final WebAppRuntimeMBeanImpl webApp, final boolean register) {
        super(name);
        this.webApp = webApp;
        if (register) {
            webApp.addJaxRsApplication(this);
        }
    }

    /**
     * Takes the application out of its web application, when it is reloaded or undeployed.
     */
    public void unregister() {
        webApp.removeJaxRsApplication(this);
    }

    public void setResourceConfigMBean(final JaxRsResourceConfigTypeMBeanImpl resourceConfig) {
        this.resourceConfig = resourceConfig;
    }

    public JaxRsResourceConfigTypeMBeanImpl getResourceConfigMBean() {
        return resourceConfig;
    }

    public void addResourceMBean(final JaxRsResourceMBeanImpl resource) {
        resources.add(resource);
    }

    public List<JaxRsResourceMBeanImpl> getResourceMBeans() {
        return Collections.unmodifiableList(resources);
    }

    public void setLastHttpMethod(final String httpMethod) {
        this.lastHttpMethod = httpMethod;
    }

    public String getLastHttpMethod() {
        return lastHttpMethod;
    }

    /**
     * Counts a request of the given HTTP method.
     */
    public void addRequestCount(final String httpMethod) {
        requestCounts.merge(httpMethod, 1L, Long::sum);
    }

    /**
     * @return the count of requests per HTTP method.
     */
    public Map<String, Long> getRequestCounts() {
        return Collections.unmodifiableMap(requestCounts);
    }

    public void setLastResponseCode(final int status) {
        this.lastResponseCode = status;
    }

    public int getLastResponseCode() {
        return lastResponseCode;
    }

    /**
     * Counts a response of the given status.
     */
    public void addResponseCount(final int status) {
        responseCounts.merge(status, 1L, Long::sum);
    }

    /**
     * @return the count of responses per status.
     */
    public Map<Integer, Long> getResponseCounts() {
        return Collections.unmodifiableMap(responseCounts);
    }

    public void setLastError(final Throwable error) {
        this.lastError = error;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public void setLastErrorMapper(final String errorMapper) {
        this.lastErrorMapper = errorMapper;
    }

    public String getLastErrorMapper() {
        return lastErrorMapper;
    }
}
