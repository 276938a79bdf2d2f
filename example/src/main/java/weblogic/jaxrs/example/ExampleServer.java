/*
 * Builds one Jetty web application whose servlet context is a WebAppServletContext, lets Jersey's
 * servlet initializer set it up from the resource class names given, and serves it until the
 * process is stopped. A shutdown hook reads the context's runtime MBean and walks each JAX-RS
 * application down to its resources, resource methods and sub-resource locators. It prints their
 * counters and timings, and then stops Jetty.
 */
package weblogic.jaxrs.example;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer;

import weblogic.jaxrs.monitoring.impl.JaxRsApplicationMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsExecutionStatisticsMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsResourceMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsResourceMethodMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsSubResourceLocatorMBeanImpl;
import weblogic.servlet.internal.WebAppRuntimeMBeanImpl;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * Starts one web application in embedded Jetty, standing in for the application server's web
 * container, and prints its monitoring statistics when stopped.
 * <p/>
 * Arguments: the port (8080 when none), then the names of the web application's resource classes
 * ({@link ExampleResource} when none).
 */
public final class ExampleServer {

    private static final int DEFAULT_PORT = 8080;

    private ExampleServer() {
    }

    public static void main(final String[] args) throws Exception {
        // For example, arguments 9090 a.B c.D give port 9090 and classes a.B and c.D; no arguments
        // give 8080 and ExampleResource; a port that isn't a number throws NumberFormatException.
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final String[] classes = args.length > 1
                ? Arrays.copyOfRange(args, 1, args.length) : new String[] {ExampleResource.class.getName()};

        final Server server = new Server(new InetSocketAddress("localhost", port));
        final ServletContextHandler webApp = new ServletContextHandler() {
            {
                // Set in an instance initializer, which runs after the handler's own constructor,
                // so the context is replaced before the server starts; the cast in the shutdown
                // hook relies on it.
                _scontext = new WebAppServletContext(this);
            }
        };
        // Jersey's initializer gets the resource classes, as a container does for its @HandlesTypes
        webApp.addEventListener(ContainerInitializer.asContextListener(new JerseyServletContainerInitializer())
                .addClasses(classes));
        server.setHandler(webApp);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            printStatistics(((WebAppServletContext) webApp.getServletContext()).getRuntimeMBean());
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        server.start();
        System.out.println("Serving " + server.getURI() + "resources/ (Ctrl-C stops and prints the statistics)");
        // join blocks the main thread until Jetty stops, which happens from the shutdown hook.
        server.join();
    }

    private static void printStatistics(final WebAppRuntimeMBeanImpl webApp) {
        for (final Object application : webApp.getJaxRsApplications()) {
            // The list is typed as Object, so each entry is cast; anything else added to it would
            // fail here with ClassCastException.
            final JaxRsApplicationMBeanImpl app = (JaxRsApplicationMBeanImpl) application;
            System.out.println("Application " + app.getName() + ": requests per HTTP method " + app.getRequestCounts()
                    + ", responses per status " + app.getResponseCounts() + ", last error " + app.getLastError()
                    + ", last error mapper " + app.getLastErrorMapper());
            // Indentation marks the level: two spaces for the application total and its resources,
            // four for their methods and locators.
            print("  all requests", app);
            for (final JaxRsResourceMBeanImpl resource : app.getResourceMBeans()) {
                print("  resource " + resource.getName() + " (" + resource.getResourceType() + ", " + resource.getPath()
                        + ")", resource);
                for (final JaxRsResourceMethodMBeanImpl method : resource.getMethods()) {
                    print("    method " + method.getHttpMethod() + " " + method.getName(), method);
                }
                for (final JaxRsSubResourceLocatorMBeanImpl locator : resource.getLocators()) {
                    print("    locator " + locator.getName(), locator);
                }
            }
        }
    }

    private static void print(final String label, final JaxRsExecutionStatisticsMBeanImpl statistics) {
        // The average is shown with one decimal, so 12.345 prints as 12.3; the other values go
        // through %d.
        System.out.printf("%s: %d requests; execution times of %d finished: total %d ms, min %d ms, max %d ms,"
                        + " average %.1f ms%n", label, statistics.getRequestCount(), statistics.getExecutionTimeCount(),
                statistics.getExecutionTimeTotal(), statistics.getExecutionTimeLow(), statistics.getExecutionTimeHigh(),
                statistics.getExecutionTimeAverage());
    }
}
