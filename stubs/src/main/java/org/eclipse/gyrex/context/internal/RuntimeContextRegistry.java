// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.context.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.context.preferences.IRuntimeContextPreferences;
import org.eclipse.gyrex.context.provider.RuntimeContextObjectProvider;
import org.eclipse.gyrex.context.registry.IRuntimeContextRegistry;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Gives one context per path, as an absolute path with a trailing separator. Preferences are kept
 * in memory; objects come from the registered providers.
 */
@Component(service = IRuntimeContextRegistry.class)
public class RuntimeContextRegistry implements IRuntimeContextRegistry {

	private final Map<IPath, IRuntimeContext> contexts = new ConcurrentHashMap<>();
	private final List<RuntimeContextObjectProvider> providers = new CopyOnWriteArrayList<>();

	@Override
	public IRuntimeContext get(IPath contextPath) {
		return contexts.computeIfAbsent(contextPath.makeAbsolute().addTrailingSeparator(), RuntimeContext::new);
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void addProvider(RuntimeContextObjectProvider provider) {
		providers.add(provider);
	}

	public void removeProvider(RuntimeContextObjectProvider provider) {
		providers.remove(provider);
	}

	private class RuntimeContext implements IRuntimeContext, IRuntimeContextPreferences {

		private final IPath path;
		private final Map<String, String> preferences = new ConcurrentHashMap<>();

		RuntimeContext(IPath path) {
			this.path = path;
		}

		@Override
		public IPath getContextPath() {
			return path;
		}

		@Override
		public IRuntimeContextPreferences getPreferences() {
			return this;
		}

		@Override
		public <T> T get(Class<T> type) {
			for (RuntimeContextObjectProvider provider : providers) {
				if (provider.getObjectTypes().containsKey(type)) {
					return provider.getObject(type, this);
				}
			}
			return null;
		}

		@Override
		public String get(String qualifier, String key, String defaultValue) {
			return preferences.getOrDefault(qualifier + "/" + key, defaultValue);
		}

		@Override
		public void put(String qualifier, String key, String value, boolean encrypt) {
			// The encrypt flag is ignored in this stub and the value is kept as given, whereas
			// Gyrex stores an encrypted value when the flag is true.
			preferences.put(qualifier + "/" + key, value);
		}
	}
}
