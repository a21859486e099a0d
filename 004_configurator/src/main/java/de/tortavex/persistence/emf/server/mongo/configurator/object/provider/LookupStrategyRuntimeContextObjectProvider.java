/*
 * Runtime context object provider that hands out the bound IRepositoryLookupStrategy service for
 * every context. activate registers the strategy interface as the object type this provider
 * offers, and getObject returns the strategy for any type the strategy's class can be assigned to.
 * The strategy sits in a static field, so all instances share the most recently bound one.
 */
package de.tortavex.persistence.emf.server.mongo.configurator.object.provider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.context.provider.RuntimeContextObjectProvider;
import org.eclipse.gyrex.persistence.storage.lookup.IRepositoryLookupStrategy;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Provides the {@link IRepositoryLookupStrategy} for a {@link IRuntimeContext}
 */
@Component(immediate = true, enabled = true, service = RuntimeContextObjectProvider.class)
public class LookupStrategyRuntimeContextObjectProvider extends
        RuntimeContextObjectProvider {

    public LookupStrategyRuntimeContextObjectProvider() {
        super();
    }

    @Activate
    public void activate() {
        Map<Class<?>, Class<?>> classes = new HashMap<>();
        classes.put(IRepositoryLookupStrategy.class,
                IRepositoryLookupStrategy.class);
        configureObjectTypes(classes);
    }

    @Override
    public <T> T getObject(Class<T> type, IRuntimeContext context)
            throws IllegalStateException {

        // Requests for the strategy interface, its implementation class or any supertype such as
        // Object all receive the bound strategy.
        if (type.isAssignableFrom(lookupStrategy.getClass())) {
            // always return same service no matter which context
            return (T) lookupStrategy;
        }

        // Every other requested type is left to the base class.
        return super.getObject(type, context);
    }

    /**
     * The bound lookup strategy service
     */
    private static IRepositoryLookupStrategy lookupStrategy;

    /**
     * @param lookupStrategy the lookupStrategy to set
     */
    @Reference
    public void setIRepositoryLookupStrategy(
            IRepositoryLookupStrategy lookupStrategy) {
        // Static: the last bound strategy is visible to all instances.
        LookupStrategyRuntimeContextObjectProvider.lookupStrategy = lookupStrategy;
    }

    /**
     * @param lookupStrategy the lookupStrategy being unbound
     */
    public void unsetIRepositoryLookupStrategy(
            IRepositoryLookupStrategy lookupStrategy) {
        // After unbinding, getObject cannot serve the strategy until a new one is bound.
        LookupStrategyRuntimeContextObjectProvider.lookupStrategy = null;
    }
}
