/*
 * OSGi activator that, on start, registers a new PresentationServiceImpl under the
 * PresentationService interface name. Any error during registration is only printed, which leaves
 * serviceReg null. On stop, the bundle name "presentation" and that registration are handed to
 * FelixUtil.stopBundle.
 */
package coldfusion.presentation;

import coldfusion.osgi.services.PresentationService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class PresentationServiceActivator implements BundleActivator{
	private ServiceRegistration serviceReg;
    private String bundleName = "presentation";
	
	public PresentationServiceActivator() {
		
	}
	
	@Override
	public void start(BundleContext context) {
		// Register service to allow other bundles to use it
		try {
			serviceReg = context.registerService(PresentationService.class.getName(), new PresentationServiceImpl(), null);
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	@Override
	public void stop(BundleContext context) {
		FelixUtil.stopBundle(bundleName, context, serviceReg);
	}

}
