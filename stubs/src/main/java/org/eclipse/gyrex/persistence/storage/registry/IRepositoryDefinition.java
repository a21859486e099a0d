// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence.storage.registry;

import org.eclipse.gyrex.persistence.storage.settings.IRepositoryPreferences;

public interface IRepositoryDefinition {

	IRepositoryPreferences getRepositoryPreferences();
}
