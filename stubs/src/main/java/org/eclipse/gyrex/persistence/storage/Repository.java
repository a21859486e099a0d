// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence.storage;

import org.eclipse.gyrex.monitoring.metrics.MetricSet;
import org.eclipse.gyrex.persistence.storage.provider.RepositoryProvider;

public abstract class Repository {

	protected static String createMetricsId(RepositoryProvider repositoryProvider, String repositoryId) {
		return repositoryProvider.getProviderId() + "." + repositoryId + ".metrics";
	}

	private final String repositoryId;
	private final RepositoryProvider repositoryProvider;
	private final MetricSet metrics;
	private volatile boolean closed;

	/**
	 * Accepts null arguments in this stub, whereas Gyrex throws IllegalArgumentException for a
	 * null repository id, provider or metrics.
	 */
	protected Repository(String repositoryId, RepositoryProvider repositoryProvider, MetricSet metrics) {
		this.repositoryId = repositoryId;
		this.repositoryProvider = repositoryProvider;
		this.metrics = metrics;
	}

	public final String getRepositoryId() {
		return repositoryId;
	}

	/** Closes the repository once. */
	public final void close() {
		if (!closed) {
			closed = true;
			doClose();
		}
	}

	protected abstract void doClose();
}
