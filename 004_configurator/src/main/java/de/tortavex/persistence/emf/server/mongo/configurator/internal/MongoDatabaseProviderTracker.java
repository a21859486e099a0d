package de.tortavex.persistence.emf.server.mongo.configurator.internal;

import de.tortavex.persistence.emf.server.mongo.MongoEMFRepositoryFactory;
import de.tortavex.persistence.emf.server.mongo.provider.MongoEMFRepositoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.gyrex.common.services.BundleServiceHelper;
import org.eclipse.gyrex.persistence.storage.content.IRepositoryContentTypeProvider;
import org.eclipse.gyrex.persistence.storage.content.RepositoryContentType;
import org.eclipse.gyrex.persistence.storage.registry.IRepositoryDefinition;
import org.eclipse.gyrex.persistence.storage.registry.IRepositoryRegistry;
import org.eclipselabs.mongo.osgi.api.MongoDatabaseProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Implementation of the {@link ServiceTracker} for the
 * {@link MongoDatabaseProvider}. Automatically creates {@link Repository} and
 * {@link IRepositoryContentTypeProvider}
 */
public class MongoDatabaseProviderTracker extends
        ServiceTracker<MongoDatabaseProvider, MongoDatabaseProvider> {

    private static final String BASE_URI_FORMAT = "mongodb://%s/%s/";
    /**
     * Static, so every tracker instance shares it and additions and removals never interleave.
     */
    private static ReentrantLock LOCK = new ReentrantLock();
    /**
     * Content type provider registrations keyed by service PID, so removedService() can unregister the
     * matching one.
     */
    private Map<String, ServiceRegistration<IRepositoryContentTypeProvider>> contentTypeProvider = new HashMap<>();

    /**
     * Constructor
     * 
     * @param context
     *            The BundleContext to use
     * @param repositoryRegistry
     *            the registry where the {@link Repository} need to be
     *            registered
     */
    public MongoDatabaseProviderTracker(BundleContext context,
            IRepositoryRegistry repositoryRegistry) {
        // No customizer: this class overrides addingService and removedService itself.
        super(context, MongoDatabaseProvider.class, null);
        serviceHelper = new BundleServiceHelper(context);
        this.repositoryRegistry = repositoryRegistry;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.util.tracker.ServiceTracker#addingService(org.osgi.framework
     * .ServiceReference)
     */
    @Override
    public MongoDatabaseProvider addingService(
            ServiceReference<MongoDatabaseProvider> reference) {

        // Returning null tells ServiceTracker not to track the reference, so removedService() never sees
        // it.
        if (reference.getProperty("database.uri") == null) {
            // only providers with a database uri are handled
            return null;
        }

        try {
            // serialize repository and content type registration
            LOCK.lock();

            String servicePID = (String) reference.getProperty("service.pid");

            // The last two dot-separated segments of the PID name the instance and the database,
            // e.g. "x.local.test" gives "local" and "test". The PID needs at least two segments
            // here.
            String[] split = servicePID.split("\\.");
            String instanceName = split[split.length - 2];
            String databaseName = split[split.length - 1];

            // Repository id "local.test", the same form removedService() and the lookup strategy derive.
            String repoId = String.format("%s.%s", instanceName, databaseName);

            IRepositoryDefinition definition = repositoryRegistry
                    .getRepositoryDefinition(repoId);

            // Reuses an existing definition so a re-added provider updates its preferences instead
            // of creating a second repository.
            if (definition == null) {
                definition = repositoryRegistry.createRepository(repoId,
                        MongoEMFRepositoryProvider.ID);
            }

            definition.getRepositoryPreferences().put("base_uri",
                    String.format(BASE_URI_FORMAT, instanceName, databaseName),
                    false);
            definition.getRepositoryPreferences().put("repo_id", repoId, false);
            definition
                    .getRepositoryPreferences()
                    .put("contentType",
                            instanceName + "/" + databaseName, false);

            // Persists the three settings; a BackingStoreException skips the content type
            // registration and the provider is not tracked.
            definition.getRepositoryPreferences().flush();

            // Media type "local/test" matches the contentType preference above, and its type and
            // subtype joined by "." give the repository id.
            RepositoryContentType repositoryContentType = new RepositoryContentType(
                    instanceName, databaseName,
                    MongoEMFRepositoryFactory.class.getName(), "1.0");
            IRepositoryContentTypeProvider provider = new GenericRepositoryContentTypeProvider(
                    repositoryContentType);
            ServiceRegistration<IRepositoryContentTypeProvider> registration = serviceHelper
                    .registerService(
                            IRepositoryContentTypeProvider.class,
                            provider,
                            "Example Vendor",
                            "Provides the Content Type for "
                                    + servicePID
                                    + " and content type "
                                    + repositoryContentType.getMediaType(),
                            servicePID + ".contTypeProvider", 1);
            contentTypeProvider.put(servicePID, registration);

            // Returning the service object makes ServiceTracker track this reference.
            return super.addingService(reference);

        } catch (BackingStoreException e) {
            e.printStackTrace();
        } finally {

            // Released in finally so an exception from the registry cannot leave the shared lock
            // held.
            LOCK.unlock();
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.util.tracker.ServiceTracker#removedService(org.osgi.framework.ServiceReference
     * )
     */
    @Override
    public void removedService(ServiceReference<MongoDatabaseProvider> reference, MongoDatabaseProvider service) {

        try {
            LOCK.lock();
            String servicePID = (String) reference.getProperty("service.pid");
            // repositories are registered under "<instance>.<database>"
            String repoId = servicePID;
            String[] split = servicePID.split("\\.");
            if (split.length >= 2) {
                repoId = String.format("%s.%s", split[split.length - 2], split[split.length - 1]);
            }
            IRepositoryDefinition repositoryDefinition = repositoryRegistry
                    .getRepositoryDefinition(repoId);

            if (repositoryDefinition != null) {
                repositoryRegistry.removeRepository(repoId);
            }

            ServiceRegistration<IRepositoryContentTypeProvider> registration = contentTypeProvider
                    .remove(servicePID);

            if (registration != null) {
                // Null when addingService failed before registering a provider for this PID.
                registration.unregister();
            }

        } finally {

            LOCK.unlock();
        }

        // Runs after the lock is released, so ungetting the service does not hold the shared
        // lock.
        super.removedService(reference, service);
    }

    private IRepositoryRegistry repositoryRegistry;

    private BundleServiceHelper serviceHelper;

}
