/*
 * Stand-in for the host server's document SPI: turns loaded documents into an output format.
 */
package coldfusion.document.spi;

import ice.storm.Viewport;

import java.net.URL;
import java.util.List;

public interface Exporter {
	void export(Viewport[] viewports, DocumentProperties docProps, HeaderFooterContentProvider headerContentProvider,
			HeaderFooterContentProvider footerContentProvider, PageNoCallbackHandler pageCbh, URL baseUrl)
			throws DocumentExportException;

	void export(Viewport[] viewports, DocumentProperties docProps, DocumentSectionProperties docSectionProps,
			HeaderFooterContentProvider headerContentProvider, HeaderFooterContentProvider footerContentProvider,
			PageNoCallbackHandler pageCbh, URL baseUrl, List sectionList) throws DocumentExportException;

	void export(Viewport[] viewports, DocumentProperties docProps) throws DocumentExportException;
}
