/*
 * Stand-in for the host server's FelixUtil: what a bundle's activator calls when it stops.
 */
package coldfusion.server.felix;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {
	/**
	 * Withdraws the bundle's service; a registration that never happened (null) is passed over.
	 */
	public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
		if (registration != null) {
			registration.unregister();
		}
	}
}
