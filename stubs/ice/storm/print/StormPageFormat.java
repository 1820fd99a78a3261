/*
 * Stand-in for the HTML renderer's page format: the page size and margins in points, the part of
 * the page that is printed on (the imageable area) and the scale the document is printed at.
 */
package ice.storm.print;

import ice.util.unit.PointUnit;

public class StormPageFormat {
	private double pageWidth;
	private double pageHeight;
	/** Margins by side: 1 top, 2 left, 3 bottom, 4 right. */
	private final double[] margins = new double[5];
	private double scale = 1;
	private boolean scaleToFitEnabled;
	private boolean textWrapping;
	private boolean htmlSmartPaging;

	public void setPageSize(PointUnit width, PointUnit height) {
		pageWidth = width.getPoints();
		pageHeight = height.getPoints();
	}

	public void setMargin(PointUnit margin, int side) {
		margins[side] = margin.getPoints();
	}

	public double getPageWidth() {
		return pageWidth;
	}

	public double getPageHeight() {
		return pageHeight;
	}

	public double getImageableWidth() {
		return pageWidth - margins[2] - margins[4];
	}

	public double getImageableHeight() {
		return pageHeight - margins[1] - margins[3];
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setScaleToFitEnabled(boolean scaleToFitEnabled) {
		this.scaleToFitEnabled = scaleToFitEnabled;
	}

	public void setTextWrapping(boolean textWrapping) {
		this.textWrapping = textWrapping;
	}

	public void setHtmlSmartPaging(boolean htmlSmartPaging) {
		this.htmlSmartPaging = htmlSmartPaging;
	}
}
