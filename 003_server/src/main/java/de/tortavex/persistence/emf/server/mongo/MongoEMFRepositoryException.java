package de.tortavex.persistence.emf.server.mongo;

import org.eclipse.gyrex.persistence.storage.RepositoryException;

/**
 * A repository exception.
 */
final class MongoEMFRepositoryException extends RepositoryException {

	/**
	 * SVUID
	 */
	private static final long serialVersionUID = -8867121149047825960L;

	/**
	 * Creates a new exception.
	 *
	 * @param message
	 */
	public MongoEMFRepositoryException(final String message) {
		// The factory constructor throws this when a required repository preference is missing;
		// the message names the key.
		super(message);
	}

	/**
	 * Creates a new exception.
	 *
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public MongoEMFRepositoryException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
