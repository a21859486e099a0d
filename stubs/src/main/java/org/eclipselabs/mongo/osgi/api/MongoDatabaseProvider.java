// Stand-in for emongo (the MongoDB OSGi services, not served): only what this project uses.
package org.eclipselabs.mongo.osgi.api;

/** A configured database of a client; its service carries service.pid and database.uri. */
public interface MongoDatabaseProvider {
}
