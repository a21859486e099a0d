// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.common.services;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/** Registers and tracks services of one bundle. */
public class BundleServiceHelper {

	private final BundleContext context;

	public BundleServiceHelper(BundleContext context) {
		this.context = context;
	}

	public <T> ServiceRegistration<T> registerService(Class<T> type, T service, String vendor, String description,
			String pid, Integer ranking) {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(Constants.SERVICE_VENDOR, vendor);
		properties.put(Constants.SERVICE_DESCRIPTION, description);
		properties.put(Constants.SERVICE_PID, pid);
		properties.put(Constants.SERVICE_RANKING, ranking);
		return context.registerService(type, service, properties);
	}

	public <T> IServiceProxy<T> trackService(Class<T> type) {
		return trackService(type, "(" + Constants.OBJECTCLASS + "=" + type.getName() + ")");
	}

	public <T> IServiceProxy<T> trackService(Class<T> type, String filter) {
		try {
			return new TrackedService<>(context, type, context.createFilter(filter));
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static class TrackedService<T> extends ServiceTracker<T, T> implements IServiceProxy<T>, InvocationHandler {

		private final Class<T> type;

		TrackedService(BundleContext context, Class<T> type, Filter filter) {
			super(context, filter, null);
			this.type = type;
			open();
		}

		@Override
		public T getProxy() {
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
		}

		@Override
		public boolean isAvailable() {
			return getService() != null;
		}

		@Override
		public void dispose() {
			close();
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			T service = getService();
			if (service == null) {
				// Throws a plain IllegalStateException in this stub, whereas the Gyrex proxy
				// throws its ServiceNotAvailableException when no service is there.
				throw new IllegalStateException("Service " + type.getName() + " is not available");
			}
			try {
				return method.invoke(service, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}
