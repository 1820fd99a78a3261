/*
 * Stand-in for the host server's AuthenticationFailedException: a page's fetch of a URL was refused
 * for want of credentials.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

import java.net.URL;

public class AuthenticationFailedException extends ApplicationException {
	public AuthenticationFailedException(URL url) {
		super("Authentication failed for " + url);
	}
}
