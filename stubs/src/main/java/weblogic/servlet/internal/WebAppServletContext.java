/*
 * Stand-in for the application server's class of the same name: the server can't be had here, and
 * embedded Jetty serves as its web container.
 */
package weblogic.servlet.internal;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The servlet context of one web application, holding the web application's runtime MBean.
 * <p/>
 * Whoever creates the web application installs it as the servlet context of its
 * {@link ServletContextHandler}.
 */
public class WebAppServletContext extends ServletContextHandler.Context {

    private final WebAppRuntimeMBeanImpl runtimeMBean = new WebAppRuntimeMBeanImpl();

    /**
     * Creates the servlet context of the web application that the given handler serves.
     *
     * @param handler is the Jetty handler of the web application.
     */
    public WebAppServletContext(final ServletContextHandler handler) {
        handler.super();
    }

    /**
     * @return the runtime MBean of this web application.
     */
    public WebAppRuntimeMBeanImpl getRuntimeMBean() {
        return runtimeMBean;
    }
}
