// Stand-in for emongo (the MongoDB OSGi services, not served): only what this project uses.
package org.eclipselabs.mongo.osgi.internal;

import org.eclipselabs.mongo.osgi.api.MongoClientProvider;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;

/**
 * One client provider per configuration of the PID org.eclipselabs.emongo.clientProvider; its
 * properties (client_id, uri) become the service properties.
 */
@Component(name = "org.eclipselabs.emongo.clientProvider", configurationPolicy = ConfigurationPolicy.REQUIRE, service = MongoClientProvider.class)
public class MongoClientProviderComponent implements MongoClientProvider {
}
