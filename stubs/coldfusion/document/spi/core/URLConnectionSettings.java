/*
 * Stand-in for the host server's URLConnectionSettings: the credentials and user agent used to
 * fetch a document.
 */
package coldfusion.document.spi.core;

public class URLConnectionSettings implements Cloneable {
	private String authUserName;
	private String authPassword;
	private String userAgent;

	public String getAuthUserName() {
		return authUserName;
	}

	public void setAuthUserName(String authUserName) {
		this.authUserName = authUserName;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
