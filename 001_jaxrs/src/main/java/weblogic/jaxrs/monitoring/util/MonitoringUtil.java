package weblogic.jaxrs.monitoring.util;

import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;

import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;

/**
 * Helpers shared by the monitoring handler and the request listeners.
 */
public final class MonitoringUtil {

    private MonitoringUtil() {
    }

    /**
     * @return {@code true} when the resource class is a session bean, else {@code false}.
     */
    public static boolean isEJB(final Class<?> resourceClass) {
        return resourceClass.isAnnotationPresent(Stateless.class)
                || resourceClass.isAnnotationPresent(Stateful.class)
                || resourceClass.isAnnotationPresent(Singleton.class);
    }

    /**
     * Identifies a resource method or sub-resource locator: the same string for the method of the
     * resource model built at start-up and for the one matched at request time, and different strings
     * for the different methods and locators of one class.
     */
    public static String getMethodUniqueId(final ResourceMethod method) {
        final Resource parent = method.getParent();
        return method.getHttpMethod()
                + " " + (parent == null ? null : parent.getPath())
                + " " + method.getInvocable().getHandlingMethod()
                + " consumes " + method.getConsumedTypes()
                + " produces " + method.getProducedTypes();
    }
}
