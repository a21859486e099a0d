// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.context;

import org.eclipse.core.runtime.IPath;
import org.eclipse.gyrex.context.preferences.IRuntimeContextPreferences;

public interface IRuntimeContext {

	IPath getContextPath();

	IRuntimeContextPreferences getPreferences();

	/** The object of that type from the provider that configured it, or null. */
	<T> T get(Class<T> type) throws IllegalStateException;
}
