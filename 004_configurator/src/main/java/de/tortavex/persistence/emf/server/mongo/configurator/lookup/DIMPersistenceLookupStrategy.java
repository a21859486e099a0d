/*
 * Resolves the repository for a requested content type within a runtime context. The context path
 * is lowercased and loses its first and last character, then compared with the content type's
 * media type type. On a match the repository "<type>.<subtype>" is fetched directly. Otherwise the
 * comma-separated "contentTypes" value of the "mongoemf" preference node is searched for the full
 * media type. The result is null when neither branch finds a repository.
 */
package de.tortavex.persistence.emf.server.mongo.configurator.lookup;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.persistence.internal.storage.RepositoryRegistry;
import org.eclipse.gyrex.persistence.storage.Repository;
import org.eclipse.gyrex.persistence.storage.content.RepositoryContentType;
import org.eclipse.gyrex.persistence.storage.lookup.IRepositoryLookupStrategy;
import org.eclipse.gyrex.persistence.storage.registry.IRepositoryRegistry;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IRepositoryLookupStrategy} implementation for
 * {@link MongoEMFRepositoryProvider}.
 */

@Component(property = "provider=dim")
public class DIMPersistenceLookupStrategy implements
        IRepositoryLookupStrategy {

    private static final Logger LOG = LoggerFactory
            .getLogger(DIMPersistenceLookupStrategy.class.getName());

    @Override
    public Repository getRepository(IRuntimeContext context,

                                    RepositoryContentType contentType) throws IllegalStateException {

        /*
         * read the configured content types from the context preferences
         */
        String contentTypesProperty = context.getPreferences().get(
                "mongoemf", "contentTypes", null);

        // Example: path "/Local/" becomes "local/" after the next line and "local" after the trim
        // below.
        String runtimeContext = context.getContextPath().toString();

        // For the root path "/" this gives "", which the length check below leaves alone instead
        // of calling substring(0, -1).
        runtimeContext = runtimeContext.substring(1).toLowerCase();
        // remove last char for strings != ""
        if (runtimeContext.length() > 0) {
            runtimeContext = runtimeContext.substring(0,
                    runtimeContext.length() - 1);
        }

        Repository repository = null;

        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    "Looking for Repository contentType [{}], RuntimeContext [{}], configured contentTypes [{}]",
                    contentType, context.getContextPath().toString(),
                    contentTypesProperty);
        }

        // Example: content type "local/test" in context "/local/" matches and looks up
        // "local.test", the id the tracker builds from a PID ending in "local.test".
        if (contentType.getMediaTypeType().toLowerCase()
                .equals(runtimeContext)) {
            // The wise guess: the requested repo is the one for this context

            repository = ((RepositoryRegistry) repositoryRegistry)
                    .getRepository(contentType.getMediaTypeType() + "."
                            + contentType.getMediaTypeSubType());
        } else if (repository == null && null != contentTypesProperty
                && !contentTypesProperty.isEmpty()) {

            // Entries are trimmed and lowercased, so " Local/Test" matches media type
            // "local/test"; a later matching entry assigns the same repository again.
            String[] availableContentTypes = contentTypesProperty.split(",");
            for (int i = 0; i < availableContentTypes.length; i++) {
                String contentTypeString = availableContentTypes[i]
                        .trim().toLowerCase();
                if (contentType.getMediaType().toLowerCase()
                        .equals(contentTypeString)) {
                    repository = ((RepositoryRegistry) repositoryRegistry)
                            .getRepository(contentType.getMediaTypeType()
                                    + "." + contentType.getMediaTypeSubType());
                }
            }
        } else {
            // Reached when the context does not match and the property is null or empty; null is
            // returned.
            LOG.warn(
                    "No mongoemf contentTypes configured for runtimeContext {}", context
                            .getContextPath().toString());
        }

        // Null when no branch found a repository.
        return repository;
    }

    private IRepositoryRegistry repositoryRegistry;

    /**
     * @param repositoryRegistry
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    public void setIRepositoryRegistry(IRepositoryRegistry repositoryRegistry) {

        // Static mandatory reference: set before the component is used for lookups.
        this.repositoryRegistry = repositoryRegistry;

    }

    /**
     * @param repositoryRegistry
     */
    public void unsetIRepositoryRegistry(IRepositoryRegistry repositoryRegistry) {
        // With the static policy this runs after the component is deactivated.
        this.repositoryRegistry = null;

    }

    /**
     * @return the repositoryRegistry
     */
    public IRepositoryRegistry getIRepositoryRegistry() {
        return repositoryRegistry;
    }

}
