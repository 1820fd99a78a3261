/*
 * Stand-in for the host server's ResolvePage: resolves a src attribute against the page's URL.
 */
package coldfusion.tagext.net;

import java.net.URI;

public class ResolvePage {
	/** The folder of the base URL, ending in "/". */
	public String prepareUrl(String base) {
		return base.substring(0, base.lastIndexOf('/') + 1);
	}

	/** The scheme and authority of the base URL. */
	public String baseUrl(String base) {
		URI uri = URI.create(base);
		return uri.getScheme() + ":" + (uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "");
	}

	/**
	 * An absolute src is kept as it is, one beginning with "/" lies under contextUrl, any other
	 * under parentUrl.
	 */
	public String resolveUrl(String src, String parentUrl, String contextUrl) {
		if (URI.create(src.replace(" ", "%20")).isAbsolute()) {
			return src;
		}
		return src.startsWith("/") ? contextUrl + src : parentUrl + src;
	}
}
