// Stand-in for emf.osgi (EMF OSGi services, not served): only what this project uses.
package org.eclipselabs.emf.osgi;

import org.eclipse.emf.ecore.resource.ResourceSet;

public interface ResourceSetFactory {

	ResourceSet createResourceSet();
}
