// Stand-in for the tdc thread context registry (the maker's other product, not served).
package de.tortavex.tdc.server.api.threadcontextregistry.internal;

import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;
import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

@Component(service = ThreadContextRegistryService.class)
public class ThreadContextRegistry implements ThreadContextRegistryService {

	private final ThreadLocal<Map<Object, Object>> values = ThreadLocal.withInitial(HashMap::new);
	private final ThreadLocal<List<IDisposable>> disposables = ThreadLocal.withInitial(ArrayList::new);

	@Override
	public Object get(Object key) {
		return values.get().get(key);
	}

	@Override
	public void put(Object key, Object value) {
		values.get().put(key, value);
	}

	@Override
	public void registerDisposable(IDisposable disposable) {
		disposables.get().add(disposable);
	}

	@Override
	public void dispose(Object object) {
		values.get().values().removeIf(value -> value == object);
		disposables.get().removeIf(disposable -> disposable == object);
		if (object instanceof IDisposable) {
			((IDisposable) object).dispose();
		}
	}

	@Override
	public void dispose() {
		List<Object> all = new ArrayList<>(values.get().values());
		all.addAll(disposables.get());
		values.remove();
		disposables.remove();
		for (Object object : all) {
			if (object instanceof IDisposable) {
				((IDisposable) object).dispose();
			}
		}
	}
}
