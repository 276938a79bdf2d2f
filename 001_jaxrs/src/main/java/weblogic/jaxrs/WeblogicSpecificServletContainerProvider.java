/*
 * Hooks into Jersey's servlet container lifecycle only at the configure step. There it adds the
 * monitoring application listener and a chunked output writer to the ResourceConfig it is handed,
 * while the pre-init, post-init and register callbacks do nothing.
 */
package weblogic.jaxrs;

import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.internal.spi.ServletContainerProvider;

import weblogic.jaxrs.monitoring.JaxRsApplicationEventListener;

/**
 * Provider of WeblogicSpecific classes.
 */
public class WeblogicSpecificServletContainerProvider implements ServletContainerProvider {

    @Override
    public void preInit(final ServletContext servletContext, final Set<Class<?>> containerClasses) throws ServletException {
    }

    @Override
    public void postInit(final ServletContext servletContext, final Set<Class<?>> containerClasses, final Set<String> containers) throws ServletException {

    }

    @Override
    public void onRegister(final ServletContext servletContext, final Set<String> containers) throws ServletException {
    }

    @Override
    public void configure(final ResourceConfig config) throws ServletException {
        // Registering by class rather than by instance leaves creation to Jersey, which is what
        // fills the listener's injected WebConfig field.
        config.register(JaxRsApplicationEventListener.class);
        config.register(ChunkedOutputWriter.class);
    }
}
