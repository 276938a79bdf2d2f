package weblogic.jaxrs.internal.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads the properties that configure the JAX-RS client.
 */
public final class PropertyHelper {

    /** Class path resource holding the client's properties. */
    public static final String CLIENT_PROPERTIES = "jaxrs-client.properties";

    private final Properties properties;

    private PropertyHelper(final Properties properties) {
        this.properties = properties;
    }

    /**
     * Reads the client's properties from the {@value #CLIENT_PROPERTIES} resource found by the thread's
     * context class loader; without that resource there are no properties.
     *
     * @return the client's property helper.
     * @throws IOException when the resource can't be read.
     */
    public static PropertyHelper getOWSMClientPropertyHelper() throws IOException {
        final Properties properties = new Properties();
        final InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CLIENT_PROPERTIES);
        if (in != null) {
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        return new PropertyHelper(properties);
    }

    /**
     * Loads the classes listed, comma-separated, under the given property with the thread's context
     * class loader.
     *
     * @param name is the name of the property.
     * @return the classes, none when the property is absent.
     * @throws ClassNotFoundException when a listed class can't be loaded.
     */
    public List<Class<?>> getPropertyAsClasses(final String name) throws ClassNotFoundException {
        final List<Class<?>> classes = new ArrayList<Class<?>>();
        final String value = properties.getProperty(name);
        if (value != null) {
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (final String className : value.split(",")) {
                if (!className.trim().isEmpty()) {
                    classes.add(Class.forName(className.trim(), true, loader));
                }
            }
        }
        return classes;
    }
}
