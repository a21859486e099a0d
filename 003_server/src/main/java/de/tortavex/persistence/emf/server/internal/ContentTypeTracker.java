/*
 * Tracks every registered IRepositoryContentTypeProvider service and searches their content types
 * by media type and version. Both lookups walk the tracked providers in the order getServices
 * returns them, and apply the same filter to each provider's content types. A null media type
 * matches any, and a null or empty version matches any, while an empty media type string only
 * matches an equal media type. The tracker must be opened before either lookup finds anything.
 */
package de.tortavex.persistence.emf.server.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gyrex.persistence.storage.content.IRepositoryContentTypeProvider;
import org.eclipse.gyrex.persistence.storage.content.RepositoryContentType;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class ContentTypeTracker extends ServiceTracker<IRepositoryContentTypeProvider, IRepositoryContentTypeProvider> {

	public ContentTypeTracker(BundleContext bundleContext) {
		super(bundleContext, IRepositoryContentTypeProvider.class, null);
	}
	
	/**
	 * Finds all RepositoryContentTypes with given media type and version. Pass null values to ignore the parameter (version or media type).
	 */
	public Collection<RepositoryContentType> getContentTypes(String contentType, String version) {
		List<RepositoryContentType> foundRepos = new ArrayList<RepositoryContentType>(2);
		final Object[] services = this.getServices();
		if (services != null) {
			for (int i = 0; i < services.length; i++) {
				IRepositoryContentTypeProvider nextRepoProvider = (IRepositoryContentTypeProvider) services[i];
				final Collection<RepositoryContentType> contentTypes = nextRepoProvider.getContentTypes();
				for (RepositoryContentType repositoryContentType : contentTypes) {
					// StringUtils.equals also copes with a content type whose media type is null,
					// which simply does not match a non-null argument.
					if (contentType == null || StringUtils.equals(repositoryContentType.getMediaType(), contentType)){
						if (StringUtils.isEmpty(version) || repositoryContentType.getVersion().equals(version)) {
							foundRepos.add(repositoryContentType);
						}
					}
				}
			}
		}
		// Never null: an empty list comes back when no provider is tracked or nothing matches.
		return foundRepos;
	}
	
	public RepositoryContentType getContentType(String contentType, String version) {
		final Object[] services = this.getServices();
		if (services != null) {
			for (int i = 0; i < services.length; i++) {
				IRepositoryContentTypeProvider nextRepoProvider = (IRepositoryContentTypeProvider) services[i];
				final Collection<RepositoryContentType> contentTypes = nextRepoProvider.getContentTypes();
				for (RepositoryContentType repositoryContentType : contentTypes) {
					if (contentType == null || StringUtils.equals(repositoryContentType.getMediaType(), contentType)){
						if (StringUtils.isEmpty(version) || repositoryContentType.getVersion().equals(version)) {
							// Only the first match is returned; for example, media type "a" with
							// version null picks whichever version of "a" is met first, even if
							// several exist.
							return repositoryContentType;
						}
					}
				}
			}
		}
		return null;
	}
}
