/*
 * Gyrex repository that hands out MongoEMFRepository instances configured from its repository
 * preferences. The constructor rejects preferences lacking repo_id, base_uri or contentType.
 * createRepository builds a fresh MongoEMFRepository from those values and a per-call load options
 * map. It then either caches the result per thread in the ThreadContextRegistryService, keyed by
 * this factory, or registers it there as a disposable. Once Gyrex closes the factory, further
 * createRepository calls throw IllegalStateException.
 */
package de.tortavex.persistence.emf.server.mongo;

import de.tortavex.persistence.emf.api.EMFRepository;
import de.tortavex.persistence.emf.mongo.MongoEMFRepository;
import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.persistence.storage.Repository;
import org.eclipse.gyrex.persistence.storage.provider.RepositoryProvider;
import org.eclipse.gyrex.persistence.storage.settings.IRepositoryPreferences;

public class MongoEMFRepositoryFactory extends Repository {
    private IRepositoryPreferences prefs;
 
    /**
     * Set by doClose and read by createRepository, which refuses to create more repositories once
     * it is true.
     */
    private boolean disposed;
 
	private ThreadContextRegistryService threadContextRegistryService;
	/**
     * Creates a new repository instance.
     *
     * @param id
     * @throws IllegalArgumentException
     */
    @SuppressWarnings("unchecked")
    public MongoEMFRepositoryFactory(final String id, final RepositoryProvider repositoryProvider,
            IRepositoryPreferences prefs, ThreadContextRegistryService threadContextRegistryService) throws IllegalArgumentException {
        // The metrics start with status "new" and reason "created".
        super(id, repositoryProvider, new MongoEMFRepositoryMetrics(createMetricsId(
                repositoryProvider, id), id, repositoryProvider, "new", "created"));
        this.prefs = prefs;
        this.threadContextRegistryService = threadContextRegistryService;
        
        // Only the presence of these values is checked here; they are read again from prefs on
        // each createRepository call.
        if (prefs.get("repo_id", null) == null)
        	throw new MongoEMFRepositoryException(String.format("Missing Repository Preference %s", "repo_id"));
        if (prefs.get("base_uri", null) == null)
        	throw new MongoEMFRepositoryException(String.format("Missing Repository Preference %s", "base_uri"));
        if (prefs.get("contentType", null) == null)
        	throw new MongoEMFRepositoryException(String.format("Missing Repository Preference %s", "contentType"));
    }
 
    @Override
    protected void doClose() {
    	disposed = true;
    }
 
    public EMFRepository createRepository(final IRuntimeContext runtimeContext) {
        // Defaults to the thread cache, so repeated calls on one thread return the same
        // repository.
        return createRepository(runtimeContext, Collections.<String, Object> emptyMap(), true);
    }
 
    public EMFRepository createRepository(final IRuntimeContext runtimeContext,
            final Map<String, ? extends Object> defaultLoadOptions) {
    	return createRepository(runtimeContext, defaultLoadOptions, true);
    }
 
    public EMFRepository createRepository(final IRuntimeContext runtimeContext,
    		final Map<String, ? extends Object> defaultLoadOptions, boolean useThreadContextCache) {
    	
        // check state
        if (disposed) {
            throw new IllegalStateException("Repository " + getRepositoryId()
                    + " is already closed");
        }
 
        final MongoEMFRepository mongoEMFRepository;
        if (useThreadContextCache){
        	// On a cache hit, the runtimeContext and defaultLoadOptions of this call are ignored:
        	// a second call on the same thread with other options returns the instance built with
        	// the first call's options.
        	final EMFRepository currentRepo = (EMFRepository) threadContextRegistryService.get(this);
        	if (currentRepo != null){
        		return currentRepo;
        	}
        }
        
        final Map<String, Object> props = new HashMap<>();
        props.put("repo_id", prefs.get("repo_id", ""));
        props.put("base_uri", prefs.get("base_uri", ""));
        // Copies the defaults so the caller's map is left unchanged; the runtime context and
        // contentType entries put next override any defaults with the same keys.
        final Map<String, Object> loadOptions = new HashMap<>(defaultLoadOptions);
        loadOptions.put(IRuntimeContext.class.getName(), runtimeContext);
        loadOptions.put("contentType", prefs.get("contentType", ""));
        props.put("loadOptions", loadOptions);
        
        mongoEMFRepository = new MongoEMFRepository();
        
        // If activate throws, nothing has yet been cached or registered for this repository.
        mongoEMFRepository.activate(props);

        //with the thread context cache the repository is cached for this thread,
        //otherwise it is registered as disposable
        if (useThreadContextCache){
        	threadContextRegistryService.put(this, mongoEMFRepository);
        }else{
        	// Without the cache, each such call builds a new repository, and the registry keeps it
        	// only for later disposal.
        	threadContextRegistryService.registerDisposable(mongoEMFRepository);
        }
        
        return mongoEMFRepository;
    }
 
	/**
	 * Disposal is left to threadContextRegistryService, for one repository here and for everything
	 * of the current thread in disposeAllOfCurrentThread.
	 */
	public void dispose(EMFRepository repository) {
		threadContextRegistryService.dispose(repository);
	}

	public void disposeAllOfCurrentThread() {
		threadContextRegistryService.dispose();
	}

}
