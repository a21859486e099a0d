/*
 * Checks, with two disposables that record their calls, that DisposeRunner disposes each item
 * once, in list order, and leaves the list empty.
 */
package de.tortavex.persistence.emf.server.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DisposeRunnerTest {

	@Test
	public void disposesEachItemOnceAndEmptiesTheList() {
		List<String> disposed = new ArrayList<>();
		List<IDisposable> items = new ArrayList<>();
		items.add(() -> disposed.add("first"));
		items.add(() -> disposed.add("second"));

		new DisposeRunner(items).run();

		assertEquals(List.of("first", "second"), disposed);
		// The runner must empty the list it was given, not a copy.
		assertTrue(items.isEmpty());
	}
}
