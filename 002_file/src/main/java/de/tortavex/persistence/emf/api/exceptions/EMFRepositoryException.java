/*
 * Checked exception for a resource that exists but cannot be loaded; the two-argument form keeps
 * the cause.
 */
package de.tortavex.persistence.emf.api.exceptions;

public class EMFRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public EMFRepositoryException(String message) {
		super(message);
	}

	public EMFRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
