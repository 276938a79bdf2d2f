/*
 * Builds the tree of monitoring MBeans for one deployed JAX-RS application from Jersey's resource
 * model and keeps indexes so request listeners can find them later. The constructor does all the
 * work: it creates the application MBean with its registered-classes property, groups every
 * resource method and locator by its handler class, then creates one resource MBean per class with
 * method and locator MBeans beneath it. The three maps are filled only during construction and
 * only read afterwards through the accessors, keyed by handler class and then by the id from
 * MonitoringUtil.getMethodUniqueId.
 */
package weblogic.jaxrs.monitoring;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;

import weblogic.jaxrs.monitoring.impl.JaxRsApplicationMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsResourceConfigTypeMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsResourceMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsResourceMethodMBeanImpl;
import weblogic.jaxrs.monitoring.impl.JaxRsSubResourceLocatorMBeanImpl;
import weblogic.jaxrs.monitoring.util.MonitoringUtil;
import weblogic.management.ManagementException;
import weblogic.servlet.internal.WebAppRuntimeMBeanImpl;

/**
 * Used to create all app, resources, methods and locators JAX-RS 2 applicationMBean set for Monitoring extension.
 */
public class JaxRs2MonitoringHandler {

    /**
     * Root of the tree; every resource MBean is added to it and it is published on the web
     * application MBean at the end of construction.
     */
    private final JaxRsApplicationMBeanImpl applicationMBean;
    /**
     * Keyed by handler class, not by path, so a class that serves several resources gets one
     * resource MBean.
     */
    private final Map<Class<?>, JaxRsResourceMBeanImpl> resourceMap = new HashMap<Class<?>, JaxRsResourceMBeanImpl>();
    /**
     * The inner key is MonitoringUtil.getMethodUniqueId of the ResourceMethod, the same id the
     * request listener computes from the matched method, so both sides must use that one function.
     */
    private final Map<Class<?>, Map<String, JaxRsResourceMethodMBeanImpl>> methodMap =
            new HashMap<Class<?>, Map<String, JaxRsResourceMethodMBeanImpl>>();
    /**
     * Same two-level layout as methodMap, but holding only sub-resource locators.
     */
    private final Map<Class<?>, Map<String, JaxRsSubResourceLocatorMBeanImpl>> locatorMap =
            new HashMap<Class<?>, Map<String, JaxRsSubResourceLocatorMBeanImpl>>();

    public JaxRs2MonitoringHandler(final String name, final WebAppRuntimeMBeanImpl webAppMBean, final ResourceConfig config,
            final ResourceModel resourceModel) throws ManagementException {

        applicationMBean = new JaxRsApplicationMBeanImpl(name, webAppMBean, false);
        applicationMBean.setResourceConfigMBean(new JaxRsResourceConfigTypeMBeanImpl(applicationMBean,
                getResourceConfigProperties(config), config.getClass().getName()));

        // Raw Class keys group methods by handler class; classToPath keeps the path of the first
        // resource seen for each class.
        Map<Class, List<ResourceMethod>> methodsByClass = new HashMap<Class, List<ResourceMethod>>();
        Map<Class, String> classToPath = new HashMap<Class, String>();
        // first handle methods or the resource itself
        for (Resource resource : resourceModel.getRootResources()) {
            // every resource has resource methods
            addMethodsToMap(resource, methodsByClass, classToPath);
            // Only the direct children of each root resource are walked here.
            for (Resource child : resource.getChildResources()) {
                addMethodsToMap(child, methodsByClass, classToPath);
            }
        }
        // now create the resource MBeans
        for (Map.Entry<Class, List<ResourceMethod>> entry : methodsByClass.entrySet()) {
            Class resourceClass = entry.getKey();
            // The resource type shown in monitoring is either "EJB" or "POJO", as decided by
            // MonitoringUtil.isEJB.
            String resourceType = MonitoringUtil.isEJB(resourceClass) ? "EJB" : "POJO";
            // create resource MBean
            JaxRsResourceMBeanImpl resourceMBean = new JaxRsResourceMBeanImpl(resourceClass.getName(), applicationMBean,
                    resourceType, classToPath.get(resourceClass), resourceClass.getName());
            applicationMBean.addResourceMBean(resourceMBean);
            // Stored before its children are built so getResourceMBean finds it by the same class
            // key the methods are filed under.
            resourceMap.put(resourceClass, resourceMBean);
            // create child MBeans
            List<ResourceMethod> resourceMethods = entry.getValue();
            addMethodsAndLocators(resourceMBean, resourceClass, resourceMethods);
        }
        // make applicationMBean accessible externally
        webAppMBean.addJaxRsApplication(applicationMBean);
    }

    private void addMethodsAndLocators(final JaxRsResourceMBeanImpl resourceMBean, final Class<?> resourceClass,
            final List<ResourceMethod> resourceMethods) throws ManagementException {
        // The caches are created per resource class, so numbering of duplicate Java method names
        // restarts for each resource. Methods and locators are also counted apart, so a method and
        // a locator sharing one Java name both keep the plain name.
        Map<String, Integer> methodNameCache = new HashMap<String, Integer>();
        Map<String, Integer> locatorNameCache = new HashMap<String, Integer>();
        for (ResourceMethod method : resourceMethods) {
            Method javaMethod = method.getInvocable().getHandlingMethod();
            String path = getPath(method);
            // A null HTTP method is what marks a ResourceMethod as a sub-resource locator rather
            // than a request-handling method.
            if (method.getHttpMethod() == null) {
                // it is Sub Resource Locator. Name of MBean is set as a method name
                JaxRsSubResourceLocatorMBeanImpl locatorMBean = new JaxRsSubResourceLocatorMBeanImpl(
                        getMethodName(javaMethod.getName(), locatorNameCache), resourceMBean, javaMethod, path);
                // add to parents
                resourceMBean.addLocator(locatorMBean);
                // The locator is indexed by its unique id so updateLocator in the request listener
                // can look it up from the matched locator.
                getLocators(resourceClass).put(MonitoringUtil.getMethodUniqueId(method), locatorMBean);
            } else {
                // The flag path == null is true exactly when the method sits directly on a root
                // resource (see getPath). Media types are turned into strings in their list order.
                JaxRsResourceMethodMBeanImpl methodMBean =
                        new JaxRsResourceMethodMBeanImpl(
                                getMethodName(javaMethod.getName(), methodNameCache),
                                resourceMBean,
                                javaMethod,
                                path,
                                method.getHttpMethod(),
                                path == null,
                                toStringArray(method.getConsumedTypes()),
                                toStringArray(method.getProducedTypes()));
                resourceMBean.addMethod(methodMBean);
                getMethods(resourceClass).put(MonitoringUtil.getMethodUniqueId(method), methodMBean);
            }
        }
    }

    /**
     * Returns null for methods whose parent resource is itself a root, and the child resource's
     * own path (for example "{id}") for methods on a child.
     */
    private String getPath(final ResourceMethod method) {
        // if parent resource is root it contains null path from Resource API
        // so assign it null
        if (method.getParent().getParent() == null) {
            return null;
        }
        return method.getParent().getPath();
    }

    private void addMethodsToMap(final Resource resource, final Map<Class, List<ResourceMethod>> methodsByClass,
            final Map<Class, String> classToPath) {
        for (ResourceMethod method : resource.getResourceMethods()) {
            addMethod(resource, methodsByClass, classToPath, method);
        }
        // A resource has at most one locator here, and it is filed under its handler class just
        // like the ordinary methods.
        if (resource.getResourceLocator() != null) { // there might be also Sub resource Locators
            addMethod(resource, methodsByClass, classToPath, resource.getResourceLocator());
        }
    }

    private void addMethod(final Resource resource, final Map<Class, List<ResourceMethod>> methodsByClass,
            final Map<Class, String> classToPath, final ResourceMethod method) {
        Class<?> handlerClass = method.getInvocable().getHandler().getHandlerClass();
        List<ResourceMethod> methodList = methodsByClass.get(handlerClass);
        // Only the first resource met for a handler class fixes its path; later resources with the
        // same handler class add methods but never overwrite it.
        if (methodList == null) { // need to add
            methodList = new ArrayList<ResourceMethod>();
            methodsByClass.put(handlerClass, methodList);
            classToPath.put(handlerClass, resource.getPath());
        }
        methodList.add(method);
    }

    /**
     * Joins the registered classes with commas using Class.toString, so classes A and B give
     * "class x.A,class x.B", and no classes give the empty string.
     */
    private Properties getResourceConfigProperties(final ResourceConfig config) {
        Properties properties = new Properties();
        StringBuilder sb = new StringBuilder(); //for registered classes
        for (Class<?> aClass : config.getClasses()) {
            sb.append(aClass).append(",");
        }
        if (sb.length() > 0) {
            // The length guard keeps an empty set from producing a negative length.
            sb.setLength(sb.length() - 1); // remove last comma
        }
        properties.put("Registered classes", sb.toString());
        return properties;
    }

    /**
     * Lazily creates the inner map on first use, so callers can always put into the result.
     */
    private Map<String, JaxRsResourceMethodMBeanImpl> getMethods(final Class<?> resourceClass) {
        Map<String, JaxRsResourceMethodMBeanImpl> methods = methodMap.get(resourceClass);
        if (methods == null) {
            methods = new HashMap<String, JaxRsResourceMethodMBeanImpl>();
            methodMap.put(resourceClass, methods);
        }
        return methods;
    }

    private Map<String, JaxRsSubResourceLocatorMBeanImpl> getLocators(final Class<?> resourceClass) {
        Map<String, JaxRsSubResourceLocatorMBeanImpl> locators = locatorMap.get(resourceClass);
        if (locators == null) {
            locators = new HashMap<String, JaxRsSubResourceLocatorMBeanImpl>();
            locatorMap.put(resourceClass, locators);
        }
        return locators;
    }

    /**
     * creates naming for same method names
     */
    private String getMethodName(final String name, final Map<String, Integer> nameCache) {
        // Counts earlier uses of the same name in this cache: the names get, get, get come out as
        // "get", "get_1", "get_2".
        Integer occurence = nameCache.get(name);
        if (occurence == null) {
            occurence = 0;
        }
        String newName = (occurence > 0) ? (name + '_' + occurence) : name;
        // Stores the incremented count, so the next call with the same name gets the next suffix.
        nameCache.put(name, ++occurence);
        return newName;
    }

    private String[] toStringArray(final List<MediaType> mediaTypes) {
        String[] stringMediaTypes = new String[mediaTypes.size()];
        int i = 0;
        for (MediaType mediaType : mediaTypes) {
            stringMediaTypes[i++] = mediaType.toString();
        }
        return stringMediaTypes;
    }

    // accessors

    public JaxRsApplicationMBeanImpl getApplicationMBean() {
        return applicationMBean;
    }

    /**
     * Returns null when the class has no methods indexed or the id was never registered.
     */
    public JaxRsResourceMethodMBeanImpl getMethodMBean(final Class<?> resourceClass, final String methodId) {
        Map<String, JaxRsResourceMethodMBeanImpl> subMap = methodMap.get(resourceClass);
        if (subMap == null) {
            return null;
        }
        return subMap.get(methodId);
    }

    /**
     * Returns null when the class has no locators indexed or the id was never registered.
     */
    public JaxRsSubResourceLocatorMBeanImpl getLocatorMBean(final Class<?> resourceClass, final String locatorId) {
        Map<String, JaxRsSubResourceLocatorMBeanImpl> subMap = locatorMap.get(resourceClass);
        if (subMap == null) {
            return null;
        }
        return subMap.get(locatorId);
    }

    public JaxRsResourceMBeanImpl getResourceMBean(final Class<?> resourceClass) {
        return resourceMap.get(resourceClass);
    }
}
