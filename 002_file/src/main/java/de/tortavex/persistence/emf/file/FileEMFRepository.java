/*
 * Extends DefaultEMFRepository and overrides getAdapter so that every adapter request returns
 * null.
 */
package de.tortavex.persistence.emf.file;

import de.tortavex.persistence.emf.api.DefaultEMFRepository;

public class FileEMFRepository extends DefaultEMFRepository
{

	@Override
	public Object getAdapter(Class adapter)
	{
		
		return null;
	}

}
