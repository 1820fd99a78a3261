/*
 * Stand-in for the host server's ResolvePage: resolves a src attribute against the page's URL.
 */
package coldfusion.tagext.net;

public class ResolvePage {
	/** The folder of the base URL, ending in "/". */
	public String prepareUrl(String base) {
		return base.substring(0, base.lastIndexOf('/') + 1);
	}

	/** The scheme and authority of the base URL. */
	public String baseUrl(String base) {
		return base.replaceFirst("^([A-Za-z][A-Za-z0-9+.-]*:(//[^/]*)?).*$", "$1");
	}

	/**
	 * An absolute src is kept as it is, one beginning with "/" lies under contextUrl, any other
	 * under parentUrl.
	 */
	public String resolveUrl(String src, String parentUrl, String contextUrl) {
		if (src.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
			return src;
		}
		return src.startsWith("/") ? contextUrl + src : parentUrl + src;
	}
}
