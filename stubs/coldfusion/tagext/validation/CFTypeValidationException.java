/*
 * Stand-in for the host server's CFTypeValidationException: a value that is not of its type.
 */
package coldfusion.tagext.validation;

public class CFTypeValidationException extends Exception {
	public CFTypeValidationException(String message) {
		super(message);
	}
}
