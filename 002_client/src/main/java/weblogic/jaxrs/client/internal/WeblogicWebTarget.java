package weblogic.jaxrs.client.internal;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.internal.ServiceFinder;

import weblogic.jaxrs.client.spi.WeblogicClientFeature;

/**
 * WebLogic's implementation of {@link WebTarget}.
 * <p/>
 * Delegate handles all the work.
 */
public final class WeblogicWebTarget extends AbstractTarget implements WebTarget {

    /** Delegate handling all the work. */
    private WebTarget delegate;

    /**
     * Main constructor.
     * <p/>
     * The already found features are handed over from the parent object, so that
     * derived targets share them.
     *
     * @param delegate is the delegate object for the parent client, which will
     * handle all the work from this instance.
     * @param weblogicClientFeatures is the {@link ServiceFinder} listing all registered
     * feature. This finder is provided from the parent object.
     */
    WeblogicWebTarget(final WebTarget delegate,
                      final ServiceFinder<WeblogicClientFeature> weblogicClientFeatures) {
        super(weblogicClientFeatures);
        this.delegate = delegate;
    }

    @Override
    public Configuration getConfiguration() {
        return delegate.getConfiguration();
    }

    @Override
    public WebTarget property(final String name, final Object value) {
        return webTarget(delegate.property(name, value));
    }

    @Override
    public URI getUri() {
        return delegate.getUri();
    }

    @Override
    public UriBuilder getUriBuilder() {
        return delegate.getUriBuilder();
    }

    @Override
    public WebTarget path(final String path) throws NullPointerException {
        return webTarget(delegate.path(path));
    }

    @Override
    public WebTarget matrixParam(final String name, final Object... values)
          throws NullPointerException {
        return webTarget(delegate.matrixParam(name, values));
    }

    @Override
    public WebTarget queryParam(final String name, final Object... values)
          throws NullPointerException {
        return webTarget(delegate.queryParam(name, values));
    }

    @Override
    public Invocation.Builder request() {
        // Register WebLogic features with the current target before building
        // the request.
        registerWeblogicFeatures(this, getUri());
        return delegate.request();
    }

    @Override
    public Invocation.Builder request(final String... acceptedResponseTypes) {
        // Register WebLogic features with the current target before building
        // the request.
        registerWeblogicFeatures(this, getUri());
        return delegate.request(acceptedResponseTypes);
    }

    @Override
    public Invocation.Builder request(final MediaType... acceptedResponseTypes) {
        // Register WebLogic features with the current target before building
        // the request.
        registerWeblogicFeatures(this, getUri());
        return delegate.request(acceptedResponseTypes);
    }

    @Override
    public WebTarget resolveTemplate(final String name, final Object value)
          throws NullPointerException {
        return webTarget(delegate.resolveTemplate(name, value));
    }

    @Override
    public WebTarget resolveTemplate(
          final String name,
          final Object value,
          final boolean encodeSlashInPath) throws NullPointerException {
        return webTarget(delegate.resolveTemplate(name, value, encodeSlashInPath));
    }

    @Override
    public WebTarget resolveTemplateFromEncoded(
          final String name,
          final Object value)
          throws NullPointerException {
        return webTarget(delegate.resolveTemplateFromEncoded(name, value));
    }

    @Override
    public WebTarget resolveTemplates(final Map<String, Object> templateValues)
          throws NullPointerException {
        return webTarget(delegate.resolveTemplates(templateValues));
    }

    @Override
    public WebTarget resolveTemplates(
          final Map<String, Object> templateValues,
          final boolean encodeSlashInPath)
          throws NullPointerException {
        return webTarget(delegate.resolveTemplates(templateValues, encodeSlashInPath));
    }

    @Override
    public WebTarget resolveTemplatesFromEncoded(final Map<String, Object> templateValues)
          throws NullPointerException {
        return webTarget(delegate.resolveTemplatesFromEncoded(templateValues));
    }

    // Fluent methods - decorator pattern

    @Override
    public WebTarget register(final Class<?> providerClass) {
        return webTarget(delegate.register(providerClass));
    }

    @Override
    public WebTarget register(final Object provider) {
        return webTarget(delegate.register(provider));
    }

    @Override
    public WebTarget register(final Class<?> providerClass, final int bindingPriority) {
        return webTarget(delegate.register(providerClass, bindingPriority));
    }

    @Override
    public WebTarget register(final Class<?> providerClass, final Class<?>... contracts) {
        return webTarget(delegate.register(providerClass, contracts));
    }

    @Override
    public WebTarget register(
        final Class<?> providerClass,
        final Map<Class<?>, Integer> contracts) {
        return webTarget(delegate.register(providerClass, contracts));
    }

    @Override
    public WebTarget register(final Object provider, final int bindingPriority) {
        return webTarget(delegate.register(provider, bindingPriority));
    }

    @Override
    public WebTarget register(final Object provider, final Class<?>... contracts) {
        return webTarget(delegate.register(provider, contracts));
    }

    @Override
    public WebTarget register(final Object provider, final Map<Class<?>, Integer> contracts) {
        return webTarget(delegate.register(provider, contracts));
    }

    /**
     * Helper wrapping given {@code javax.ws.rs.client.WebTarget} into a {@link WeblogicWebTarget}.
     * <p/>
     * If provided {@code javax.ws.rs.client.WebTarget} is unchanged, then the current instance is returned.
     */
    private WeblogicWebTarget webTarget(final WebTarget newDelegate
    ) {
        return delegate == newDelegate
          ? this
          : new WeblogicWebTarget(newDelegate, getWeblogicClientFeatures());
    }

}
