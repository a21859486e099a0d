package de.tortavex.persistence.emf.api;

import de.tortavex.persistence.emf.api.exceptions.EMFRepositoryException;
import de.tortavex.persistence.emf.api.exceptions.NoContentException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * Saves EObjects as the content of the resource at a URI and loads them back.
 */
public interface EMFRepository extends IAdaptable {

	void save(EObject eObject, URI uri);

	EObject getEObject(URI uri) throws EMFRepositoryException, NoContentException;
}
