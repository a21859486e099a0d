/*
 * Static access point for Gyrex repositories and EMF repositories, looked up by runtime context
 * and content type. OSGi activates the single component instance, which opens a ContentTypeTracker
 * and binds the runtime context registry into static fields. Every static method reads those
 * fields, so calls made before activation or after the registry is unbound cannot succeed. String
 * context ids are resolved into an IRuntimeContext through the registry, and media type and
 * version strings into a RepositoryContentType through the tracker. PersistenceUtil then turns the
 * pair into a repository, which the EMF variants cast to MongoEMFRepositoryFactory and ask for an
 * EMFRepository.
 */
package de.tortavex.persistence.emf.server.helper;

import de.tortavex.persistence.emf.api.EMFRepository;
import de.tortavex.persistence.emf.server.internal.ContentTypeTracker;
import de.tortavex.persistence.emf.server.mongo.MongoEMFRepositoryFactory;

import java.util.Collection;

import org.eclipse.core.runtime.Path;
import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.context.registry.IRuntimeContextRegistry;
import org.eclipse.gyrex.persistence.PersistenceUtil;
import org.eclipse.gyrex.persistence.storage.content.RepositoryContentType;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@SuppressWarnings({ "unchecked", "rawtypes" })
@Component (enabled=true, immediate=true, service=DIMPersistenceUtil.class)
public class DIMPersistenceUtil {
	// Set and cleared by the reference bind and unbind methods below; it is static so the static
	// lookups can reach the service bound to the component instance.
	private static IRuntimeContextRegistry runtimeContextRegistry;
	// Created in activate and closed in deactivate, and shared by all static lookups.
	private static ContentTypeTracker tracker;

	// T is chosen by the caller and only enforced by the unchecked cast in the overload below, so
	// a wrong T fails where the result is used, not inside this method.
	public static <T> T getRepository(String runtimeContextId, String contentType, String version) {
		IRuntimeContext runtimeContext = runtimeContextRegistry.get(new Path(runtimeContextId));
	      if (runtimeContext == null) {
	          throw new IllegalArgumentException("No RuntimeContext found for " + runtimeContextId);
	      }
		return getRepository(runtimeContext, contentType, version);
	}

	public static <T> T getRepository(IRuntimeContext runtimeContext, String contentType, String version) {
		// A null or empty version matches any version, so the first content type with this media
		// type is used; an unknown pair ends in the exception below.
		final RepositoryContentType repositoryContentType = tracker.getContentType(contentType, version);
		if (repositoryContentType == null) {
			throw new IllegalArgumentException(
					"No ContentType found for " + contentType + " and version " + version);
		}
		return (T) PersistenceUtil.getRepository(runtimeContext, repositoryContentType);
	}
	
	public static EMFRepository getEMFRepository(IRuntimeContext runtimeContext, String contentType, String version) {
		// Assumes the repository for this content type is a MongoEMFRepositoryFactory.
		// Any other repository type gives ClassCastException.
		MongoEMFRepositoryFactory factory = getRepository(runtimeContext, contentType, version);
		// A null repository from the lookup gives null instead of an EMFRepository.
		if (factory == null)
			return null;
		return factory.createRepository(runtimeContext);
	}

	public static EMFRepository getEMFRepository(String runtimeContextId, String contentType, String version) {
		final IRuntimeContext runtimeContext = runtimeContextRegistry.get(new Path(runtimeContextId));
		if (runtimeContext == null) {
			throw new IllegalArgumentException("No RuntimeContext found for " + runtimeContextId);
		}
		return getEMFRepository(runtimeContext, contentType, version);
	}
	
	// Skips the tracker lookup: the given content type goes to PersistenceUtil as is, and the
	// result is cast directly.
	public static EMFRepository getEMFRepository(IRuntimeContext runtimeContext, RepositoryContentType contentType) {
		MongoEMFRepositoryFactory factory = (MongoEMFRepositoryFactory) PersistenceUtil.getRepository(runtimeContext, contentType);
		return factory.createRepository(runtimeContext);
	}
	
	public static EMFRepository getEMFRepository(String runtimeContextId, RepositoryContentType contentType) {
		final IRuntimeContext runtimeContext = runtimeContextRegistry.get(new Path(runtimeContextId));
		if (runtimeContext == null) {
			throw new IllegalArgumentException("No RuntimeContext found for " + runtimeContextId);
		}
		return getEMFRepository(runtimeContext, contentType);
	}
	
	public static Collection<RepositoryContentType> getContentTypes(String mediaType, String version) {
		return tracker.getContentTypes(mediaType, version);
	}
	
	public static RepositoryContentType getContentType(String mediaType, String version) {
		return tracker.getContentType(mediaType, version);
	}
	
    public void activate(ComponentContext ctx) {
    	// The tracker must be open before getServices can report any providers.
    	tracker = new ContentTypeTracker(ctx.getBundleContext());
    	tracker.open();
    }
    
    public void deactivate() {
    	tracker.close();
    }
  
  @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
  public void setIRuntimeContextRegistry(final IRuntimeContextRegistry runtimeContextRegistry) {
      DIMPersistenceUtil.runtimeContextRegistry = runtimeContextRegistry;
  }
  
  public void unsetIRuntimeContextRegistry(final IRuntimeContextRegistry runtimeContextRegistry) {
      DIMPersistenceUtil.runtimeContextRegistry = null;
  }
}
