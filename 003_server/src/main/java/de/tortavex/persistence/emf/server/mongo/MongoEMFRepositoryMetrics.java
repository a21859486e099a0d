package de.tortavex.persistence.emf.server.mongo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gyrex.monitoring.metrics.BaseMetric;
import org.eclipse.gyrex.monitoring.metrics.ErrorMetric;
import org.eclipse.gyrex.monitoring.metrics.MetricSet;
import org.eclipse.gyrex.monitoring.metrics.StatusMetric;
import org.eclipse.gyrex.persistence.storage.provider.RepositoryProvider;

/**
 * A set of {@link Metric metrics} for the {@link MongoEMFRepositoryFactory}
 * class.
 */
public class MongoEMFRepositoryMetrics extends MetricSet {

	private final StatusMetric statusMetric;
	private final ErrorMetric errorMetric;

	/**
	 * Creates the metrics of the set.
	 *
	 * @param initialStatus
	 * @param initialStatusReason
	 */
	private static BaseMetric[] createMetrics(final String initialStatus,
			String initialStatusReason) {
		// Order matters: status goes to index 0 and error to index 1, which the constructor reads
		// back by position.
		final List<BaseMetric> metrics = new ArrayList<>(6);

		// status metric
		metrics.add(new StatusMetric("status", initialStatus,
				initialStatusReason));

		// error metric
		metrics.add(new ErrorMetric("error", 5)); // last 5 errors

		return metrics.toArray(new BaseMetric[metrics.size()]);
	}

	private static Map<String, String> createProperties(
			final String repositoryId,
			final RepositoryProvider repositoryProvider) {
		// Tags the set with the repository id and the provider id.
		final HashMap<String, String> properties = new HashMap<>(4);
		properties.put("repository.id", repositoryId);
		properties.put("repository.provider.id",
				repositoryProvider.getProviderId());
		return properties;
	}

	/**
	 * Creates a new instance.
	 *
	 * @param id
	 * @param repositoryId 
	 * @param repositoryProvider 
	 */
	MongoEMFRepositoryMetrics(final String id,
			final String repositoryId,
			final RepositoryProvider repositoryProvider,
			final String initialStatus, final String initialStatusReason) {
		// id names the metric set, while repositoryId appears only in the description and
		// properties.
		super(id,
				String.format(
						"Repository metrics for MongoEMF repository '%s'",
						repositoryId), createProperties(repositoryId,
						repositoryProvider), createMetrics(initialStatus,
						initialStatusReason));

		// These indexes must match the order in createMetrics; reordering there makes these
		// lookups or casts fail.
		statusMetric = (StatusMetric) getMetric(0, StatusMetric.class);
		errorMetric = (ErrorMetric) getMetric(1, ErrorMetric.class);
	}

	public ErrorMetric getErrorMetric() {
		return errorMetric;
	}

	public StatusMetric getStatusMetric() {
		return statusMetric;
	}

	/**
	 * Sets the metric state to <em>closed</em>.
	 *
	 * @param reason
	 *            the reason why the repository has been closed
	 */
	public void setClosed(String reason) {
		// Only the status changes here; errors recorded so far are kept.
		getStatusMetric().setStatus("closed", reason);
	}

}
