// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.monitoring.metrics;

import java.util.Map;

/** Metrics of one object, with a description and properties. */
public class MetricSet extends BaseMetric {

	private final String description;
	private final Map<String, String> properties;
	private final BaseMetric[] metrics;

	protected MetricSet(String id, String description, Map<String, String> properties, BaseMetric... metrics) {
		super(id);
		this.description = description;
		this.properties = properties;
		this.metrics = metrics;
	}

	/** The metric at the index, which must be of the expected type. */
	protected final BaseMetric getMetric(int index, Class<? extends BaseMetric> expectedType) {
		return expectedType.cast(metrics[index]);
	}
}
