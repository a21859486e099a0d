// Stand-in for the tdc thread context registry (the maker's other product, not served).
package de.tortavex.tdc.server.api.threadcontextregistry;

/**
 * Objects kept for the current thread only.
 */
public interface ThreadContextRegistryService {

	Object get(Object key);

	void put(Object key, Object value);

	/** The disposable is disposed with the others of this thread. */
	void registerDisposable(IDisposable disposable);

	/** Disposes the object and forgets it for this thread. */
	void dispose(Object object);

	/** Disposes and forgets everything of this thread. */
	void dispose();
}
