/*
 * Adapts a JAX-RS Configurable, such as a WeblogicClient or WeblogicWebTarget, to the
 * FeatureContext interface that WeblogicClientFeature.configure expects, as used by
 * AbstractTarget.registerWeblogicFeatures. Each mutator forwards to the wrapped Configurable,
 * keeps whatever instance that call returns, and hands back this wrapper so a feature can chain
 * calls.
 */
package weblogic.jaxrs.client.internal;

import java.util.Map;

import javax.ws.rs.core.Configurable;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.FeatureContext;

/**
 * Delegate the implementation of {@link FeatureContext} to another {@link Configurable}
 * instance.
 */
public final class FeatureContextConfigurableDelegate implements FeatureContext {

    /**
     * Not final because every mutator replaces it with the Configurable returned by the forwarded
     * call; later calls and getConfiguration go to that latest instance.
     */
    private Configurable<?> delegate;

    /** Wraps given configurable. */
    FeatureContextConfigurableDelegate(final Configurable<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Configuration getConfiguration() {
        return delegate.getConfiguration();
    }

    @Override
    public FeatureContextConfigurableDelegate property(
          final String name,
          final Object value) {
        // Keeping the return value matters when the Configurable answers with a different object,
        // as WeblogicWebTarget.property does when the inner target changes; further registrations
        // then go to the new target instead of the stale one.
        delegate = delegate.property(name, value);
        return this;
    }

    @Override
    public FeatureContextConfigurableDelegate register(
          final Class<?> componentClass) {
        delegate = delegate.register(componentClass);
        return this;
    }

    @Override
    public FeatureContextConfigurableDelegate register(
          final Class<?> componentClass,
          final int priority) {
        delegate = delegate.register(componentClass, priority);
        return this;
    }

    @Override
    public FeatureContextConfigurableDelegate register(
          final Class<?> componentClass,
          final Class<?>... contracts) {
        delegate = delegate.register(componentClass, contracts);
        return this;
    }

    @Override
    public FeatureContextConfigurableDelegate register(
          final Class<?> componentClass,
          final Map<Class<?>, Integer> contracts) {
        delegate = delegate.register(componentClass, contracts);
        return this;
    }

    @Override
    public FeatureContextConfigurableDelegate register(final Object component) {
        // Returning this rather than the delegate keeps a feature's chained calls on the wrapper,
        // so each returned Configurable is captured in turn.
        delegate = delegate.register(component);
        return this;
    }

    @Override
    public FeatureContextConfigurableDelegate register(
          final Object component,
          final int priority) {
        delegate = delegate.register(component, priority);
        return this;
    }

    @Override
    public FeatureContextConfigurableDelegate register(
          final Object component,
          final Class<?>... contracts) {
        delegate = delegate.register(component, contracts);
        return this;
    }

    @Override
    public FeatureContextConfigurableDelegate register(
          final Object component,
          final Map<Class<?>, Integer> contracts) {
        delegate = delegate.register(component, contracts);
        return this;
    }

}
