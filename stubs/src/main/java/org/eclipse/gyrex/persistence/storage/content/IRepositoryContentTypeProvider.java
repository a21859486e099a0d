// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence.storage.content;

import java.util.Collection;

public interface IRepositoryContentTypeProvider {

	Collection<RepositoryContentType> getContentTypes();
}
