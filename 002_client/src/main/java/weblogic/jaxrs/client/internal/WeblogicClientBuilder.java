/*
 * Builds JAX-RS clients by forwarding every configuration step to a Jersey JerseyClientBuilder and
 * wrapping the built Client in a WeblogicClient. Each setter (property, register, withConfig,
 * keyStore, trustStore, sslContext, hostnameVerifier) replaces the held builder with the one the
 * Jersey call returns and returns this for chaining. build is the only step that adds WebLogic
 * behaviour: the WeblogicClient constructor registers the OWSM providers and the discovered
 * WeblogicClientFeature instances on the new client.
 */
package weblogic.jaxrs.client.internal;

import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Configuration;

import org.glassfish.jersey.client.JerseyClientBuilder;

/**
 * WebLogic's implementation of {@link ClientBuilder}.
 */
public final class WeblogicClientBuilder extends ClientBuilder {

    /** Builder delegated to handle all the work. */
    private ClientBuilder builder;

    /** Default constructor. */
    public WeblogicClientBuilder() {
        // Each WeblogicClientBuilder creates its own Jersey builder, so configuration is never
        // shared between two instances of this class.
        this.builder = new JerseyClientBuilder();
    }

    @Override
    public Client build() {
        // The Jersey client is built from this builder's state at the time of the call; wrapping
        // it then adds the OWSM providers and WebLogic features before the caller receives it, so
        // every built client gets them even when nothing was registered here.
        return new WeblogicClient(builder.build());
    }

    @Override
    public Configuration getConfiguration() {
        // Reads the Jersey builder's configuration, which holds only what was set through this
        // builder; the providers added when build wraps the client do not appear here.
        return builder.getConfiguration();
    }

    // Fluent methods - decorator pattern.

    @Override
    public WeblogicClientBuilder property(final String name, final Object value) {
        // Reassigning from the return value keeps the chain on the right object if the Jersey
        // builder returns a different instance.
        builder =  builder.property(name, value);
        return this;
    }

    @Override
    public WeblogicClientBuilder register(final Class<?> componentClass) {
        builder = builder.register(componentClass);
        return this;
    }

    @Override
    public WeblogicClientBuilder register(
          final Class<?> componentClass,
          final int priority) {
        builder = builder.register(componentClass, priority);
        return this;
    }

    @Override
    public WeblogicClientBuilder register(
          final Class<?> componentClass,
          final Class<?>... contracts) {
        builder = builder.register(componentClass, contracts);
        return this;
    }

    @Override
    public WeblogicClientBuilder register(
          final Class<?> componentClass,
          final Map<Class<?>, Integer> contracts) {
        builder = builder.register(componentClass, contracts);
        return this;
    }

    @Override
    public WeblogicClientBuilder register(final Object component) {
        builder = builder.register(component);
        return this;
    }

    @Override
    public WeblogicClientBuilder register(final Object component, final int priority) {
        builder = builder.register(component, priority);
        return this;
    }

    @Override
    public WeblogicClientBuilder register(
          final Object component,
          final Class<?>... contracts) {
        builder = builder.register(component, contracts);
        return this;
    }

    @Override
    public WeblogicClientBuilder register(
          final Object component,
          final Map<Class<?>, Integer> contracts) {
        builder = builder.register(component, contracts);
        return this;
    }

    @Override
    public WeblogicClientBuilder withConfig(final Configuration config) {
        builder = builder.withConfig(config);
        return this;
    }

    @Override
    public WeblogicClientBuilder keyStore(
          final KeyStore keyStore,
          final String password) {
        // The String password is forwarded as is; any conversion to a char array is left to the
        // Jersey builder.
        builder = builder.keyStore(keyStore, password);
        return this;
    }

    @Override
    public WeblogicClientBuilder sslContext(final SSLContext sslContext) {
        builder = builder.sslContext(sslContext);
        return this;
    }

    @Override
    public WeblogicClientBuilder keyStore(
          final KeyStore keyStore,
          final char[] password) {
        builder = builder.keyStore(keyStore, password);
        return this;
    }

    @Override
    public WeblogicClientBuilder trustStore(final KeyStore trustStore) {
        builder = builder.trustStore(trustStore);
        return this;
    }

    @Override
    public WeblogicClientBuilder hostnameVerifier(final HostnameVerifier verifier) {
        // The verifier set here is what WeblogicClient.getHostnameVerifier later reads back from
        // the built Jersey client.
        builder = builder.hostnameVerifier(verifier);
        return this;
    }
}
