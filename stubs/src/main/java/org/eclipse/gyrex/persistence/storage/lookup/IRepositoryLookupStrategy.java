// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence.storage.lookup;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.persistence.storage.Repository;
import org.eclipse.gyrex.persistence.storage.content.RepositoryContentType;

public interface IRepositoryLookupStrategy {

	Repository getRepository(IRuntimeContext context, RepositoryContentType contentType) throws IllegalStateException;
}
