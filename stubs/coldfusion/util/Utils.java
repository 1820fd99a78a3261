/*
 * Stand-in for the host server's Utils: page-relative paths and the temporary folder.
 */
package coldfusion.util;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class Utils {
	/**
	 * A path beginning with "/" lies under the web root; any other lies beside the current page.
	 */
	public static String expandPath(String path, PageContext pageContext) {
		File base;
		if (path.startsWith("/")) {
			base = new File(pageContext.getServletContext().getRealPath("/"));
		} else {
			String page = ((HttpServletRequest) pageContext.getRequest()).getPathTranslated();
			base = new File(page).getAbsoluteFile().getParentFile();
		}
		return new File(base, path).getAbsolutePath();
	}

	public static String getTempDir(PageContext pageContext) {
		return System.getProperty("java.io.tmpdir");
	}
}
