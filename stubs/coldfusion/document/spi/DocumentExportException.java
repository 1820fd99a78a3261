/*
 * Stand-in for the host server's document SPI: a failure while exporting a document.
 */
package coldfusion.document.spi;

public class DocumentExportException extends Exception {
	public DocumentExportException(Throwable cause) {
		super(cause);
	}
}
