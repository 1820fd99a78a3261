/*
 * Stand-in for the host server's document SPI: the properties of one section of a document. Nothing here uses its members.
 */
package coldfusion.document.spi;

public interface DocumentSectionProperties {
}
