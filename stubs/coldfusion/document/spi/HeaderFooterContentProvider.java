/*
 * Stand-in for the host server's document SPI: what a page's header or footer shows. Nothing here uses its members.
 */
package coldfusion.document.spi;

public interface HeaderFooterContentProvider {
}
