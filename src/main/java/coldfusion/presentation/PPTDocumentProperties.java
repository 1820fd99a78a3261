package coldfusion.presentation;

import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.DocumentException;

import ice.storm.print.StormPageFormat;
import ice.util.unit.PointUnit;

import java.awt.Color;
import java.io.OutputStream;

import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;

/**
 * Properties for the "ppt" format. The writer is built lazily from the slideshow, title and
 * background colour passed to the four-argument constructor; with an output stream instead, it
 * draws into a slideshow of its own and writes that to the stream when it is closed.
 */
public class PPTDocumentProperties extends DocumentProperties {
	private PowerPointWriter writer;
	private HSLFGroupShape group;
	private HSLFSlideShow slideShow;
	private String title;
	private Color backgroundColor;
	private OutputStream out;
	private boolean closeOutputStream;

	public PPTDocumentProperties(DocumentPageLayout pageLayout, OutputStream out, boolean closeOutputStream) {
		super(pageLayout);
		this.slideShow = new HSLFSlideShow();
		this.out = out;
		this.closeOutputStream = closeOutputStream;
	}

	public PPTDocumentProperties(DocumentPageLayout pageLayout, HSLFSlideShow slideShow, String title, Color backgroundColor) {
		super(pageLayout);
		this.slideShow = slideShow;
		this.title = title;
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Page size and margins come from the page layout, in points. The side codes 1 to 4 select the
	 * margin, as noted below.
	 */
	protected void setupPageFormat() {
		pageFormat = new StormPageFormat();
		pageFormat.setPageSize(new PointUnit(pageLayout.getPagewidth()), new PointUnit(pageLayout.getPageheight()));
		DocumentMargin margin = pageLayout.getMargin();
		// margin sides: 1 = top, 3 = bottom, 2 = left, 4 = right
		pageFormat.setMargin(new PointUnit(margin.getTop()), 1);
		pageFormat.setMargin(new PointUnit(margin.getBottom()), 3);
		pageFormat.setMargin(new PointUnit(margin.getLeft()), 2);
		pageFormat.setMargin(new PointUnit(margin.getRight()), 4);
	}

	public String getFormat() {
		return "ppt";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see coldfusion.document.spi.DocumentProperties#getWriter()
	 */
    @Override
    public synchronized DocumentWriter getWriter() throws DocumentException {
        if (writer == null) {
            writer = new PowerPointWriter(slideShow, title,  backgroundColor, out, closeOutputStream);
        }

        return writer;
    }
}
