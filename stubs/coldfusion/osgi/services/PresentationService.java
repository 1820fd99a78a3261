/*
 * Stand-in for the host server's PresentationService: the interface under which the host looks up
 * the presentation bundle's service. It lists the public instance calls of PresentationServiceImpl.
 */
package coldfusion.osgi.services;

import coldfusion.document.spi.core.URLConnectionSettings;

import java.io.File;
import java.net.URL;
import java.util.Map;

public interface PresentationService {
	Map<String,String> readPPT(File pptfile);

	boolean isInstanceOfPresentationTag(Object obj);

	Map<String,String> readPPTX(File pptfile);

	String getBaseName(File sourceFile);

	Object[] getPageContents(File sourceFile, File htmlDir);

	String[] processPPT(File presodir, String slides, String src);

	void exportToPPT(String content, Object slideShow, String title, String backgroundColor, double scale,
			String src, String encoding, URLConnectionSettings connSettings, URL baseUrl, String resolveurl);

	String[] exportSlides(String filename, String slides, File outdir);

	URLConnectionSettings getURLConnectionSettings(String authUser, String authPassword, String userAgent,
			URLConnectionSettings urlConnectionSettings);

	Object createSlideShow();

	void writePPT(Object slideShow, String destination);
}
