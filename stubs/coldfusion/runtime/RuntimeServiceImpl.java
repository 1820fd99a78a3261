/*
 * Stand-in for the host server's runtime service: the default charset and the request timeout,
 * which is read in seconds from the system property request.timeout and is on when it is set.
 */
package coldfusion.runtime;

public class RuntimeServiceImpl {
	public static String getDefaultCharset() {
		return "UTF-8";
	}

	public boolean timeoutRequests() {
		return System.getProperty("request.timeout") != null;
	}

	public long getRequestTimeoutLimit() {
		return Long.parseLong(System.getProperty("request.timeout").trim());
	}
}
