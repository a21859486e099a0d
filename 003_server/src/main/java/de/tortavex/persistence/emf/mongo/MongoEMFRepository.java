/*
 * Adds MongoDB storage to the inherited repository. A URI handler placed first in the URI
 * converter serves mongodb URIs, so the inherited save and getEObject write and read XMI bytes in
 * a document's content field. Relative URIs resolve against base_uri, which activate sets. One
 * MongoClient per host:port is created on first use and is shared by every URI with that authority
 * until dispose closes it.
 */
package de.tortavex.persistence.emf.mongo;

import de.tortavex.persistence.emf.api.DefaultEMFRepository;
import de.tortavex.persistence.emf.api.exceptions.EMFRepositoryException;
import de.tortavex.persistence.emf.api.exceptions.NoContentException;
import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

/**
 * Keeps the resource at mongodb://host:port/&lt;database&gt;/&lt;collection&gt;/&lt;id&gt; in that
 * MongoDB document. Relative URIs resolve against base_uri; loadOptions are the default load
 * options. A component factory: each new instance is activated with the given properties.
 */
@Component(factory = MongoEMFRepository.FACTORY, service = {})
public class MongoEMFRepository extends DefaultEMFRepository implements IDisposable {

	public static final String FACTORY = "de.tortavex.persistence.emf.mongo.MongoEMFRepository";

	private static final String CONTENT = "content";

	private final Map<String, MongoClient> clients = new ConcurrentHashMap<>();

	private URI baseUri;

	public MongoEMFRepository() {
		// Index 0 puts this handler ahead of the default handlers, so a mongodb URI goes to it and
		// not to the file or archive handlers.
		resourceSet.getURIConverter().getURIHandlers().add(0, new MongoURIHandler());
	}

	@Activate
	public void activate(Map<String, Object> properties) {
		baseUri = URI.createURI((String) properties.get("base_uri"));
		Map<?, ?> loadOptions = (Map<?, ?>) properties.get("loadOptions");
		if (loadOptions != null) {
			resourceSet.getLoadOptions().putAll(loadOptions);
		}
	}

	@Override
	public void save(EObject eObject, URI uri) {
		super.save(eObject, resolve(uri));
	}

	@Override
	public EObject getEObject(URI uri) throws EMFRepositoryException, NoContentException {
		return super.getEObject(resolve(uri));
	}

	private URI resolve(URI uri) {
		return uri.isRelative() ? uri.resolve(baseUri) : uri;
	}

	@Deactivate
	@Override
	public void dispose() {
		// Closing every cached client and then clearing the map means a later call opens a new
		// client instead of reusing a closed one.
		clients.values().forEach(MongoClient::close);
		clients.clear();
	}

	private MongoCollection<Document> collection(URI uri) throws IOException {
		if (uri.segmentCount() != 3) {
			throw new IOException("Expected mongodb://host:port/<database>/<collection>/<id>: " + uri);
		}
		// Clients are keyed by authority, so URIs to one server share a client; computeIfAbsent on
		// the concurrent map creates at most one client per key.
		MongoClient client = clients.computeIfAbsent(uri.authority(), authority -> MongoClients.create("mongodb://" + authority));
		return client.getDatabase(uri.segment(0)).getCollection(uri.segment(1));
	}

	private static Bson byId(URI uri) {
		return Filters.eq("_id", uri.segment(2));
	}

	private class MongoURIHandler extends URIHandlerImpl {

		@Override
		public boolean canHandle(URI uri) {
			return "mongodb".equals(uri.scheme());
		}

		@Override
		public boolean exists(URI uri, Map<?, ?> options) {
			try {
				return collection(uri).countDocuments(byId(uri)) > 0;
			} catch (IOException e) {
				// A malformed URI counts as nothing stored, so for a resource that is not yet
				// loaded getEObject reports NoContentException.
				return false;
			}
		}

		@Override
		public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
			Document document = collection(uri).find(byId(uri)).first();
			if (document == null) {
				throw new IOException("No document at " + uri);
			}
			return new ByteArrayInputStream(document.get(CONTENT, Binary.class).getData());
		}

		@Override
		public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
			MongoCollection<Document> collection = collection(uri);
			// Bytes are buffered in memory and written only when Resource.save closes the stream;
			// the upsert replaces the document with that _id or inserts it.
			return new ByteArrayOutputStream() {
				@Override
				public void close() {
					Document document = new Document("_id", uri.segment(2)).append(CONTENT, toByteArray());
					collection.replaceOne(byId(uri), document, new ReplaceOptions().upsert(true));
				}
			};
		}
	}
}
