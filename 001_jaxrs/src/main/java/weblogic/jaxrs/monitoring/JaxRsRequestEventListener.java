/*
 * Records one request's statistics across the application, the matched resource, the resource
 * method and the sub-resource locator MBeans. The constructor opens the request on the application
 * MBean. Jersey events then resolve the matched MBeans through the shared monitoring handler, open
 * the request on each, and close them on exception or when the request finishes. Every open and
 * close uses the same request id, and the volatile fields remember which MBeans were opened so
 * only those are closed.
 */
package weblogic.jaxrs.monitoring;

import java.util.Date;
import java.util.UUID;

import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

import weblogic.jaxrs.monitoring.impl.JaxRsResourceMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsResourceMethodMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsSubResourceLocatorMBeanImpl;
import weblogic.jaxrs.monitoring.util.MonitoringUtil;

/**
 * This is {@link RequestEventListener} implementation to record request statistics for the application, its
 * resources, resource methods and sub resource locators.
 */
public class JaxRsRequestEventListener implements RequestEventListener {

    private final JaxRs2MonitoringHandler monitoringHandler;
    /**
     * Key that pairs each addRequest with its addFinishedRequest on every MBean this request
     * touches.
     */
    private long id;

    // the below fields should be volatile
    private volatile JaxRsResourceMBeanImpl resourceMBean;
    /**
     * Resource MBean of the class that owns the matched locator, kept apart from resourceMBean
     * because a locator and the final method can belong to different classes.
     */
    private volatile JaxRsResourceMBeanImpl locatorResourceMBean;
    private volatile JaxRsResourceMethodMBeanImpl resourceMethodMBean;
    private volatile JaxRsSubResourceLocatorMBeanImpl resourceLocatorOnRootResource;


    public JaxRsRequestEventListener(final JaxRs2MonitoringHandler monitoringHandler, final ContainerRequest request) {
        this.monitoringHandler = monitoringHandler;

        // request id taken from the most significant 64 bits of a random UUID
        this.id = UUID.randomUUID().getMostSignificantBits();
        // The application start time uses the same millisecond clock as the end times taken in
        // finishResponse and updateException.
        long requestStartTime = System.currentTimeMillis();

        // application statistics
        this.monitoringHandler.getApplicationMBean().addRequest(id, requestStartTime);
        this.monitoringHandler.getApplicationMBean().setLastHttpMethod(request.getMethod());
        // Requests are counted per HTTP method as well as overall.
        this.monitoringHandler.getApplicationMBean().addRequestCount(request.getMethod());
    }


    @Override
    public void onEvent(final RequestEvent requestEvent) {
        switch (requestEvent.getType()) {
            case RESOURCE_METHOD_START:
                updateResourceMethod(requestEvent);
                break;
            case LOCATOR_MATCHED:
                updateLocator(requestEvent);
                break;
            case ON_EXCEPTION:
                updateException(requestEvent);
                break;
            case EXCEPTION_MAPPER_FOUND:
                // Records the mapper's class through Class.toString, giving a value such as "class
                // x.MyMapper".
                monitoringHandler.getApplicationMBean().setLastErrorMapper(requestEvent.getExceptionMapper().getClass().toString());
                break;
            case FINISHED:
                finishResponse(requestEvent);
                break;
        }
    }

    private void updateLocator(final RequestEvent requestEvent) {
        // Only the first locator match that finds a locator MBean counts; later locator events for
        // the same request return here.
        if (resourceLocatorOnRootResource != null) {
            return;
        }
        ResourceMethod matchedLocator = requestEvent.getUriInfo().getMatchedResourceLocators().get(0);
        Class<?> locatorClass = matchedLocator.getInvocable().getHandler().getHandlerClass();
        locatorResourceMBean = monitoringHandler.getResourceMBean(locatorClass);
        // A handler class without a resource MBean has no monitoring entries, so nothing is opened
        // for it.
        if (locatorResourceMBean == null) { // the request for unknown resource can be ignored
            return;
        }
        // Same millisecond value as System.currentTimeMillis, shared by the resource and locator
        // so both open at one instant.
        long startTime = new Date().getTime();
        locatorResourceMBean.addRequest(id, startTime);
        // get a locator by a key
        resourceLocatorOnRootResource =
                monitoringHandler.getLocatorMBean(locatorClass, MonitoringUtil.getMethodUniqueId(matchedLocator));
        // The resource can be known while the locator id is not, in which case only the resource
        // is opened.
        if (resourceLocatorOnRootResource != null) {
            resourceLocatorOnRootResource.addRequest(id, startTime);
        }
    }

    private void finishResponse(final RequestEvent requestEvent) {
        // Status code statistics are updated only when a response was actually written.
        if (requestEvent.isResponseWritten()) {
            ContainerResponse response = requestEvent.getContainerResponse();
            monitoringHandler.getApplicationMBean().setLastResponseCode(response.getStatus());
            monitoringHandler.getApplicationMBean().addResponseCount(response.getStatus());
        }
        long endTime = System.currentTimeMillis();
        // Each MBean is closed only if it was opened earlier for this request, as shown by its
        // field being set.
        if (resourceMethodMBean != null) {
            resourceMethodMBean.addFinishedRequest(id, endTime);
        }
        if (resourceMBean != null) {
            resourceMBean.addFinishedRequest(id, endTime);
        }
        if (resourceLocatorOnRootResource != null) {
            resourceLocatorOnRootResource.addFinishedRequest(id, endTime);
        }
        if (locatorResourceMBean != null) {
            locatorResourceMBean.addFinishedRequest(id, endTime);
        }
        // The application MBean is always closed, matching the open done in the constructor.
        monitoringHandler.getApplicationMBean().addFinishedRequest(id, endTime);
    }

    private void updateException(final RequestEvent requestEvent) {
        // The last error is recorded on the application MBean.
        monitoringHandler.getApplicationMBean().setLastError(requestEvent.getException());
        long requestEndTime = System.currentTimeMillis();
        // resourceMBean can be closed without its own check because updateResourceMethod only sets
        // resourceMethodMBean after resourceMBean was found.
        if (resourceMethodMBean != null) { // we need to close requests for the last marked Resource
            resourceMethodMBean.addFinishedRequest(id, requestEndTime);
            resourceMBean.addFinishedRequest(id, requestEndTime);
        }
        if (resourceLocatorOnRootResource != null) {
            resourceLocatorOnRootResource.addFinishedRequest(id, requestEndTime);
            // The locator's resource is closed only when the locator itself was opened.
            if (locatorResourceMBean != null) {
                locatorResourceMBean.addFinishedRequest(id, requestEndTime);
            }
        }
    }

    private void updateResourceMethod(final RequestEvent requestEvent) {
        // The match is read before the guard, so matchedResourceMethod must be non-null even on a
        // repeated start event.
        ResourceMethod matchedResourceMethod = requestEvent.getUriInfo().getMatchedResourceMethod();
        Class<?> handlerClass = matchedResourceMethod.getInvocable().getHandler().getHandlerClass();
        // Once a method MBean is opened, later method-start events for this request change
        // nothing.
        if (resourceMethodMBean != null) {
            return;
        }
        resourceMBean = monitoringHandler.getResourceMBean(handlerClass);
        if (resourceMBean == null) { // the request for unknown resource can be ignored
            return;
        }
        long startTime = new Date().getTime();
        resourceMBean.addRequest(id, startTime);

        // get a method by a key
        resourceMethodMBean = monitoringHandler.getMethodMBean(handlerClass,
                MonitoringUtil.getMethodUniqueId(matchedResourceMethod));
        if (resourceMethodMBean != null) {
            resourceMethodMBean.addRequest(id, startTime);
        }
    }
}
