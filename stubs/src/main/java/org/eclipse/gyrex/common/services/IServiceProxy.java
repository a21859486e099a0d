// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.common.services;

/** A tracked service. */
public interface IServiceProxy<T> {

	/** An object of the service type that calls whichever matching service is registered. */
	T getProxy();

	boolean isAvailable();

	void dispose();
}
