// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.monitoring.metrics;

/** A named metric value. */
public abstract class BaseMetric {

	private final String id;

	protected BaseMetric(String id) {
		this.id = id;
	}
}
