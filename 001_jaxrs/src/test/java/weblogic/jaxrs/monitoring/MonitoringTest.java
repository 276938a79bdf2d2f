/*
 * Starts Jetty on a free localhost port with a servlet context that the application server's
 * WebAppServletContext backs, lets Jersey's servlet initializer deploy App with its resources and
 * exception mapper, and then checks the monitoring MBeans it builds. Each test gets a fresh server
 * from start and stop, so MBean counts never carry over between tests. The tests reach the MBeans
 * only through the runtime MBean of that servlet context. The statistics are driven by real HTTP
 * requests sent by request(), and the counts asserted are traced from exactly those requests.
 */
package weblogic.jaxrs.monitoring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.glassfish.jersey.server.ChunkedOutput;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import weblogic.jaxrs.monitoring.impl.JaxRsApplicationMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsExecutionStatisticsMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsResourceMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsResourceMethodMBeanImpl;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * Monitoring of a web application served by Jetty with the servlet context of the application server,
 * set up by Jersey's servlet initializer and the providers registered in META-INF/services.
 */
public class MonitoringTest {

    /**
     * The application path is why request() puts every URL under "/api/". The class name becomes
     * the application MBean's name.
     */
    @ApplicationPath("api")
    public static class App extends Application {
    }

    @Path("pojo")
    public static class PojoResource {

        @GET
        public String get() {
            return "pojo";
        }

        /**
         * An overload of get, so its MBean is named "get_1" to stay unique in the resource. No
         * test sends a request that this method serves, so its statistics stay at zero.
         */
        @GET
        @Path("{id}")
        public String get(@PathParam("id") final String id) {
            return id;
        }

        @POST
        @Consumes("text/plain")
        @Produces("text/html")
        public String post(final String body) {
            return body;
        }

        /**
         * The exception goes to FailureMapper, which answers 409. The application records the
         * error and the mapper, and this method's request is counted once, although it is closed
         * on the exception and finished again.
         */
        @GET
        @Path("fail")
        public String fail() {
            throw new IllegalStateException("failed");
        }

        /**
         * With no HTTP method annotation this is a sub-resource locator, the only one of the
         * class. GET pojo/sub counts one request here, while SubResource.get has no MBean under
         * PojoResource.
         */
        @Path("sub")
        public SubResource locator() {
            return new SubResource();
        }

        @GET
        @Path("chunks")
        public ChunkedOutput<String> chunks() {
            // The output is returned before any chunk exists, and ChunkedOutputWriter only flushes
            // the headers. The thread then writes three chunks 20 ms apart and closes the output,
            // which ends the response with "chunk 1;chunk 2;chunk 3;".
            final ChunkedOutput<String> output = new ChunkedOutput<String>(String.class);
            new Thread(() -> {
                try {
                    for (int i = 1; i <= 3; i++) {
                        output.write("chunk " + i + ";");
                        Thread.sleep(20);
                    }
                    output.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            return output;
        }
    }

    public static class SubResource {

        @GET
        public String get() {
            return "sub";
        }
    }

    /**
     * Only this annotation makes MonitoringUtil.isEJB true, which gives the resource type "EJB"
     * instead of "POJO".
     */
    @Stateless
    @Path("ejb")
    public static class EjbResource {

        @GET
        public String get() {
            return "ejb";
        }
    }

    @Provider
    public static class FailureMapper implements ExceptionMapper<IllegalStateException> {

        @Override
        public Response toResponse(final IllegalStateException exception) {
            return Response.status(409).build();
        }
    }

    private Server server;
    private ServletContextHandler webApp;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; request() reads it back from the connector.
        server = new Server(new InetSocketAddress("localhost", 0));
        // The instance initializer swaps in the application server's servlet context before start,
        // so the initializer and getServletContext() both see a WebAppServletContext, and
        // applications() can cast to it.
        webApp = new ServletContextHandler() {
            {
                _scontext = new WebAppServletContext(this);
            }
        };
        // The classes are handed to the initializer as if scanning had found them; App's
        // @ApplicationPath makes it deploy a servlet named after App.
        webApp.addEventListener(ContainerInitializer.asContextListener(new JerseyServletContainerInitializer())
                .addClasses(App.class, PojoResource.class, EjbResource.class, FailureMapper.class));
        server.setHandler(webApp);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void startUpBuildsTheMBeanTree() {
        final JaxRsApplicationMBeanImpl app = application();
        assertEquals(App.class.getName(), app.getName());
        // The registered classes include the providers found on the class path as well as the
        // resource classes.
        final String registered = app.getResourceConfigMBean().getProperties().getProperty("Registered classes");
        assertTrue(registered, registered.contains(PojoResource.class.getName())
                && registered.contains("weblogic.jaxrs.ChunkedOutputWriter")
                && registered.contains(JaxRsApplicationEventListener.class.getName()));

        final JaxRsResourceMBeanImpl pojo = resource(app, PojoResource.class);
        assertEquals("POJO", pojo.getResourceType());
        assertEquals("pojo", pojo.getPath());
        final JaxRsResourceMBeanImpl ejb = resource(app, EjbResource.class);
        assertEquals("EJB", ejb.getResourceType());
        assertEquals("ejb", ejb.getPath());

        // Keyed by MBean name; a name seen twice would keep only the last MBean.
        final Map<String, JaxRsResourceMethodMBeanImpl> methods = byName(pojo.getMethods());
        assertTrue(methods.keySet().toString(), methods.keySet().containsAll(
                Arrays.asList("get", "get_1", "post", "fail", "chunks")));
        assertEquals("locator", pojo.getLocators().get(0).getName());
        assertArrayEquals(new String[] {"text/plain"}, methods.get("post").getConsumes());
        assertArrayEquals(new String[] {"text/html"}, methods.get("post").getProduces());
    }

    @Test
    public void requestsAreCounted() throws Exception {
        // Four requests, three GET and one POST, answering 200, 200, 200 and 409 in that order. So
        // the last method is GET, the last status is 409, and the application and PojoResource
        // each see all four requests.
        assertEquals("pojo", request("GET", "pojo", 200));
        assertEquals("sub", request("GET", "pojo/sub", 200));
        assertEquals("body", request("POST", "pojo", 200));
        request("GET", "pojo/fail", 409);

        final JaxRsApplicationMBeanImpl app = application();
        assertEquals(Long.valueOf(3), app.getRequestCounts().get("GET"));
        assertEquals(Long.valueOf(1), app.getRequestCounts().get("POST"));
        assertEquals(Long.valueOf(3), app.getResponseCounts().get(200));
        assertEquals(Long.valueOf(1), app.getResponseCounts().get(409));
        assertEquals("GET", app.getLastHttpMethod());
        assertEquals(409, app.getLastResponseCode());
        assertTrue(String.valueOf(app.getLastError()).contains("IllegalStateException: failed"));
        assertTrue(app.getLastErrorMapper(), app.getLastErrorMapper().contains(FailureMapper.class.getName()));
        assertStatistics(app, 4);

        final JaxRsResourceMBeanImpl pojo = resource(app, PojoResource.class);
        assertStatistics(pojo, 4);
        final Map<String, JaxRsResourceMethodMBeanImpl> methods = byName(pojo.getMethods());
        // Only GET pojo reaches get; GET pojo/fail and GET pojo/sub go to fail and to the locator.
        assertStatistics(methods.get("get"), 1);
        assertStatistics(methods.get("get_1"), 0);
        assertStatistics(methods.get("post"), 1);
        // closed on the exception and again when finished: counted once
        assertStatistics(methods.get("fail"), 1);
        assertStatistics(pojo.getLocators().get(0), 1);
    }

    @Test
    public void reloadReplacesAndUndeployRemovesTheApplication() throws Exception {
        final JaxRsApplicationMBeanImpl before = application();
        // The initializer registered the servlet under App's class name; reload with a copy of the
        // configuration builds a new application MBean in place of the old one, still exactly one.
        final ServletContainer container =
                (ServletContainer) webApp.getServletHandler().getServlet(App.class.getName()).getServlet();
        container.reload(new ResourceConfig(container.getConfiguration()));
        assertNotSame(before, application());

        // Stopping the context undeploys the application, which takes its MBean out of the web
        // application.
        webApp.stop();
        assertTrue(applications().isEmpty());
    }

    @Test
    public void chunkedOutputDeliversChunksInOrder() throws Exception {
        // The body holds the chunks in the order the writer thread wrote them.
        assertEquals("chunk 1;chunk 2;chunk 3;", request("GET", "pojo/chunks", 200));
    }

    /**
     * Every request sent has finished before this runs, so the request count equals the
     * execution-time count. Low ≤ average ≤ high also holds at zero requests, where all three are
     * 0.
     */
    private static void assertStatistics(final JaxRsExecutionStatisticsMBeanImpl statistics, final long requests) {
        assertEquals(requests, statistics.getRequestCount());
        assertEquals(requests, statistics.getExecutionTimeCount());
        assertTrue(statistics.getExecutionTimeLow() <= statistics.getExecutionTimeAverage());
        assertTrue(statistics.getExecutionTimeAverage() <= statistics.getExecutionTimeHigh());
    }

    private List<Object> applications() {
        return ((WebAppServletContext) webApp.getServletContext()).getRuntimeMBean().getJaxRsApplications();
    }

    private JaxRsApplicationMBeanImpl application() {
        // The tests expect exactly one application per web application.
        assertEquals(1, applications().size());
        return (JaxRsApplicationMBeanImpl) applications().get(0);
    }

    private static JaxRsResourceMBeanImpl resource(final JaxRsApplicationMBeanImpl app, final Class<?> resourceClass) {
        for (final JaxRsResourceMBeanImpl resource : app.getResourceMBeans()) {
            // Resource MBeans are named by the resource's class name.
            if (resource.getName().equals(resourceClass.getName())) {
                return resource;
            }
        }
        throw new AssertionError("no MBean of " + resourceClass);
    }

    private static Map<String, JaxRsResourceMethodMBeanImpl> byName(final List<JaxRsResourceMethodMBeanImpl> methods) {
        final Map<String, JaxRsResourceMethodMBeanImpl> byName = new HashMap<String, JaxRsResourceMethodMBeanImpl>();
        for (final JaxRsResourceMethodMBeanImpl method : methods) {
            byName.put(method.getName(), method);
        }
        return byName;
    }

    private String request(final String method, final String path, final int status) throws Exception {
        final int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        final HttpURLConnection connection =
                (HttpURLConnection) new URL("http://localhost:" + port + "/api/" + path).openConnection();
        connection.setRequestMethod(method);
        // post() consumes text/plain, so the body "body" must carry that type to match, and it
        // comes back unchanged.
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream out = connection.getOutputStream()) {
                out.write("body".getBytes(StandardCharsets.UTF_8));
            }
        }
        // The status is checked first, because only then is it known which stream holds the body.
        assertEquals(status, connection.getResponseCode());
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Statuses from 400 up are read from the error stream, which may be null;
        // try-with-resources skips a null resource and the loop's null check ends at once, giving
        // an empty body.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            final byte[] buffer = new byte[256];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; in != null && (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        return body.toString("UTF-8");
    }
}
