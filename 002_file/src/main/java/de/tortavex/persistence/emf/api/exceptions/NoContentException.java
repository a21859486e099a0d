/*
 * Checked exception for a URI with no stored resource or no root.
 */
package de.tortavex.persistence.emf.api.exceptions;

public class NoContentException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoContentException(String message) {
		super(message);
	}
}
