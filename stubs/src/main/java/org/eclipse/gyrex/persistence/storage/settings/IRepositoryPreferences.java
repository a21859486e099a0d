// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.persistence.storage.settings;

import org.osgi.service.prefs.BackingStoreException;

public interface IRepositoryPreferences {

	String get(String key, String defaultValue);

	void put(String key, String value, boolean encrypt);

	void flush() throws BackingStoreException;
}
