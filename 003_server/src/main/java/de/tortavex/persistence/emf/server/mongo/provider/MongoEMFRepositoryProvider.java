/*
 * Registers an OSGi Declarative Services component as a Gyrex RepositoryProvider that builds
 * MongoEMFRepositoryFactory repositories. Each repository gets its id, this provider, its
 * preferences and the injected ThreadContextRegistryService, which DS binds as a mandatory static
 * reference.
 */
package de.tortavex.persistence.emf.server.mongo.provider;

import de.tortavex.persistence.emf.server.mongo.MongoEMFRepositoryFactory;
import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;

import org.eclipse.gyrex.persistence.storage.Repository;
import org.eclipse.gyrex.persistence.storage.provider.RepositoryProvider;
import org.eclipse.gyrex.persistence.storage.settings.IRepositoryPreferences;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(name = "de.tortavex.persistence.emf.mongo.repository.provider.component", service = {
        RepositoryProvider.class }, property = { "service.vendor=Example Vendor Ltd",
                "service.description=Repository provider based on MongoEMF" })
public class MongoEMFRepositoryProvider extends RepositoryProvider {

    // Holds the same string passed as the provider id in the constructor, so ID matches this
    // provider's registered id.
    public static final String ID = MongoEMFRepositoryFactory.class.getName();

    private ThreadContextRegistryService threadContextRegistryService;

    public MongoEMFRepositoryProvider() {
        // Passes the factory class name as provider id and the factory class as the repository
        // type.
        super(MongoEMFRepositoryFactory.class.getName(), MongoEMFRepositoryFactory.class);
    }

    @Override
    public Repository createRepositoryInstance(final String repositoryId, final IRepositoryPreferences repositoryPreferences) {

        // Each call builds a new repository and reads the service field at call time. The
        // mandatory static reference means it is bound before any call.
        return new MongoEMFRepositoryFactory(repositoryId, this, repositoryPreferences,
                getThreadContextRegistryService());
    }

    /**
     * @param service
     *            the threadContextRegistryService to set
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    public void setThreadContextRegistryService(final ThreadContextRegistryService service) {
        this.threadContextRegistryService = service;
    }

    public void unsetThreadContextRegistryService(final ThreadContextRegistryService service) {
        // With the static policy, DS deactivates the component before unbinding, so the null is
        // never handed to a new repository.
        this.threadContextRegistryService = null;
    }

    /**
     * @return the threadContextRegistryService
     */
    public ThreadContextRegistryService getThreadContextRegistryService() {
        return threadContextRegistryService;
    }

}
