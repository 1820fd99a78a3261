/*
 * Stand-in for the host server's document SPI: what is told of page numbers as pages are written. Nothing here uses its members.
 */
package coldfusion.document.spi;

public interface PageNoCallbackHandler {
}
