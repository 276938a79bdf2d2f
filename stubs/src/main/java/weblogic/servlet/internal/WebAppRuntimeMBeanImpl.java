/*
 * Stand-in for the application server's class of the same name: the server can't be had here.
 */
package weblogic.servlet.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runtime MBean of one web application, holding the MBeans of the JAX-RS applications it deploys.
 * <p/>
 * The applications are typed loosely, as their MBean classes belong to the JAX-RS integration
 * deployed on top of the server.
 */
public class WebAppRuntimeMBeanImpl {

    private final List<Object> jaxRsApplications = new CopyOnWriteArrayList<Object>();

    /**
     * Adds the MBean of a deployed JAX-RS application.
     */
    public void addJaxRsApplication(final Object application) {
        jaxRsApplications.add(application);
    }

    /**
     * Removes the MBean of a JAX-RS application that is reloaded or undeployed.
     */
    public void removeJaxRsApplication(final Object application) {
        jaxRsApplications.remove(application);
    }

    /**
     * @return the MBeans of the JAX-RS applications deployed in this web application.
     */
    public List<Object> getJaxRsApplications() {
        return jaxRsApplications;
    }
}
