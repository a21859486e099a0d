// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.monitoring.metrics;

public class ErrorMetric extends BaseMetric {

	private final int numberOfErrorsToKeep;

	public ErrorMetric(String id, int numberOfErrorsToKeep) {
		super(id);
		this.numberOfErrorsToKeep = numberOfErrorsToKeep;
	}
}
