package de.tortavex.persistence.emf.server.mongo;

import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;

import java.util.List;

/**
 * Disposes every item in list order, then clears the caller's list; it can run only once.
 */
public class DisposeRunner implements Runnable {

	private List<IDisposable> dispoables;

	public DisposeRunner(List<IDisposable> dispoables) {
		this.dispoables = dispoables;
	}
	@Override
	public void run() {
		for (IDisposable iDisposable : dispoables) {
			iDisposable.dispose();
		}
		dispoables.clear();
		dispoables = null;
	}
}
