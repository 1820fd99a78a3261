/*
 * These tests check the OSGi host. The first starts the framework, gets the PresentationService
 * from it, makes one call, and confirms the service is unregistered once the framework stops. The
 * second runs the host's main method on a page and a deck with System.out captured, and checks the
 * printed output for the HTML index link and the deck's text.
 */
package coldfusion.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.osgi.services.PresentationService;
import coldfusion.presentation.TestFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

class PresentationHostTest {
	@TempDir
	File dir;

	@Test
	void theBundleRegistersTheServiceUntilItStops() throws Exception {
		Framework framework = PresentationHost.startFramework();
		// The reference is declared outside the try block so that it can still be inspected after
		// the framework has stopped.
		ServiceReference<?> reference;
		try {
			PresentationService service = PresentationHost.getService(framework);
			assertEquals("deck", service.getBaseName(new File("deck.ppt")));
			reference = framework.getBundleContext().getServiceReference(PresentationService.class.getName());
		} finally {
			framework.stop();
			// Waits at most 10000 milliseconds for the framework to finish stopping, so the
			// assertion below sees the stopped state.
			framework.waitForStop(10000);
		}
		// Under OSGi, ServiceReference.getBundle returns null once the service has been
		// unregistered.
		assertNull(reference.getBundle(), "the service is unregistered");
	}

	@Test
	void theHostRunsPagesAndIndexesDecks() throws Exception {
		File deck = TestFiles.deck(new File(dir, "deck.ppt"), "Indexed text");
		File page = TestFiles.write(new File(dir, "page.xml"),
				"<presentation><presentationslide><![CDATA[<p>Hi</p>]]></presentationslide></presentation>");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8, and the original stream is put back in the finally block so
		// later tests print normally.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			PresentationHost.main(new String[] { page.getPath(), deck.getPath() });
		} finally {
			System.setOut(out);
		}
		// The slide1.html link comes from the page's single slide. The "Indexed text" comes from
		// the deck passed as the second argument.
		assertTrue(printed.toString("UTF-8").contains("<a href=\"slide1.html\">"));
		assertTrue(printed.toString("UTF-8").contains("Indexed text"));
	}
}
