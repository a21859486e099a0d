// Stand-in for emongo (the MongoDB OSGi services, not served): only what this project uses.
package org.eclipselabs.mongo.osgi.internal;

import java.util.Hashtable;
import java.util.Map;

import org.eclipselabs.mongo.osgi.api.MongoClientProvider;
import org.eclipselabs.mongo.osgi.api.MongoDatabaseProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * One database provider per configuration of the PID org.eclipselabs.emongo.databaseProvider
 * (alias, database, MongoClientProvider.target). Once the targeted client exists it registers a
 * MongoDatabaseProvider with the configuration's service.pid and database.uri (client uri + "/" +
 * database); the service goes with its configuration or its client.
 */
@Component(name = "org.eclipselabs.emongo.databaseProvider", configurationPolicy = ConfigurationPolicy.REQUIRE, service = {})
public class MongoDatabaseProviderComponent implements MongoDatabaseProvider {

	private String clientUri;
	private ServiceRegistration<MongoDatabaseProvider> registration;

	@Reference(name = "MongoClientProvider")
	public void setMongoClientProvider(MongoClientProvider client, Map<String, Object> properties) {
		clientUri = (String) properties.get("uri");
	}

	@Activate
	public void activate(BundleContext context, Map<String, Object> configuration) {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(Constants.SERVICE_PID, configuration.get(Constants.SERVICE_PID));
		properties.put("database.uri", clientUri + "/" + configuration.get("database"));
		registration = context.registerService(MongoDatabaseProvider.class, this, properties);
	}

	@Deactivate
	public void deactivate() {
		registration.unregister();
	}
}
