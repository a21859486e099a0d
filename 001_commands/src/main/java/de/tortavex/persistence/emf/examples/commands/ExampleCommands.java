/*
 * Provides OSGi console commands that set up MongoDB client and database configurations through
 * ConfigurationAdmin, and save or load an EClass through repository instances created from a
 * ComponentFactory. Both services are held in static fields filled by the static setters, so those
 * setters must run before any command, otherwise the commands fail with a NullPointerException.
 * The client and database configurations are linked by the client id, which the database
 * configuration uses in a target filter. Each EClass command creates its own repository instance
 * keyed by the class name and disposes of it afterwards.
 */
package de.tortavex.persistence.emf.examples.commands;

import de.tortavex.persistence.emf.api.EMFRepository;
import de.tortavex.persistence.emf.api.exceptions.EMFRepositoryException;
import de.tortavex.persistence.emf.api.exceptions.NoContentException;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;

public class ExampleCommands implements CommandProvider {

	private static ConfigurationAdmin configAdmin;

	private static ComponentFactory factory;

	@Override
	public String getHelp() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("---de.tortavex.persistence Example Commands---\n\t");
		buffer.append("createMongo <clientid> <host>:<port> <database> - Creates the database connection for the mongo db\n\t");
		buffer.append("createEClass <eclass-name> - Creates the EClass and saves it using the repository\n\t");
		return buffer.toString();
	}
	
	public Object _createMongo(CommandInterpreter ci) {
		
		String clientid = ci.nextArgument();
		String host = ci.nextArgument();
		String database = ci.nextArgument();
		if (clientid == null) {
			clientid = "testClient";
		}
		if (host == null) {
			host = "localhost:27017";
		}
		host = "mongodb://" + host;
		
		if (database == null) {
			database = "testrepo";
		}
		
		try {
			Configuration clientConfig = configAdmin
					.getConfiguration("org.eclipselabs.emongo.clientProvider");
			Dictionary<String, Object> properties = new Hashtable<String, Object>();
			properties.put("client_id", clientid);
			properties.put("uri", host);
			clientConfig.update(properties);
			ci.println("Successfully created mongo client");
			
			Configuration dbConfig = configAdmin.getConfiguration("org.eclipselabs.emongo.databaseProvider");
			properties = new Hashtable<String, Object>();
			properties.put("alias", database);
			properties.put("database", database);
			// The filter selects the client provider whose client_id matches, for example
			// "(client_id=testClient)" with the defaults.
			properties.put("MongoClientProvider.target", "(client_id=" + clientid + ")");
			dbConfig.update(properties);
			return "Successfully created mongo database";
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when a configuration lookup or update threw an IOException.
		return "Error creating client and/or database";
	}
	
	public Object _createEClass(CommandInterpreter ci) {
		// A missing name yields null, and Hashtable.put rejects null values with a
		// NullPointerException, so the name argument is required.
		String name = ci.nextArgument();
		Dictionary<String, Object> props = new Hashtable<String, Object>();	
		props.put("repo_id", name);
		props.put("base_uri", "mongodb://localhost:27017/testrepo");
		ComponentInstance instance = factory.newInstance(props);

		// The object URI appends "/EClass/<name>" to the same base URI that was given to the
		// repository.
		URI uri = URI.createURI("mongodb://localhost:27017/testrepo/EClass/" + name);
		
		EClass eclass = EcoreFactory.eINSTANCE.createEClass();
		eclass.setName(name);
		
		EMFRepository repository = (EMFRepository) instance.getInstance();
		
		repository.save(eclass, uri);
		
		System.out.println("Saved with instance " + repository);
		instance.dispose();
		
		return "Successfully saved EClass: " + name;
	}
	
	public Object _loadEClass(CommandInterpreter ci) {
		String name = ci.nextArgument();
		Dictionary<String, Object> props = new Hashtable<String, Object>();	
		props.put("repo_id", name);
		props.put("base_uri", "mongodb://localhost:27017/testrepo");
		ComponentInstance instance = factory.newInstance(props);

		URI uri = URI.createURI("mongodb://localhost:27017/testrepo/EClass/" + name);
		
		EMFRepository repository = (EMFRepository) instance.getInstance();
		
		EClass eclass;
		try {
			eclass = (EClass) repository.getEObject(uri);
			System.out.println("Loaded with instance " + repository);
			return "Found EClass: " + eclass.toString();
		} catch (EMFRepositoryException e) {
			e.printStackTrace();
		} catch (NoContentException e) {
			e.printStackTrace();
		} finally {
			// Runs after the return value is computed and also after a caught exception, so the
			// instance is disposed on every path through the try block.
			instance.dispose();
		}
		
		
		return "Could not load EClass: " + name;
	}
	
	public static void setConfigurationAdmin(ConfigurationAdmin configAdmin) {
		ExampleCommands.configAdmin = configAdmin;

	}

	public static void setRepository(ComponentFactory factory) {
		ExampleCommands.factory = factory;
	}
}
