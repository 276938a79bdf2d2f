package weblogic.jaxrs.client.internal;

import java.net.URI;

import javax.ws.rs.core.Configurable;

import org.glassfish.jersey.internal.ServiceFinder;

import weblogic.jaxrs.client.spi.WeblogicClientFeature;

/**
 * Base class for WebLogic client objects able to register the discovered
 * {@link WeblogicClientFeature WebLogic JAX-RS features}.
 */
abstract class AbstractTarget {

  private final ServiceFinder<WeblogicClientFeature> weblogicClientFeatures;

  protected AbstractTarget() {
    weblogicClientFeatures = ServiceFinder.find(WeblogicClientFeature.class);
  }

  protected AbstractTarget(ServiceFinder<WeblogicClientFeature> weblogicClientFeatures) {
    this.weblogicClientFeatures = weblogicClientFeatures;
  }

  ServiceFinder<WeblogicClientFeature> getWeblogicClientFeatures() {
    return weblogicClientFeatures;
  }

  /**
   * Register provided {@link WeblogicClientFeature WebLogic JAX-RS features} into given configurable,
   * without a target URI.
   */
  public void registerWeblogicFeatures(Configurable configurable) {
    registerWeblogicFeatures(configurable, null);
  }

  /**
   * Register provided {@link WeblogicClientFeature WebLogic JAX-RS features} into given configurable.
   * <p/>
   * The target URI is stored as a property of the configurable, then every feature is configured
   * through a {@link FeatureContextConfigurableDelegate} wrapping the configurable.
   *
   * @param configurable is the instance where the {@link WeblogicClientFeature WebLogic JAX-RS features} will be registered.
   * @param uri          is the target URI stored as a property, may be {@code null}
   */
  public void registerWeblogicFeatures(Configurable configurable, URI uri) {
    configurable.property(WeblogicClientFeature.WEB_TARGET_URI,
                          uri == null ? null : uri.toString());

    final FeatureContextConfigurableDelegate featureContext
        = new FeatureContextConfigurableDelegate(configurable);

    for (final WeblogicClientFeature feature : weblogicClientFeatures) {
      feature.configure(featureContext);
    }
  }

}
