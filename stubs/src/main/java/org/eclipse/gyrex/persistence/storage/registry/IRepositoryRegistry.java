// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence.storage.registry;

public interface IRepositoryRegistry {

	IRepositoryDefinition createRepository(String repositoryId, String repositoryProviderId) throws IllegalArgumentException;

	IRepositoryDefinition getRepositoryDefinition(String repositoryId);

	void removeRepository(String repositoryId) throws IllegalArgumentException;
}
