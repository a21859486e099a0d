// Stand-in for emongo (the MongoDB OSGi services, not served): only what this project uses.
package org.eclipselabs.mongo.osgi.api;

/** A configured MongoDB client; its service carries client_id and uri. */
public interface MongoClientProvider {
}
