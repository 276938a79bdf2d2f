package weblogic.jaxrs.server.portable.servlet;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.ws.rs.Path;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.glassfish.jersey.servlet.internal.spi.ServletContainerProvider;

public class WeblogicServletContainerProvider implements ServletContainerProvider {

    private static final Logger LOGGER = Logger.getLogger(WeblogicServletContainerProvider.class.getName());
    /**
     * Every request under /resources is routed to the generated servlet.
     */
    private static final String DEFAULT_JAX_RS_APP_CONTEXT_ROOT = "/resources/*";
    /**
     * Joins packages in the init parameter, e.g. "com.a;com.b".
     */
    private static final char PROVIDER_PACKAGES_DELIMITER = ';';

    @Override
    public void preInit(final ServletContext servletContext, final Set<Class<?>> classes) throws ServletException {
        LOGGER.entering("WeblogicServletContainerProvider", "preInit", new Object[] {servletContext, classes});

        // Nothing to do - but we have to implement this method from the ServletContainerProvider
    }

    @Override
    public void postInit(final ServletContext servletContext, final Set<Class<?>> classes, final Set<String> servletNames)
            throws ServletException {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.entering("WeblogicServletContainerProvider", "postInit", new Object[] {servletContext, classes, servletNames});
        }
        // A non-empty set means Jersey servlets already exist, so nothing is registered and this
        // branch only logs.
        if (servletNames.size() == 0) {
            LOGGER.fine("Number of JAX-RS specific classes to be examined: " + classes.size());
            // An empty string comes back when no class qualifies, which skips registration below.
            final String resourcePackages = computeResourcePackages(classes);

            // Register the system Jersey servlet with the generated resources paths
            if (!resourcePackages.isEmpty()) {
                LOGGER.config("Packages with JAX-RS resources: " + resourcePackages);

                // Register the Jersey Servlet
                final String servletName = findSuitableNameForSystemJerseyServlet(servletContext);
                final Class<? extends Servlet> servletClass = ServletContainer.class;
                // The Servlet API returns null when a complete registration with this name already
                // exists; that case is only logged as a warning.
                final ServletRegistration.Dynamic dynamic = servletContext.addServlet(servletName, servletClass);
                if (dynamic != null) {
                    dynamic.setAsyncSupported(true);
                    // Jersey scans these packages itself to build its resources, so only the
                    // package list is handed over, not the classes.
                    dynamic.setInitParameter("jersey.config.server.provider.packages", resourcePackages);
                    dynamic.addMapping(DEFAULT_JAX_RS_APP_CONTEXT_ROOT);
                    // A positive value makes the container initialize the servlet at deployment
                    // rather than on the first request.
                    dynamic.setLoadOnStartup(1);
                    LOGGER.config(
                            "Registering Jersey servlet '" + servletName + "' [" + servletClass.getName() + "] at " + DEFAULT_JAX_RS_APP_CONTEXT_ROOT);
                } else {
                    LOGGER.warning("Could not register Jersey servlet '" + servletName + "' [" + servletClass.getName() + "]");
                }
            } else {
                LOGGER.config("No JAX-RS resources found.");
            }
        } else {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("There is already at least one Jersey servlet registered: " + servletNames);
            }
        }
    }

    @Override
    public void onRegister(final ServletContext servletContext, final Set<String> servletNames) throws ServletException {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.entering("WeblogicServletContainerProvider", "onRegister", new Object[] {servletContext, servletNames});
        }
    }

    @Override
    public void configure(ResourceConfig resourceConfig) {
        LOGGER.entering("WeblogicServletContainerProvider", "configure", resourceConfig);
    }


    /**
     * Find package names of the JAX-RS resources and create a "resource package properties" value
     */
    private static String computeResourcePackages(final Set<Class<?>> classes) {
        // Nothing to scan, so the caller sees "" and registers no servlet.
        if (classes.isEmpty()) {
            return "";
        }
        final StringBuilder pkgBuffer = new StringBuilder();
        // Keep set of packages that we push to init param of Jersey servlet
        final Set<String> userPackages = new HashSet<String>(3);
        // Keep set of packages filtered out as non-user packages (e.g. Jersey specific classes)
        final Set<String> filteredPackages = new HashSet<String>();
        for (Class c : classes) {
            if (!c.isAnnotationPresent(Path.class)) {
                continue; // ignore non JAX-RS classes
            }
            LOGGER.fine("Examine class: " + c.getName());
            // Extract package names of the JAX-RS resources
            final int index = c.getName().lastIndexOf(".");
            if (index > 0) {
                final String pkg = c.getName().substring(0, index);
                // Both sets are consulted so each package goes through isUserPackage and logging
                // at most once.
                if (!userPackages.contains(pkg) && !filteredPackages.contains(pkg)) {
                    if (isUserPackage(pkg)) {
                        userPackages.add(pkg);
                        // The delimiter precedes every package except the first: adding "a" then
                        // "b" yields "a;b".
                        if (userPackages.size() > 1) {
                            pkgBuffer.append(PROVIDER_PACKAGES_DELIMITER);
                        }
                        pkgBuffer.append(pkg);
                    } else {
                        filteredPackages.add(pkg);
                        LOGGER.fine("Skipping non-user class (filtered by package): " + c.getName());
                    }
                }
            }
        }

        LOGGER.config("The list of resource packages: " + pkgBuffer.toString());
        return pkgBuffer.toString();
    }

    /**
     * Exact package names that are always treated as non-user code.
     */
    private static final Set<String> FILTERED_PACKAGES = new HashSet<String>();
    private static final Set<String> FILTERED_PACKAGES_PREFIX = new HashSet<String>();
    /**
     * Checked before FILTERED_PACKAGES_PREFIX so Jersey examples and tests count as user code
     * despite sharing the org.glassfish.jersey prefix.
     */
    private static final Set<String> ALLOWED_PACKAGES_PREFIX = new HashSet<String>();

    static {
        FILTERED_PACKAGES.add("org.eclipse.persistence.jpa.rs.resources");
        FILTERED_PACKAGES.add("org.eclipse.persistence.jpa.rs.exceptions");
        FILTERED_PACKAGES.add("org.codehaus.jackson.jaxrs");
        FILTERED_PACKAGES.add("org.eclipse.persistence.jpa.rs.resources.unversioned");

        ALLOWED_PACKAGES_PREFIX.add("org.glassfish.jersey.examples");
        ALLOWED_PACKAGES_PREFIX.add("org.glassfish.jersey.tests");

        FILTERED_PACKAGES_PREFIX.add("org.glassfish.jersey");
    }

    /**
     * The order is exact filter, allowed prefix, filtered prefix, then default true.
     * "org.glassfish.jersey.examples.hello" is true via the allowed prefix,
     * "org.glassfish.jersey.server.wadl" is false, and "com.acme.api" is true. Prefixes are plain
     * string matches, so "org.glassfish.jerseyx" would also be filtered.
     */
    private static boolean isUserPackage(final String pckg) {
        if (FILTERED_PACKAGES.contains(pckg)) {
            return false;
        }
        for (String allowedPrefix : ALLOWED_PACKAGES_PREFIX) {
            if (pckg.startsWith(allowedPrefix)) {
                return true;
            }
        }
        for (String filteredPrefix : FILTERED_PACKAGES_PREFIX) {
            if (pckg.startsWith(filteredPrefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends "_new" until the name is free: if "Jersey" and "Jersey_new" are taken, the result is
     * "Jersey_new_new".
     */
    private static String findSuitableNameForSystemJerseyServlet(final ServletContext servletContext) {
        String name = "Jersey";
        // Check if there is not already a registered dynamic servlet
        while (servletContext.getServletRegistration(name) != null) {
            name += "_new";
        }
        return name;
    }

}
