// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.persistence.storage.Repository;
import org.eclipse.gyrex.persistence.storage.content.RepositoryContentType;
import org.eclipse.gyrex.persistence.storage.lookup.IRepositoryLookupStrategy;

public final class PersistenceUtil {

	/** Asks the lookup strategy of the context for the repository of the content type. */
	public static Repository getRepository(IRuntimeContext context, RepositoryContentType contentType)
			throws IllegalStateException {
		IRepositoryLookupStrategy strategy = context.get(IRepositoryLookupStrategy.class);
		if (strategy == null) {
			throw new IllegalStateException("No repository lookup strategy for context " + context.getContextPath());
		}
		return strategy.getRepository(context, contentType);
	}

	private PersistenceUtil() {
	}
}
