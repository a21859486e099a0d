// Stand-in for emf.osgi (EMF OSGi services, not served): the default ResourceSetFactory service.
package org.eclipselabs.emf.osgi.internal;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipselabs.emf.osgi.ResourceSetFactory;
import org.osgi.service.component.annotations.Component;

@Component(service = ResourceSetFactory.class)
public class DefaultResourceSetFactory implements ResourceSetFactory {

	@Override
	public ResourceSet createResourceSet() {
		return new ResourceSetImpl();
	}
}
