/*
 * Starts one Jersey server on Jetty for the whole class, whose echo resource answers the value of
 * a request header named by a query parameter. This lets each test read back what the client
 * actually sent. The tests check several things. ClientBuilder yields the Weblogic client types,
 * and builder settings reach the built client. Providers listed in jaxrs-client.properties act on
 * every client. WeblogicClientFeature implementations run on clients and again on each request of
 * a target. A link's type becomes the Accept header.
 */
package weblogic.jaxrs.client.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Link;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.jaxrs.client.spi.WeblogicClientFeature;
import weblogic.jaxrs.internal.common.PropertyHelper;

/**
 * The client that {@link ClientBuilder} provides, against a Jersey server on localhost.
 */
public class WeblogicClientTest {

    /** Answers the value of the request header named by the query parameter. */
    @javax.ws.rs.Path("echo")
    public static class EchoResource {

        @GET
        public String echo(@QueryParam("header") final String name, @Context final HttpHeaders headers) {
            // A missing header comes back as the string "null", which tests use to show that a
            // filter did not run.
            return String.valueOf(headers.getHeaderString(name));
        }
    }

    /** Listed in jaxrs-client.properties. */
    public static class ListedFilter implements ClientRequestFilter {

        @Override
        public void filter(final ClientRequestContext request) {
            request.getHeaders().add("X-Listed", "listed");
        }
    }

    public static class BuilderFilter implements ClientRequestFilter {

        @Override
        public void filter(final ClientRequestContext request) {
            request.getHeaders().add("X-Builder", "builder");
        }
    }

    /** Sends the target URI that the features were configured with. */
    public static class TargetFilter implements ClientRequestFilter {

        @Override
        public void filter(final ClientRequestContext request) {
            // Echoes the URI the features were configured with, so a test can compare it with the
            // target's own URI.
            request.getHeaders().add("X-Target", request.getConfiguration().getProperty(WeblogicClientFeature.WEB_TARGET_URI));
        }
    }

    /** Listed in META-INF/services. */
    public static class TargetFeature implements WeblogicClientFeature {

        @Override
        public boolean configure(final FeatureContext context) {
            // Runs on every client configuration. It registers TargetFilter only when a target URI
            // is set, so a plain client never gets the filter, and returning true keeps the
            // feature enabled.
            context.property("feature", "configured");
            if (context.getConfiguration().getProperty(WEB_TARGET_URI) != null) {
                context.register(TargetFilter.class);
            }
            return true;
        }
    }

    private static Server server;
    private static String base;
    private static String echo;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; base is read back from the started server.
        server = new Server(new InetSocketAddress("localhost", 0));
        final ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(EchoResource.class))), "/*");
        server.setHandler(handler);
        server.start();
        base = server.getURI().toString();
        echo = base + "echo";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String header(final Client client, final String name) {
        // Sends a GET to the echo resource and returns the value the server saw for the named
        // header.
        return client.target(echo).queryParam("header", name).request().get(String.class);
    }

    @Test
    public void builderSettingsReachTheBuiltClient() throws Exception {
        final ClientBuilder builder = ClientBuilder.newBuilder();
        assertTrue(builder instanceof WeblogicClientBuilder);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Initialising with nulls uses the default key managers, trust managers and random source.
        // The context is only compared by identity and never used for a connection.
        sslContext.init(null, null, null);
        final HostnameVerifier verifier = (host, session) -> true;
        // withConfig is applied first and the builder's property and filter are layered on top, so
        // both the "config" and "builder" properties must survive into the built client.
        final Client client = builder.withConfig(new ClientConfig().property("config", "set"))
                .property("builder", "set")
                .register(BuilderFilter.class)
                .sslContext(sslContext)
                .hostnameVerifier(verifier)
                .build();

        assertTrue(client instanceof WeblogicClient);
        assertEquals("set", client.getConfiguration().getProperty("config"));
        assertEquals("set", client.getConfiguration().getProperty("builder"));
        assertSame(sslContext, client.getSslContext());
        assertSame(verifier, client.getHostnameVerifier());
        assertEquals("builder", header(client, "X-Builder"));
        assertTrue(ClientBuilder.newClient() instanceof WeblogicClient);
    }

    @Test
    public void listedProvidersActOnEveryClient() throws Exception {
        assertEquals("listed", header(ClientBuilder.newClient(), "X-Listed"));
        assertEquals("listed", header(ClientBuilder.newBuilder().build(), "X-Listed"));

        // Writes a temporary properties file that lists a class which cannot be loaded, and shows
        // that the client is still built and gets no listed provider.
        final Path properties = Files.createTempFile("client", ".properties");
        // ISO-8859-1 is the encoding Properties.load uses for an input stream.
        Files.write(properties, Collections.singletonList("javax.ws.rs.ext.Provider=no.such.Provider"),
                StandardCharsets.ISO_8859_1);
        final URL url = properties.toUri().toURL();
        final Thread thread = Thread.currentThread();
        final ClassLoader original = thread.getContextClassLoader();
        // ClassLoader.getResourceAsStream goes through getResource, so PropertyHelper reads the
        // temporary file in place of the class path resource.
        thread.setContextClassLoader(new ClassLoader(original) {
            @Override
            public URL getResource(final String name) {
                return PropertyHelper.CLIENT_PROPERTIES.equals(name) ? url : super.getResource(name);
            }
        });
        final Client client;
        try {
            client = ClientBuilder.newClient();
        } finally {
            // The loader is restored and the file deleted right after building, because the
            // properties are read while the client is built.
            thread.setContextClassLoader(original);
            Files.delete(properties);
        }
        // "null" shows the listed filter is absent, since the temporary properties replaced the
        // ones that list it.
        assertEquals("null", header(client, "X-Listed"));
    }

    @Test
    public void featuresAreConfiguredOnClientsAndOnEachRequestOfATarget() {
        final Client client = ClientBuilder.newClient();
        assertEquals("configured", client.getConfiguration().getProperty("feature"));
        assertFalse(client.getConfiguration().isRegistered(TargetFilter.class));

        // The template, filter, property, matrix and query parameters all go into the URI or
        // configuration. The query asks the echo resource for X-Target, so the answer is the URI
        // the feature saw for this request.
        final WebTarget target = client.target(base).path("{resource}").resolveTemplate("resource", "echo")
                .register(BuilderFilter.class).property("target", "set")
                .matrixParam("m", "1").queryParam("header", "X-Target");
        assertTrue(target instanceof WeblogicWebTarget);
        assertEquals(target.getUri().toString(), target.request().get(String.class));
        // A target derived with another parameter gets the feature configured again with its own,
        // longer URI.
        final WebTarget derived = target.queryParam("other", "2");
        assertEquals(derived.getUri().toString(), derived.request().get(String.class));
    }

    @Test
    public void invocationOfLinkAcceptsTheLinkType() {
        final WeblogicClient client = (WeblogicClient) ClientBuilder.newClient();
        final String uri = echo + "?header=Accept";
        // The link's type is sent as the Accept header; without a type the client sends some other
        // Accept value.
        assertEquals("text/plain", client.invocation(Link.fromUri(uri).type("text/plain").build()).get(String.class));
        assertNotEquals("text/plain", client.invocation(Link.fromUri(uri).build()).get(String.class));
    }
}
