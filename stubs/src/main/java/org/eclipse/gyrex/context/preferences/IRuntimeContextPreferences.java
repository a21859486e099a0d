// Stand-in for Eclipse Gyrex (the server platform, not served): only the members this project calls.
package org.eclipse.gyrex.context.preferences;

public interface IRuntimeContextPreferences {

	String get(String qualifier, String key, String defaultValue) throws SecurityException;

	void put(String qualifier, String key, String value, boolean encrypt) throws SecurityException;
}
