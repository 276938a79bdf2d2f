/*
 * Application-level Jersey listener that keeps one monitoring handler for the application and
 * gives every request its own request listener. When initialization finishes it unregisters the
 * previous handler's application MBean, if there is one, and builds a new handler; when
 * destruction finishes it only unregisters. The handler field is volatile because request threads
 * read it in onRequest after the initialization event has written it.
 */
package weblogic.jaxrs.monitoring;

import java.util.logging.Logger;

import javax.inject.Inject;

import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.glassfish.jersey.servlet.WebConfig;

import weblogic.management.ManagementException;
import weblogic.servlet.internal.WebAppRuntimeMBeanImpl;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * This is {@link ApplicationEventListener} implementation to create {@link JaxRs2MonitoringHandler} object instance on
 * start up and handle app undeployment event.
 */
public class JaxRsApplicationEventListener implements ApplicationEventListener {

    /**
     * should be volatile
     */
    private volatile JaxRs2MonitoringHandler monitoringHandler;
    private static final Logger LOGGER = Logger.getLogger(JaxRsApplicationEventListener.class.getName());

    @Inject
    private WebConfig webConfig;

    @Override
    public void onEvent(final ApplicationEvent applicationEvent) {
        // Every other application event type is ignored.
        switch (applicationEvent.getType()) {
            case INITIALIZATION_FINISHED:
                // Unregistering first keeps a repeated initialization event from leaving the
                // earlier application MBean registered alongside the new one.
                unRegister();
                createMonitoredObjects(applicationEvent);
                break;
            case DESTROY_FINISHED:
                unRegister();
                break;
        }
    }

    private void unRegister() {
        if (monitoringHandler != null && monitoringHandler.getApplicationMBean() != null) {
            try {
                monitoringHandler.getApplicationMBean().unregister();
            }
            //The MBean might be not registered or already undeployed, important that no exception break the flow
            catch (Exception e) {
                // Failures are only logged at fine level so an unregistered or already-removed
                // MBean cannot stop initialization or shutdown.
                LOGGER.fine("Unregister failed for existing application MBean: " + e.getMessage());
            }
        }
    }

    private void createMonitoredObjects(final ApplicationEvent applicationEvent) {
        // The cast requires the servlet context to be WebLogic's WebAppServletContext; any other
        // context fails with ClassCastException.
        WebAppServletContext wlsSc = (WebAppServletContext) webConfig.getServletContext();
        WebAppRuntimeMBeanImpl webApp = wlsSc.getRuntimeMBean();
        String name = webConfig.getName();
        try {
            monitoringHandler = new JaxRs2MonitoringHandler(name, webApp, applicationEvent.getResourceConfig(),
                    applicationEvent.getResourceModel());
        } catch (ManagementException me) {
            String err = "Application MBean not initialized for + " + name;
            LOGGER.warning(err);
            // The checked exception is rethrown unchecked so it can leave onEvent, which declares
            // no exceptions.
            throw new RuntimeException(err, me);
        }
    }

    @Override
    public RequestEventListener onRequest(final RequestEvent requestEvent) {
        // Needs monitoringHandler to be set by an earlier INITIALIZATION_FINISHED, because the
        // request listener's constructor reads the application MBean from it.
        return new JaxRsRequestEventListener(monitoringHandler, requestEvent.getContainerRequest());
    }
}
