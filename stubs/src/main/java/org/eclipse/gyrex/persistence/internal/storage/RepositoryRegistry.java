// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence.internal.storage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.gyrex.persistence.storage.Repository;
import org.eclipse.gyrex.persistence.storage.provider.RepositoryProvider;
import org.eclipse.gyrex.persistence.storage.registry.IRepositoryDefinition;
import org.eclipse.gyrex.persistence.storage.registry.IRepositoryRegistry;
import org.eclipse.gyrex.persistence.storage.settings.IRepositoryPreferences;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Keeps repository definitions and their preferences in memory and creates each repository once,
 * through the registered provider that the definition names.
 */
@Component(service = IRepositoryRegistry.class)
public class RepositoryRegistry implements IRepositoryRegistry {

	private final Map<String, Definition> definitions = new ConcurrentHashMap<>();
	private final List<RepositoryProvider> providers = new CopyOnWriteArrayList<>();

	@Override
	public IRepositoryDefinition createRepository(String repositoryId, String repositoryProviderId) {
		Definition definition = new Definition(repositoryProviderId);
		if (definitions.putIfAbsent(repositoryId, definition) != null) {
			throw new IllegalArgumentException("Repository " + repositoryId + " already exists");
		}
		return definition;
	}

	@Override
	public IRepositoryDefinition getRepositoryDefinition(String repositoryId) {
		return definitions.get(repositoryId);
	}

	@Override
	public void removeRepository(String repositoryId) {
		Definition definition = definitions.remove(repositoryId);
		if (definition == null) {
			throw new IllegalArgumentException("Repository " + repositoryId + " does not exist");
		}
		if (definition.repository != null) {
			definition.repository.close();
		}
	}

	/** The repository of the definition, created on first use; null when no definition exists. */
	public Repository getRepository(String repositoryId) throws IllegalStateException {
		Definition definition = definitions.get(repositoryId);
		if (definition == null) {
			return null;
		}
		synchronized (definition) {
			if (definition.repository == null) {
				RepositoryProvider provider = providers.stream()
						.filter(p -> p.getProviderId().equals(definition.providerId)).findFirst()
						.orElseThrow(() -> new IllegalStateException("No repository provider " + definition.providerId));
				definition.repository = provider.createRepositoryInstance(repositoryId, definition);
			}
			return definition.repository;
		}
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void addProvider(RepositoryProvider provider) {
		providers.add(provider);
	}

	public void removeProvider(RepositoryProvider provider) {
		providers.remove(provider);
	}

	private static class Definition implements IRepositoryDefinition, IRepositoryPreferences {

		final String providerId;
		final Map<String, String> preferences = new ConcurrentHashMap<>();
		Repository repository;

		Definition(String providerId) {
			this.providerId = providerId;
		}

		@Override
		public IRepositoryPreferences getRepositoryPreferences() {
			return this;
		}

		@Override
		public String get(String key, String defaultValue) {
			return preferences.getOrDefault(key, defaultValue);
		}

		@Override
		public void put(String key, String value, boolean encrypt) {
			// The encrypt flag is ignored here, so every value is kept as given; Gyrex stores a
			// value put with encrypt set to true in encrypted form.
			preferences.put(key, value);
		}

		@Override
		public void flush() {
			// kept in memory: every put is already stored
		}
	}
}
