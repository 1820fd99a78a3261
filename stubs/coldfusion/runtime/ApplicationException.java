/*
 * Stand-in for the host server's ApplicationException: the unchecked error a page reports.
 */
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {
	public ApplicationException() {
	}

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
