package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A PowerPoint file, or a slide list or range, that could not be read.
 */
public class PowerPointReaderException extends ApplicationException {
	public PowerPointReaderException(String message) {
		super(message);
	}
}
