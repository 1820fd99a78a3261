/*
 * Plays the part of the host server, which is not part of this project: starts the presentation
 * bundle in a Felix framework, indexes .ppt and .pptx files through the PresentationService as
 * the server's search does, runs .xml pages of presentation tags, and stops the bundle.
 */
package coldfusion.host;

import coldfusion.osgi.services.PresentationService;
import coldfusion.presentation.PresentationServiceActivator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class PresentationHost {

	public static void main(String[] args) throws Exception {
		Framework framework = startFramework();
		boolean failed = false;
		try {
			PresentationService service = getService(framework);
			for (String arg : args) {
				File file = new File(arg);
				String name = arg.toLowerCase();
				if (name.endsWith(".ppt")) {
					System.out.println(arg + ": " + new TreeMap<>(service.readPPT(file)));
				} else if (name.endsWith(".pptx")) {
					System.out.println(arg + ": " + new TreeMap<>(service.readPPTX(file)));
				} else if (name.endsWith(".xml")) {
					System.out.println(arg + ":\n" + PageRunner.run(file));
				} else {
					throw new IllegalArgumentException(arg + " is not a .ppt, .pptx or .xml file");
				}
			}
		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			failed = true;
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
		if (failed) {
			System.exit(1);
		}
	}

	/**
	 * A Felix framework whose system bundle starts the presentation bundle's activator.
	 */
	public static Framework startFramework() throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("java.io.tmpdir"), "presentation-host-felix").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("felix.systembundle.activators", Collections.singletonList(new PresentationServiceActivator()));
		Framework framework = new Felix(config);
		framework.start();
		return framework;
	}

	/**
	 * The registered PresentationService, or null when there is none.
	 */
	public static PresentationService getService(Framework framework) {
		BundleContext context = framework.getBundleContext();
		ServiceReference<?> reference = context.getServiceReference(PresentationService.class.getName());
		return reference == null ? null : (PresentationService) context.getService(reference);
	}
}
