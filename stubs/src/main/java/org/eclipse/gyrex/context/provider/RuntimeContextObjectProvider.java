// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.context.provider;

import java.util.Collections;
import java.util.Map;

import org.eclipse.gyrex.context.IRuntimeContext;

/**
 * Serves objects of the types it configured to runtime contexts.
 */
public abstract class RuntimeContextObjectProvider {

	private Map<Class<?>, Class<?>> objectTypes = Collections.emptyMap();

	/** Type served mapped to the implementation class. */
	protected final void configureObjectTypes(Map<Class<?>, Class<?>> objectTypes) {
		this.objectTypes = objectTypes;
	}

	public final Map<Class<?>, Class<?>> getObjectTypes() {
		return objectTypes;
	}

	/** Creates an instance of the implementation class configured for the type. */
	public <T> T getObject(Class<T> type, IRuntimeContext context) throws IllegalStateException {
		Class<?> implementation = objectTypes.get(type);
		if (implementation == null) {
			return null;
		}
		try {
			return type.cast(implementation.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + implementation.getName(), e);
		}
	}

	public <T> void ungetObject(T object, IRuntimeContext context) {
	}
}
