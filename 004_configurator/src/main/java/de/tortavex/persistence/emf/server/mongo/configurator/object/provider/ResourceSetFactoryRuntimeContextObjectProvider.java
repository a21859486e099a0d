/*
 * Supplies a ResourceSetFactory proxy for each runtime context. The first request for a context
 * tracks a factory service whose runtimeContext property equals the context path, falls back to
 * any registered factory if none is available, and caches the proxy keyed by the context. Later
 * requests for that context reuse the cached proxy. ungetObject removes and disposes the context's
 * proxy, so the next request tracks anew. activate must run first because it creates the service
 * helper that getObject uses.
 */
package de.tortavex.persistence.emf.server.mongo.configurator.object.provider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gyrex.common.services.BundleServiceHelper;
import org.eclipse.gyrex.common.services.IServiceProxy;
import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.context.provider.RuntimeContextObjectProvider;
import org.eclipselabs.emf.osgi.ResourceSetFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component(immediate = true, enabled = true, service = RuntimeContextObjectProvider.class)
public class ResourceSetFactoryRuntimeContextObjectProvider extends
        RuntimeContextObjectProvider {

    private BundleServiceHelper serviceHelper;

    /**
     * Static and shared by all instances; getObject and ungetObject use it only while synchronized
     * on the map.
     */
    private static volatile Map<IRuntimeContext, IServiceProxy<?>> serviceTrackers = new HashMap<IRuntimeContext, IServiceProxy<?>>();

    public ResourceSetFactoryRuntimeContextObjectProvider() {
        super();

    }

    @Activate
    public void activate(ComponentContext context) {
        Map<Class<?>, Class<?>> classes = new HashMap<>();
        serviceHelper = new BundleServiceHelper(context.getBundleContext());
        classes.put(ResourceSetFactory.class, ResourceSetFactory.class);
        configureObjectTypes(classes);
    }

    @Override
    public <T> T getObject(Class<T> type, IRuntimeContext context)
            throws IllegalStateException {

        // True for ResourceSetFactory and its supertypes; every other type gets null at the end.
        if (type.isAssignableFrom(ResourceSetFactory.class)) {

            // Later please save the serviceTracker in the runtimeContext and
            // close it if
            // context is disappears!
            synchronized (serviceTrackers) {
                IServiceProxy<T> trackService = (IServiceProxy<T>) serviceTrackers
                        .get(context);

                if (trackService != null) {
                    // Cached proxy from an earlier request for this same context.
                    return trackService.getProxy();
                }
                // Example: context path "/local/" gives
                // "(&(objectClass=org.eclipselabs.emf.osgi.ResourceSetFactory)(runtimeContext=/local/))".
                String filter = "(&(objectClass="
                        + ResourceSetFactory.class.getName()
                        + ")(runtimeContext="
                        + context.getContextPath().toString() + "))";

                trackService = serviceHelper.trackService(type, filter);

                // Checks only whether a matching service is there now; the filtered tracker is
                // disposed before the unfiltered one replaces it.
                if (!trackService.isAvailable()) {
                    // no context specific factory, fall back to any registered one
                    trackService.dispose();
                    trackService = serviceHelper.trackService(type);
                }

                if (trackService != null) {
                    // Cached under the context so the next request and ungetObject find it.
                    serviceTrackers.put(context, trackService);
                    return trackService.getProxy();
                }

                throw new IllegalStateException("No registered Service of type"
                        + type.getName() + " found");

            }

        }

        return null;
    }

    @Override
    public <T> void ungetObject(T object, IRuntimeContext context) {
        IServiceProxy<?> removed;
        synchronized (serviceTrackers) {
            // Only the map access is locked; dispose runs after the lock is released.
            removed = serviceTrackers.remove(context);
        }

        if (removed != null) {
            removed.dispose();
        }

    }

}
