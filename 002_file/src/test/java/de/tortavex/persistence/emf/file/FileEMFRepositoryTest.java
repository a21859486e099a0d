/*
 * Checks FileEMFRepository against files in a temporary folder. Objects saved by one instance must
 * load back through a fresh instance, and a missing file and an unparsable file must each give
 * their own checked exception.
 */
package de.tortavex.persistence.emf.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.tortavex.persistence.emf.api.exceptions.EMFRepositoryException;
import de.tortavex.persistence.emf.api.exceptions.NoContentException;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEMFRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savesAndLoadsEObjectsAtFileUris() throws Exception {
		URI classUri = URI.createFileURI(new File(folder.getRoot(), "Order.xmi").getPath());
		URI packageUri = URI.createFileURI(new File(folder.getRoot(), "shop.xmi").getPath());
		EClass order = EcoreFactory.eINSTANCE.createEClass();
		order.setName("Order");
		EPackage shop = EcoreFactory.eINSTANCE.createEPackage();
		shop.setName("shop");
		FileEMFRepository repository = new FileEMFRepository();
		repository.save(order, classUri);
		repository.save(shop, packageUri);

		// A separate instance reads the files, so the names cannot come from objects that the
		// saving instance may still hold in memory.
		FileEMFRepository reader = new FileEMFRepository();
		assertEquals("Order", ((ENamedElement) reader.getEObject(classUri)).getName());
		assertEquals("shop", ((ENamedElement) reader.getEObject(packageUri)).getName());
	}

	@Test
	public void missingOrBrokenResourcesGiveTheExceptionsCallersCatch() throws Exception {
		FileEMFRepository repository = new FileEMFRepository();
		// No file exists at missing.xmi, which must give NoContentException rather than a load
		// error.
		assertThrows(NoContentException.class,
				() -> repository.getEObject(URI.createFileURI(new File(folder.getRoot(), "missing.xmi").getPath())));

		File broken = folder.newFile("broken.xmi");
		// The file exists but is not XML, so loading fails and must surface as
		// EMFRepositoryException.
		Files.writeString(broken.toPath(), "not xml");
		assertThrows(EMFRepositoryException.class, () -> repository.getEObject(URI.createFileURI(broken.getPath())));
	}
}
