/*
 * Runnable that calls dispose on each given IDisposable, then empties the list it was given and
 * drops its reference. Since no copy is made, the list it empties is the caller's own.
 */
package de.tortavex.persistence.emf.server.mongo;

import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;

import java.util.List;

public class DisposeRunner implements Runnable {

	private List<IDisposable> disposables;

	public DisposeRunner(List<IDisposable> disposables) {
		this.disposables = disposables;
	}
	@Override
	public void run() {
		for (IDisposable iDisposable : disposables) {
			iDisposable.dispose();
		}
		disposables.clear();
		disposables = null;
	}
}
