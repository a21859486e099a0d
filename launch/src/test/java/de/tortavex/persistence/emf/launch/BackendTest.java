/*
 * Boots an OSGi framework from the bundle list in configuration/config.ini next to an in-memory
 * MongoDB server on localhost:27017, then exercises the bundles only through their services and
 * console commands. The bundles load their own copies of classes such as EMF URI and the Gyrex
 * types, so the test reaches them by name through reflection. Here service waits for a service,
 * call invokes a public method by name, util calls the helper's static methods and command runs a
 * console command. The server and the repository definition carry over between tests, which is why
 * createMongo creates the definition only when it is missing.
 */
package de.tortavex.persistence.emf.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.util.tracker.ServiceTracker;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts the bundles of configuration/config.ini in-process, beside the MongoDB stand-in on
 * localhost:27017, and runs the jobs through their services. The bundles' own classes are reached
 * by reflection, since the test sees other copies of them.
 */
public class BackendTest {

	private static final String REPOSITORY_ID = "emongo.databaseProvider";
	private static final String CONTENT_TYPE = "emongo/databaseProvider";
	private static final String COMMANDS = "(&(objectClass=" + CommandProvider.class.getName() + ")(component.name=*ExampleCommands))";

	private static MongoServer mongo;
	private static Framework framework;

	@BeforeClass
	public static void start() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		// Binds the fixed port that the commands and base URIs below point at.
		mongo.bind("localhost", 27017);
		startFramework();
	}

	@AfterClass
	public static void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
		mongo.shutdownNow();
	}

	private static void startFramework() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/framework");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// --nointeractive keeps a Gogo shell, if one is installed, from reading the console during
		// the test.
		config.put("gosh.args", "--nointeractive");
		// The first FrameworkFactory that ServiceLoader finds on the classpath builds the
		// framework; if there is none, next() throws.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		Properties ini = new Properties();
		try (FileReader reader = new FileReader("configuration/config.ini")) {
			ini.load(reader);
		}
		List<Bundle> toStart = new ArrayList<>();
		// Example: the entry foo.jar@4:start installs target/osgi/foo.jar and queues it for start
		// because the part after @ ends in start; an entry without @ is only installed.
		for (String entry : ini.getProperty("osgi.bundles").split(",")) {
			String[] nameAndStart = entry.trim().split("@");
			Bundle bundle = context().installBundle(new File("target/osgi", nameAndStart[0]).toURI().toString());
			if (nameAndStart.length > 1 && nameAndStart[1].endsWith("start")) {
				toStart.add(bundle);
			}
		}
		// Resolving every bundle before starting any of them means each start finds its imports
		// wired, whatever the order of the list.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle bundle : toStart) {
			bundle.start();
		}
		// Waiting for these three services makes each test begin only after the persistence
		// helper, the console commands and the context object provider are registered.
		service("de.tortavex.persistence.emf.server.helper.DIMPersistenceUtil");
		service(COMMANDS);
		service("(component.name=*LookupStrategyRuntimeContextObjectProvider)");
	}

	@Test
	public void consoleCommandsSaveAndLoadEClassesAlsoAfterRestart() throws Exception {
		assertEquals("Successfully saved EClass: Foo", command("createEClass", "Foo"));
		assertEquals("Successfully saved EClass: Bar", command("createEClass", "Bar"));
		assertTrue(command("loadEClass", "Foo").matches("Found EClass: .*\\(name: Foo\\).*"));
		assertEquals("Could not load EClass: Nope", command("loadEClass", "Nope"));
		assertTrue(((CommandProvider) service(COMMANDS)).getHelp().contains("createEClass <eclass-name>"));

		// Restarting the framework while the in-memory server keeps running shows that Bar was
		// persisted in MongoDB and not only kept in a bundle's memory.
		framework.stop();
		framework.waitForStop(10000);
		startFramework();
		assertTrue(command("loadEClass", "Bar").matches("Found EClass: .*\\(name: Bar\\).*"));
	}

	@Test
	public void createMongoDefinesTheRepositoryUntilItsConfigurationIsDeleted() throws Exception {
		// Deleting every configuration first makes createMongo start with no repository
		// definition.
		deleteConfigurations();
		assertEquals("Successfully created mongo database", command("createMongo", "local", "localhost:27017", "test"));
		// The configuration takes effect asynchronously, so the test polls until the definition
		// appears.
		Object preferences = call(await(() -> definition(REPOSITORY_ID), true), "getRepositoryPreferences");
		assertEquals("mongodb://emongo/databaseProvider/", call(preferences, "get", "base_uri", null));
		assertEquals(REPOSITORY_ID, call(preferences, "get", "repo_id", null));
		assertEquals(CONTENT_TYPE, call(preferences, "get", "contentType", null));
		// Only version 1.0 of the content type is registered, so asking for 2.0 gives null.
		assertEquals(1, ((Collection<?>) util("getContentTypes", CONTENT_TYPE, null)).size());
		assertNotNull(util("getContentType", CONTENT_TYPE, "1.0"));
		assertNull(util("getContentType", CONTENT_TYPE, "2.0"));

		// Removing the configuration must also remove the repository and all of its content types.
		deleteConfigurations();
		assertTrue(((Collection<?>) util("getContentTypes", null, null)).isEmpty());
	}

	@Test
	public void trackerTakesTheRepositoryIdFromThePidAndSkipsProvidersWithoutDatabaseUri() throws Exception {
		// register answers every method of this interface with null, so only the service
		// properties matter to the tracker.
		String type = "org.eclipselabs.mongo.osgi.api.MongoDatabaseProvider";
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(Constants.SERVICE_PID, "x.local.nouri");
		register(type, (p, m, a) -> null, properties);
		// Without database.uri the provider is skipped, so no repository appears for local.nouri,
		// the id taken from the pid x.local.nouri.
		assertNull(definition("local.nouri"));

		properties.put(Constants.SERVICE_PID, "x.local.test");
		properties.put("database.uri", "mongodb://localhost:27017/test");
		ServiceRegistration<?> registration = register(type, (p, m, a) -> null, properties);
		Object preferences = call(definition("local.test"), "getRepositoryPreferences");
		assertEquals("mongodb://local/test/", call(preferences, "get", "base_uri", null));
		assertNotNull(util("getContentType", "local/test", "1.0"));
		registration.unregister();
	}

	@Test
	public void dimPersistenceUtilGivesARepositoryThatSavesAndLoads() throws Exception {
		createMongo();
		// URI and EcoreFactory are loaded through the server bundle, so the objects are of the
		// classes that the bundle's repository accepts.
		Object uri = call(bundle("server").loadClass("org.eclipse.emf.common.util.URI"), "createURI", "mongodb://localhost:27017/test/EClass/Order");
		Object order = call(bundle("server").loadClass("org.eclipse.emf.ecore.EcoreFactory").getField("eINSTANCE").get(null), "createEClass");
		call(order, "setName", "Order");

		Object repository = util("getEMFRepository", "/emongo/", CONTENT_TYPE, "1.0");
		call(repository, "save", order, uri);
		// Disposing everything of this thread drops the cached repository, so the next call
		// returns another instance (checked below) and the read cannot come from the first
		// instance's resources.
		call(util("getRepository", "/emongo/", CONTENT_TYPE, null), "disposeAllOfCurrentThread");
		Object reader = util("getEMFRepository", "/emongo/", CONTENT_TYPE, "1.0");

		assertNotSame(repository, reader);
		assertEquals("Order", call(call(reader, "getEObject", uri), "getName"));
	}

	@Test
	public void lookupStrategyMatchesTheContextNameOrItsConfiguredContentTypes() throws Exception {
		createMongo();
		// The context name matches the content type's first segment regardless of case: /Emongo/
		// finds the repository, but /shop/ does not.
		assertNotNull(util("getRepository", "/Emongo/", CONTENT_TYPE, null));
		assertNull(util("getRepository", "/shop/", CONTENT_TYPE, null));

		// Listing content types under the mongoemf qualifier lets /shop/ use the repository; the
		// entry still matches despite its different case and the space after the comma.
		call(call(context("/shop/"), "getPreferences"), "put", "mongoemf", "contentTypes", "other/type, EMongo/DatabaseProvider", false);
		assertNotNull(util("getRepository", "/shop/", CONTENT_TYPE, null));

		// A content type that is not registered gives IllegalArgumentException rather than null.
		assertThrows(IllegalArgumentException.class, () -> util("getRepository", "/shop/", "unknown/type", null));
	}

	@Test
	public void factoryCachesPerThreadAndDisposes() throws Exception {
		createMongo();
		Object factory = util("getRepository", "/emongo/", CONTENT_TYPE, null);
		Object context = context("/emongo/");
		// createRepository with only a context caches per thread, so it returns the same object on
		// this thread and a different one on another thread.
		Object cached = call(factory, "createRepository", context);
		assertSame(cached, call(factory, "createRepository", context));
		FutureTask<Object> otherThread = new FutureTask<>(() -> call(factory, "createRepository", context));
		new Thread(otherThread).start();
		assertNotSame(cached, otherThread.get());

		// With false as the last argument each call returns a new object, distinct from the cached
		// one.
		Object uncached = call(factory, "createRepository", context, Collections.emptyMap(), false);
		assertNotSame(uncached, call(factory, "createRepository", context, Collections.emptyMap(), false));
		assertNotSame(cached, uncached);

		// Disposing the cached object, or all objects of this thread, makes the next call create a
		// new one.
		call(factory, "dispose", cached);
		Object next = call(factory, "createRepository", context);
		assertNotSame(cached, next);
		call(factory, "disposeAllOfCurrentThread");
		assertNotSame(next, call(factory, "createRepository", context));
	}

	@Test
	public void factoryRefusesMissingPreferencesAndUseAfterClose() throws Exception {
		Object registry = service("org.eclipse.gyrex.persistence.storage.registry.IRepositoryRegistry");
		String providerId = "de.tortavex.persistence.emf.server.mongo.MongoEMFRepositoryFactory";
		// A repository created in the registry without base_uri must fail on getRepository with
		// exactly this message.
		Object preferences = call(call(registry, "createRepository", "local.missing", providerId), "getRepositoryPreferences");
		call(preferences, "put", "repo_id", "local.missing", false);
		Exception missing = assertThrows(Exception.class, () -> call(registry, "getRepository", "local.missing"));
		assertEquals("Missing Repository Preference base_uri", missing.getMessage());

		call(preferences, "put", "base_uri", "mongodb://localhost:27017/test/", false);
		call(preferences, "put", "contentType", "local/missing", false);
		Object factory = call(registry, "getRepository", "local.missing");
		// Once the repository is removed, a factory obtained earlier refuses to create
		// repositories.
		call(registry, "removeRepository", "local.missing");
		assertThrows(IllegalStateException.class, () -> call(factory, "createRepository", context("/local/")));
	}

	@Test
	public void contextResourceSetFactoryIsTheOneOfItsPathElseAnyAndCanBeLetGo() throws Exception {
		// The type is loaded from the stubs bundle, so the proxy registered below has the type
		// that the context looks up.
		Class<?> type = bundle("stubs").loadClass("org.eclipselabs.emf.osgi.ResourceSetFactory");
		AtomicInteger specialCalls = new AtomicInteger();
		Hashtable<String, Object> properties = new Hashtable<>();
		// runtimeContext ties this factory to /special/. /plain/ must get another factory, which
		// the counter staying at 1 and the non-null result confirm.
		properties.put("runtimeContext", "/special/");
		register(type.getName(), (p, m, a) -> {
			specialCalls.incrementAndGet();
			return null;
		}, properties);

		Object special = call(context("/special/"), "get", type);
		call(special, "createResourceSet");
		assertEquals(1, specialCalls.get());
		assertNotNull(call(call(context("/plain/"), "get", type), "createResourceSet"));
		assertEquals(1, specialCalls.get());

		Object provider = service("(component.name=*ResourceSetFactoryRuntimeContextObjectProvider)");
		// Ungetting the object through its provider makes it unusable, so later calls throw
		// IllegalStateException.
		call(provider, "ungetObject", special, context("/special/"));
		assertThrows(IllegalStateException.class, () -> call(special, "createResourceSet"));
	}

	private static BundleContext context() {
		return framework.getBundleContext();
	}

	/** The service of that class or filter, once there is one. */
	private static Object service(String classNameOrFilter) throws Exception {
		// A bare class name is wrapped as (objectClass=name); text starting with a parenthesis is
		// used as a full LDAP filter.
		String filter = classNameOrFilter.startsWith("(") ? classNameOrFilter : "(objectClass=" + classNameOrFilter + ")";
		ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context(), context().createFilter(filter), null);
		// open(true) tracks all services, including those whose classes the test's class loader
		// sees as different copies.
		tracker.open(true);
		Object service = tracker.waitForService(20000);
		assertNotNull("no service " + filter, service);
		return service;
	}

	private static Bundle bundle(String symbolicName) {
		return Arrays.stream(context().getBundles()).filter(b -> symbolicName.equals(b.getSymbolicName())).findFirst().get();
	}

	/** Registers, from the stubs bundle, a service of the interface that the handler answers. */
	private static ServiceRegistration<?> register(String interfaceName, InvocationHandler handler, Hashtable<String, Object> properties)
			throws Exception {
		Class<?> type = bundle("stubs").loadClass(interfaceName);
		// The proxy implements the stubs bundle's copy of the interface, so trackers in the other
		// bundles accept it.
		Object service = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
		return bundle("stubs").getBundleContext().registerService(interfaceName, service, properties);
	}

	private static Object definition(String repositoryId) throws Exception {
		return call(service("org.eclipse.gyrex.persistence.storage.registry.IRepositoryRegistry"), "getRepositoryDefinition", repositoryId);
	}

	private static Object context(String path) throws Exception {
		// The path must be an instance of the server bundle's Path class, because the registry
		// takes that bundle's IPath.
		Object ipath = bundle("server").loadClass("org.eclipse.core.runtime.Path").getConstructor(String.class).newInstance(path);
		return call(service("org.eclipse.gyrex.context.registry.IRuntimeContextRegistry"), "get", ipath);
	}

	private static Object util(String method, Object... args) throws Exception {
		// The helper's static methods are reached through the class of the registered service,
		// which is the bundle's copy of the class.
		return call(service("de.tortavex.persistence.emf.server.helper.DIMPersistenceUtil").getClass(), method, args);
	}

	private static void createMongo() throws Exception {
		if (definition(REPOSITORY_ID) == null) {
			command("createMongo");
			await(() -> definition(REPOSITORY_ID), true);
		}
	}

	private static void deleteConfigurations() throws Exception {
		// listConfigurations(null) lists every configuration and returns null when there are none,
		// which the loop condition handles.
		Object[] configurations = (Object[]) call(service("org.osgi.service.cm.ConfigurationAdmin"), "listConfigurations", (Object) null);
		for (int i = 0; configurations != null && i < configurations.length; i++) {
			call(configurations[i], "delete");
		}
		await(() -> definition(REPOSITORY_ID), false);
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 seconds, until the value's presence equals
	 * present, then asserts it and returns the last value.
	 */
	private static Object await(Callable<Object> value, boolean present) throws Exception {
		Object result = value.call();
		for (int i = 0; i < 100 && (result != null) != present; i++) {
			Thread.sleep(100);
			result = value.call();
		}
		assertEquals(present, result != null);
		return result;
	}

	/** Runs a console command of the registered CommandProvider and gives what it returns. */
	private static String command(String name, String... arguments) throws Exception {
		Iterator<String> next = Arrays.asList(arguments).iterator();
		// The proxy hands out the given arguments one per nextArgument call, then answers null to
		// that call and to every other method.
		CommandInterpreter interpreter = (CommandInterpreter) Proxy.newProxyInstance(BackendTest.class.getClassLoader(),
				new Class<?>[] { CommandInterpreter.class }, (p, m, a) -> m.getName().equals("nextArgument") && next.hasNext() ? next.next() : null);
		Object commands = service(COMMANDS);
		// A console command is the public method named _ plus the command name that takes a
		// CommandInterpreter; String.valueOf turns a null reply into "null".
		return String.valueOf(commands.getClass().getMethod("_" + name, CommandInterpreter.class).invoke(commands, interpreter));
	}

	/** Calls the public method of that name whose parameters take the arguments; static when target is a class. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		boolean isStatic = target instanceof Class;
		// Only public methods are searched, inherited ones included, and the first one whose name,
		// count and argument types fit is invoked, in getMethods order.
		Class<?> type = isStatic ? (Class<?>) target : target.getClass();
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length && accepts(method.getParameterTypes(), args)) {
				// setAccessible lets a public method declared in a non-public class, such as a
				// bundle's implementation class, be invoked.
				method.setAccessible(true);
				try {
					return method.invoke(isStatic ? null : target, args);
				} catch (InvocationTargetException e) {
					// The method's own exception is rethrown unwrapped, so assertThrows and
					// getMessage see it directly.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	private static boolean accepts(Class<?>[] parameters, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			// A null argument fits any parameter, and a primitive parameter accepts any argument
			// here, leaving unboxing to invoke, which throws when the type is wrong.
			if (args[i] != null && !parameters[i].isPrimitive() && !parameters[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
