/*
 * Stand-in for the host server's DummyHttpServletRequest: the request of a page that runs outside
 * HTTP, whose translated path is the page file.
 */
package coldfusion.cfc;

import javax.servlet.ServletContext;

import org.springframework.mock.web.MockHttpServletRequest;

public class DummyHttpServletRequest extends MockHttpServletRequest {
	private final String pagePath;

	public DummyHttpServletRequest(ServletContext servletContext, String pagePath) {
		super(servletContext);
		this.pagePath = pagePath;
	}

	@Override
	public String getPathTranslated() {
		return pagePath;
	}
}
