// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.monitoring.metrics;

public class StatusMetric extends BaseMetric {

	private volatile String status;
	private volatile String statusChangeReason;

	public StatusMetric(String id, String initialStatus, String initialStatusReason) {
		super(id);
		setStatus(initialStatus, initialStatusReason);
	}

	public void setStatus(String status, String statusChangeReason) {
		this.status = status;
		this.statusChangeReason = statusChangeReason;
	}
}
