/*
 * Drawing target for the "ppt" format. Each writer creates one new slide in the slideshow it is
 * given. It adds an optional centred title box and background fill to that slide, then a group
 * shape that receives everything drawn through the PPGraphics2D objects from createGraphics. The
 * four-argument constructor leaves out the stream, so close() does nothing; with a stream, close()
 * writes the whole slideshow to it. Bookmarks are not supported, and saveState and flush do
 * nothing.
 */
package coldfusion.presentation;

import coldfusion.document.DocumentMargin;
import coldfusion.document.spi.Bookmark;
import coldfusion.document.spi.DocumentWriter;
import coldfusion.runtime.ApplicationException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ddf.AbstractEscherOptRecord;
import org.apache.poi.ddf.EscherPropertyTypes;
import org.apache.poi.hslf.usermodel.HSLFBackground;
import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.hslf.usermodel.HSLFTextRun;
import org.apache.poi.sl.usermodel.TextParagraph;

public class PowerPointWriter implements DocumentWriter {

	/**
	 * The one group shared by every Graphics2D this writer hands out.
	 */
	private HSLFGroupShape group = null;
	private int height;
	private int width;
	private HSLFSlideShow ppt;
	private HSLFSlide slide;
	private OutputStream out;
	private boolean closeOutputStream;

	/**
	 * With an output stream, close() writes the slideshow to it, and closes it when asked.
	 */
	public PowerPointWriter(HSLFSlideShow pptobj, String title, Color backgroundColor, OutputStream out, boolean closeOutputStream) {
		this(pptobj, title, backgroundColor);
		this.out = out;
		this.closeOutputStream = closeOutputStream;
	}

	public PowerPointWriter(HSLFSlideShow pptobj, String title, Color backgroundColor) {

		ppt = pptobj;

		try {
			// Any failure while creating the slide is rethrown as InvalidPowerPointFileException.
			slide = ppt.createSlide();
		} catch (Exception e) {
			throw new InvalidPowerPointFileException(e);
		}
		// These calls make the slide use its own background and scheme instead of the master's,
		// which the fill below depends on.
		slide.setFollowMasterBackground(false);
        slide.setFollowMasterObjects(false);
        slide.setFollowMasterScheme(false);

        // A null or empty title adds no title box.
        if(title != null && !title.equalsIgnoreCase("")) {
        	HSLFTextBox titlebox = new HSLFTextBox();
	        // The box spans the full page width and is 50 points high at the top of the slide.
	        // This matches the 50-point top margin that PresentationServiceImpl.exportToPPT
	        // reserves when a title is given.
	        Rectangle2D anchor = new Rectangle2D.Double(0,0, ppt.getPageSize().getWidth(), 50);

	        titlebox.getTextParagraphs().get(0).setTextAlign(TextParagraph.TextAlign.CENTER);
	        HSLFTextRun textRun = titlebox.getTextParagraphs().get(0).getTextRuns().get(0);
	        textRun.setFontSize(44.0);
	        textRun.setFontFamily("Arial");

	        titlebox.setAnchor(anchor);
	        titlebox.setText(title);
	        slide.addShape(titlebox);

        }

        if(backgroundColor != null) {
        	HSLFBackground background = slide.getBackground();
        	AbstractEscherOptRecord opt = background.getEscherOptRecord();
        	// Escher fill colors are stored with red and blue swapped
        	int rgb = new Color(backgroundColor.getBlue(), backgroundColor.getGreen(), backgroundColor.getRed(), 0).getRGB();
        	HSLFShape.setEscherProperty(opt, EscherPropertyTypes.FILL__FILLCOLOR, rgb);
        	HSLFShape.setEscherProperty(opt, EscherPropertyTypes.FILL__FILLBACKCOLOR, rgb);
        }
		// The group is added after the title box.
		group = new HSLFGroupShape();
		slide.addShape(group);
	}

	/**
	 * Without an output stream the slideshow is written out separately by
	 * PresentationServiceImpl.writePPT, so there is nothing to close or flush here.
	 */
	@Override
	public void close() throws IOException {
		if (out != null) {
			ppt.write(out);
			if (closeOutputStream) {
				out.close();
			}
		}
	}

	@Override
	public void saveState() {
	}

	/**
	 * Anchors the group at the left and top margin, sized pageWidth by pageHeight, and shifts the
	 * graphics by the same offset. For example, with margin left 0 and top 50, a point drawn at
	 * (10, 20) lands at (10, 70). externalLinksOn is not read.
	 */
	public Graphics2D createGraphics(float pageWidth, float pageHeight, DocumentMargin margin, boolean externalLinksOn) {
		double x = margin.getLeft();
		double y = margin.getTop();
		Rectangle bounds = new Rectangle((int) x, (int) y, (int) pageWidth, (int) pageHeight);
		group.setAnchor(bounds);
		Graphics2D g = createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		AffineTransform atrans = new AffineTransform();
		atrans.translate(x, y);
		g.transform(atrans);
		return g;
	}

	@Override
	public Graphics2D createGraphics(float pageWidth, float pageHeight, DocumentMargin margin) {
		// Delegates with externalLinksOn set to true.
		return createGraphics(pageWidth, pageHeight, margin, true);
	}

	public Graphics2D createGraphics() {
		// Each call returns a new PPGraphics2D over the same group, slide and slideshow.
		return new PPGraphics2D(group, slide, ppt);
	}

	/**
	 * The four addBookmark overloads always return null.
	 */
	public Bookmark addBookmark(String title) {
		return null;
	}

	public Bookmark addBookmark(String title, Bookmark parent) {
		return null;
	}

	public Bookmark addBookmark(String title, float x, float y) {
		return null;
	}

	public Bookmark addBookmark(String title, Bookmark parent, float x, float y) {
		return null;
	}

	public void flush() throws IOException {
	}

	/**
	 * Static, so it can be created without a writer; it wraps the underlying cause.
	 */
	public static class InvalidPowerPointFileException extends ApplicationException {
		public InvalidPowerPointFileException(Throwable ex) {
			super(ex);
		}
	}
}
