/*
 * Content type provider that reports exactly one RepositoryContentType, the one given to the
 * constructor; the tracker registers one per Mongo database provider.
 */
package de.tortavex.persistence.emf.server.mongo.configurator.internal;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.gyrex.persistence.storage.content.IRepositoryContentTypeProvider;
import org.eclipse.gyrex.persistence.storage.content.RepositoryContentType;

public class GenericRepositoryContentTypeProvider implements
        IRepositoryContentTypeProvider {

    private RepositoryContentType contentType;

    public GenericRepositoryContentTypeProvider(RepositoryContentType contentType) {
        super();
        this.contentType = contentType;
    }

    /* (non-Javadoc)
     * @see org.eclipse.gyrex.persistence.storage.content.IRepositoryContentTypeProvider#getContentTypes()
     */
    @Override
    public Collection<RepositoryContentType> getContentTypes() {
        // One-element immutable set; a null content type gives a set holding null.
        return Collections.singleton(contentType);
    }

}
