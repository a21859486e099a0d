/*
 * Stores and loads one EObject per URI through a single ResourceSet that lives as long as the
 * instance, so a resource that has been saved or loaded once is reused by later calls on the same
 * URI. getEObject returns the first root of the resource. It throws NoContentException when
 * nothing is stored and EMFRepositoryException when loading fails. Subclasses build on the
 * protected resourceSet.
 */
package de.tortavex.persistence.emf.api;

import de.tortavex.persistence.emf.api.exceptions.EMFRepositoryException;
import de.tortavex.persistence.emf.api.exceptions.NoContentException;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * An EMFRepository on one ResourceSet; each resource is stored as XMI wherever its URI points.
 */
public class DefaultEMFRepository implements EMFRepository {

	protected final ResourceSet resourceSet = new ResourceSetImpl();

	public DefaultEMFRepository() {
		// Mapping the default extension to the XMI factory lets createResource and getResource
		// build an XMI resource for a URI with any extension or none, such as a mongodb URI.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION,
				new XMIResourceFactoryImpl());
	}

	@Override
	public void save(EObject eObject, URI uri) {
		Resource resource = resourceSet.getResource(uri, false);
		if (resource == null) {
			resource = resourceSet.createResource(uri);
		}
		// Clearing first leaves the saved object as the only root, so getEObject's get(0) returns
		// it even when this resource was saved or loaded before.
		resource.getContents().clear();
		resource.getContents().add(eObject);
		try {
			resource.save(null);
		} catch (IOException e) {
			throw new IllegalStateException("Could not save " + uri, e);
		}
	}

	@Override
	public EObject getEObject(URI uri) throws EMFRepositoryException, NoContentException {
		if (resourceSet.getResource(uri, false) == null && !resourceSet.getURIConverter().exists(uri, null)) {
			throw new NoContentException("Nothing stored at " + uri);
		}
		Resource resource;
		try {
			resource = resourceSet.getResource(uri, true);
		} catch (RuntimeException e) {
			throw new EMFRepositoryException("Could not load " + uri, e);
		}
		if (resource.getContents().isEmpty()) {
			throw new NoContentException("No content at " + uri);
		}
		return resource.getContents().get(0);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(this) ? adapter.cast(this) : null;
	}
}
