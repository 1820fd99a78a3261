/*
 * Stand-in for the host server's document SPI: a bookmark in a written document; slides have none. Nothing here uses its members.
 */
package coldfusion.document.spi;

public interface Bookmark {
}
