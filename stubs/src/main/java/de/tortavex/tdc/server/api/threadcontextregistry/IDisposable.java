// Stand-in for the tdc thread context registry (the maker's other product, not served).
package de.tortavex.tdc.server.api.threadcontextregistry;

public interface IDisposable {

	void dispose();
}
