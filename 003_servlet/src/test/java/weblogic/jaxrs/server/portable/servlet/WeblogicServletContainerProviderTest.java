/*
 * Starts embedded Jetty with Jersey's servlet container initializer fed a chosen set of classes.
 * It then checks which Jersey servlet gets registered, under what name, mapping and packages, and
 * that its resources answer over HTTP. Each test calls start once on the shared server, which adds
 * the initializer as a context listener, installs the web application and starts Jetty. stop runs
 * after every test. The get helper reads a response line from a path relative to the server's URI.
 */
package weblogic.jaxrs.server.portable.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.glassfish.jersey.examples.servlet.ExampleResource;
import org.glassfish.jersey.server.wadl.internal.WadlResource;
import org.glassfish.jersey.servlet.ServletContainer;
import org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer;
import org.junit.After;
import org.junit.Test;

/**
 * Web applications started by Jetty and Jersey's servlet initializer, which calls the provider
 * registered in META-INF/services.
 */
public class WeblogicServletContainerProviderTest {

    @Path("user")
    public static class UserResource {

        @GET
        public String get() {
            return "user";
        }
    }

    @ApplicationPath("app")
    public static class App extends Application {
    }

    @Provider
    public static class NotAResource {
    }

    /**
     * Port 0 lets the system pick a free port, so the tests read the actual address from the
     * server's URI instead of a fixed number.
     */
    private final Server server = new Server(new InetSocketAddress("localhost", 0));

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private ServletContext start(final ServletContextHandler webApp, final Class<?>... classes) throws Exception {
        // The initializer must be listening before the server starts, because it runs while the
        // context starts and registers its servlet then.
        webApp.addEventListener(ContainerInitializer.asContextListener(new JerseyServletContainerInitializer())
                .addClasses(classes));
        server.setHandler(webApp);
        server.start();
        return webApp.getServletContext();
    }

    private String get(final String path) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new URL(server.getURI() + path).openStream(), StandardCharsets.UTF_8))) {
            // Only the first line is returned, which is enough for the one-word bodies of these
            // resources.
            return in.readLine();
        }
    }

    @Test
    public void registersJerseyServletForTheUserPackages() throws Exception {
        // WadlResource and NotAResource are passed alongside the two resources to see which
        // packages end up in the registration.
        final ServletRegistration jersey = start(new ServletContextHandler(),
                UserResource.class, ExampleResource.class, WadlResource.class, NotAResource.class)
                .getServletRegistration("Jersey");

        assertEquals(ServletContainer.class.getName(), jersey.getClassName());
        assertEquals(Collections.singletonList("/resources/*"), jersey.getMappings());
        final String packages = jersey.getInitParameter("jersey.config.server.provider.packages");
        // Compared as sets, so the order of the semicolon-separated packages doesn't matter. Only
        // the packages of UserResource and ExampleResource may appear, not WadlResource's, and
        // NotAResource adds nothing as it shares UserResource's package.
        assertEquals(new HashSet<String>(Arrays.asList(UserResource.class.getPackage().getName(),
                ExampleResource.class.getPackage().getName())), new HashSet<String>(Arrays.asList(packages.split(";"))));
        assertEquals("user", get("resources/user"));
        assertEquals("example", get("resources/example"));
    }

    @Test
    public void applicationWithJerseyServletGetsNoOther() throws Exception {
        final ServletContext context = start(new ServletContextHandler(), App.class, UserResource.class);
        // An Application subclass makes the initializer register a servlet named after that class,
        // and then the default Jersey servlet is not added.
        assertNotNull(context.getServletRegistration(App.class.getName()));
        assertNull(context.getServletRegistration("Jersey"));
    }

    @Test
    public void takenServletNameGetsSuffix() throws Exception {
        final ServletContextHandler webApp = new ServletContextHandler();
        webApp.addServlet(new ServletHolder("Jersey", new HttpServlet() {
        }), "/other/*");
        final ServletRegistration jersey = start(webApp, UserResource.class).getServletRegistration("Jersey_new");

        assertEquals(Collections.singletonList("/resources/*"), jersey.getMappings());
        assertEquals("user", get("resources/user"));
    }

    @Test
    public void noResourcesNoServlet() throws Exception {
        // A class that is only a provider is no resource, so no servlet is registered.
        assertNull(start(new ServletContextHandler(), NotAResource.class).getServletRegistration("Jersey"));
    }
}
