/*
 * Client-only JAX-RS feature type; @ConstrainedTo keeps implementations out of server runtimes.
 */
package weblogic.jaxrs.client.spi;

import javax.ws.rs.ConstrainedTo;
import javax.ws.rs.RuntimeType;
import javax.ws.rs.core.Feature;

@ConstrainedTo(RuntimeType.CLIENT)
public interface WeblogicClientFeature extends Feature {

    /**
     * Property key constant shared by all implementations.
     */
    public static final String WEB_TARGET_URI = "jersey.config.weblogic.WebTarget.uri.client";
}
