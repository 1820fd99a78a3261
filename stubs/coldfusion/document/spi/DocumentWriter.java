/*
 * Stand-in for the host server's document SPI: where an exporter draws the pages of a format.
 */
package coldfusion.document.spi;

import coldfusion.document.DocumentMargin;

import java.awt.Graphics2D;
import java.io.IOException;

public interface DocumentWriter {
	Graphics2D createGraphics(float pageWidth, float pageHeight, DocumentMargin margin);

	void saveState();

	void close() throws IOException;
}
