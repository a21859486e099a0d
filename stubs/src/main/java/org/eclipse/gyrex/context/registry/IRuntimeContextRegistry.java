// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.context.registry;

import org.eclipse.core.runtime.IPath;
import org.eclipse.gyrex.context.IRuntimeContext;

public interface IRuntimeContextRegistry {

	IRuntimeContext get(IPath contextPath) throws IllegalArgumentException;
}
