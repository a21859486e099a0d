// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence.storage.provider;

import org.eclipse.gyrex.persistence.storage.Repository;
import org.eclipse.gyrex.persistence.storage.settings.IRepositoryPreferences;

/**
 * Creates the repositories of the definitions that name its provider id.
 */
public abstract class RepositoryProvider {

	private final String providerId;

	protected RepositoryProvider(String providerId, Class<? extends Repository> repositoryType) {
		this.providerId = providerId;
	}

	public final String getProviderId() {
		return providerId;
	}

	public abstract Repository createRepositoryInstance(String repositoryId, IRepositoryPreferences repositoryPreferences);
}
