package weblogic.jaxrs.client.internal;

import java.net.URI;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.Provider;

import weblogic.jaxrs.internal.common.PropertyHelper;

/**
 * WebLogic's implementation of {@link Client}.
 * <p/>
 * Current implementation delegates all its work to another Jersey {@link Client}.
 */
public final class WeblogicClient
      extends AbstractTarget
      implements Client {

    private final static Logger LOGGER =
          Logger.getLogger(WeblogicClient.class.getName());

    /** Delegate handling all the real work of the JAX-RS client. */
    private Client delegate;

    /**
     * Package-private builder constructor. Constructed instances wrap given JAX-RS
     * client.
     * <p/>
     * This constructor is called by {@link WeblogicClientBuilder#build()}.
     *
     * @param javaxClient is the JAX-RS Client instance that will be wrapped into
     * created instance.
     */
    WeblogicClient(final Client javaxClient) {
        this.delegate = javaxClient;
        initClientProviders();
    }

    /**
     * Initializes {@link javax.ws.rs.ext.Provider JAX-RS Providers}.
     */
    private void initClientProviders() {
        initOwsmProviders();
        registerWeblogicFeatures(this);
    }

    /**
     * Registers OWSM JAX-RS providers.
     */
    @Deprecated
    private void initOwsmProviders() {
        try {
            final PropertyHelper clientPropertyHelper =
                  PropertyHelper.getOWSMClientPropertyHelper();
            for (final Class<?> provider : clientPropertyHelper
                  .getPropertyAsClasses(Provider.class.getName())) {
                 register(provider);
            }
        } catch (Exception e) {
            // Behave as if OWSM was not active.
            LOGGER.warning("JAX-RS OWSM configuration may not work: " + e.getMessage());
            LOGGER.throwing(WeblogicClient.class.getName(), "initOwsmProviders", e);
        }
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public WeblogicWebTarget target(final String uri)
          throws IllegalArgumentException, NullPointerException {
        return webTarget(delegate.target(uri));
    }

    @Override
    public WeblogicWebTarget target(final URI uri)
          throws NullPointerException {
        return webTarget(delegate.target(uri));
    }

    @Override
    public WeblogicWebTarget target(final UriBuilder uriBuilder)
          throws NullPointerException {
        return webTarget(delegate.target(uriBuilder));
    }

    @Override
    public WeblogicWebTarget target(final Link link)
          throws NullPointerException {
        return webTarget(delegate.target(link));
    }

    /**
     * Helper wrapping given {@code javax.ws.rs.client.WebTarget} into a
     * {@link WeblogicWebTarget}.
     */
    private WeblogicWebTarget webTarget(WebTarget delegate) {
        return new WeblogicWebTarget(delegate, getWeblogicClientFeatures());
    }

    public Invocation.Builder invocation(final Link link)
          throws NullPointerException, IllegalArgumentException {
        final WeblogicWebTarget webTarget = target(link);
        final String acceptType = link.getType();

        return acceptType != null ? webTarget.request(acceptType) : webTarget.request();
    }

    /**
     * @return the configuration of the delegate client.
     */
    @Override
    public Configuration getConfiguration() {
        return delegate.getConfiguration();
    }

    /**
     * @return the {@link SSLContext} of the delegate client.
     */
    @Override
    public SSLContext getSslContext() {
        return delegate.getSslContext();
    }

    /**
     * @return the {@link HostnameVerifier} of the delegate client.
     */
    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    // Fluent methods - decorator pattern

    @Override
    public WeblogicClient register(final Class<?> providerClass) {
        delegate = delegate.register(providerClass);
        return this;
    }

    @Override
    public WeblogicClient register(final Object provider) {
        delegate = delegate.register(provider);
        return this;
    }

    @Override
    public WeblogicClient register(
        final Class<?> providerClass,
        final int bindingPriority) {
        delegate = delegate.register(providerClass, bindingPriority);
        return this;
    }

    @Override
    public WeblogicClient register(
        final Class<?> providerClass,
        final Class<?>... contracts) {
        delegate = delegate.register(providerClass, contracts);
        return this;
    }

    @Override
    public WeblogicClient register(
        final Class<?> providerClass,
        final Map<Class<?>, Integer> contracts) {
        delegate = delegate.register(providerClass, contracts);
        return this;
    }

    @Override
    public WeblogicClient register(final Object provider, final int bindingPriority) {
        delegate = delegate.register(provider, bindingPriority);
        return this;
    }

    @Override
    public WeblogicClient register(final Object provider, final Class<?>... contracts) {
        delegate = delegate.register(provider, contracts);
        return this;
    }

    @Override
    public WeblogicClient register(
        final Object provider,
        final Map<Class<?>, Integer> contracts) {
        delegate = delegate.register(provider, contracts);
        return this;
    }

    @Override
    public WeblogicClient property(final String name, final Object value) {
        delegate = delegate.property(name, value);
        return this;
    }

}
