/*
 * Declarative Services component that starts a MongoDatabaseProviderTracker once a repository
 * registry is bound and the component is activated. The static mandatory reference binds the
 * registry before activate runs, so tryInitTracker finds both the registry and the bundle context
 * set and opens the tracker. deactivate closes the tracker and drops it.
 */
package de.tortavex.persistence.emf.server.mongo.configurator.internal;

import org.eclipse.gyrex.persistence.storage.registry.IRepositoryRegistry;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * The activator class controls the plug-in life cycle
 */
@Component(enabled = true, immediate = true)
public class ConfiguratorActivator {

    private IRepositoryRegistry repositoryRegistry;
    // the shared instance
    @SuppressWarnings("unused")
    private static ConfiguratorActivator INSTANCE = null;
    private MongoDatabaseProviderTracker tracker;
    private BundleContext context;

    @Activate
    protected void activate(BundleContext context) throws Exception {
        // Stored before tryInitTracker, which needs it to be non-null.
        this.context = context;
        INSTANCE = this;
        tryInitTracker();
    }


    // Opens the tracker once both the registry and the bundle context are available
    private void tryInitTracker() {

        // If either is missing, no tracker is created and no Mongo provider is handled.
        if (repositoryRegistry != null && context != null) {
            tracker = new MongoDatabaseProviderTracker(context,
                    repositoryRegistry);
            // open() hands existing and later providers to addingService.
            tracker.open();

        }

    }

    @Deactivate
    protected void deactivate() throws Exception {
        // Closing calls removedService for each tracked provider, which removes its repository and
        // unregisters its content type provider.
        tracker.close();
        tracker = null;

    }

    /**
     * Static and mandatory: the component only activates with a registry bound, and a replaced
     * registry means deactivation and a new activation.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    public void setIRepositoryRegistry(IRepositoryRegistry repositoryRegistry) {

        this.repositoryRegistry = repositoryRegistry;

    }

    /**
     * @param repositoryRegistry
     */
    public void unsetIRepositoryRegistry(IRepositoryRegistry repositoryRegistry) {
        this.repositoryRegistry = null;

    }

}
