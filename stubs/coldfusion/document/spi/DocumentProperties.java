/*
 * Stand-in for the host server's document SPI: the page format, scale and writer of one output
 * format. The page format is set up by the format on first use.
 */
package coldfusion.document.spi;

import coldfusion.document.DocumentPageLayout;

import com.lowagie.text.DocumentException;

import ice.storm.print.StormPageFormat;

public abstract class DocumentProperties {
	protected StormPageFormat pageFormat;
	protected DocumentPageLayout pageLayout;
	private double scale;

	protected DocumentProperties(DocumentPageLayout pageLayout) {
		this.pageLayout = pageLayout;
	}

	public StormPageFormat getStormPageFormat() {
		if (pageFormat == null) {
			setupPageFormat();
		}
		return pageFormat;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public DocumentPageLayout getPageLayout() {
		return pageLayout;
	}

	protected abstract void setupPageFormat();

	public abstract String getFormat();

	public abstract DocumentWriter getWriter() throws DocumentException;
}
