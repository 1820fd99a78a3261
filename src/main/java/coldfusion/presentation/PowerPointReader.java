/*
 * Loads a binary PowerPoint (.ppt) file when constructed, keeping its slides and page size, and
 * renders chosen slides to PNG images. Slide numbers are 1-based; each export method checks them
 * and reaches exportSlides(int), which names the image <base>_slide_<n>.png and draws it at the
 * slideshow's page size. setupOutputDir, if called before exporting, sets the folder the images go
 * into; otherwise the name is resolved by VFSFileFactory alone.
 */
package coldfusion.presentation;

import coldfusion.document.PowerPointReaderException;
import coldfusion.runtime.ApplicationException;
import coldfusion.vfs.VFSFileFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;

public class PowerPointReader {

	/**
	 * Read by no method shown here.
	 */
	private static String separator = File.separator;
	private String pptfilename = null;
	private File outputdir = null;
	private List<HSLFSlide> slides = null;
	private String basename;
	/**
	 * Set by getPPTSlides during construction and used by exportSlides(int) as the size of every
	 * image.
	 */
	Dimension pgsize;

	public PowerPointReader(String filename) {
		slides = getPPTSlides(filename);
		pptfilename = filename;
		basename = getBaseName(pptfilename);
	}

	/**
	 * An inner class, so it needs an enclosing reader; it carries the rejected slide number in
	 * slidenumber.
	 */
	public class InvalidSlideNumberException extends ApplicationException {
		public int slidenumber;
		public InvalidSlideNumberException(int slidenumber) {
			this.slidenumber = slidenumber;
		}
	}

	/**
	 * Renders one slide onto a white RGB image of width by height pixels, writes it as PNG and
	 * returns the file's absolute path. Note that height comes before width in the arguments.
	 */
	public String exportSlideToImage(String filename, HSLFSlide slide, int height, int width) {

		FileOutputStream out = null;
		File imgfile = null;

		try {

			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

			Graphics2D graphics = img.createGraphics();

			// clear the drawing area
			graphics.setPaint(Color.white);
			graphics.fill(new Rectangle2D.Float(0, 0, width, height));

			// A failure inside slide.draw is swallowed, so the PNG holds whatever was drawn before
			// it.
			try {
				slide.draw(graphics);
			} catch (Exception e1) {
				// Ignore drawing failures and export what was drawn
			}

			if (outputdir != null) {
				imgfile = VFSFileFactory.getFileObject(outputdir, filename);
			} else {
				imgfile = VFSFileFactory.getFileObject(filename);
			}

			out = (FileOutputStream) VFSFileFactory.getOutputStream(imgfile);
			ImageIO.write(img, "png", out);
		} catch (IOException ioe) {
			// Only IOException is wrapped; other exceptions, such as a failed cast of the stream,
			// propagate unchanged.
			throw new PowerPointReaderException(ioe.getMessage());
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
				}
		}

		if (imgfile != null)
			return imgfile.getAbsolutePath();

		return "";
	}

	public String[] exportSlides() {
		String[] filenames = new String[slides.size()];

		for (int i = 0; i < slides.size(); i++) {
			// The index is shifted by one because slide numbers start at 1.
			filenames[i] = exportSlides(i + 1);
		}

		return filenames;
	}

	/**
	 * Inclusive range. For example, 2 to 4 gives three files. Each number is still checked by
	 * exportSlides(int); a start past the end throws InvalidSlideNumberException.
	 */
	public String[] exportSlides(int startindex, int endindex) {
		if (endindex < startindex) {
			throw new InvalidSlideNumberException(startindex);
		}
		String[] filenames = new String[endindex - startindex + 1];

		int index = 0;
		for (int i = startindex; i <= endindex; i++) {
			filenames[index++] = exportSlides(i);
		}

		return filenames;
	}

	public String exportSlides(int slideno) {
		if (slideno > 0 && slideno <= slides.size()) {
			String imgfilename = basename + "_slide_" +  slideno + ".png";
			// For example, slide 3 of "deck.ppt" uses slides.get(2) and is written as
			// "deck_slide_3.png".
			return exportSlideToImage(imgfilename, slides.get(slideno - 1), pgsize.height, pgsize.width);
		}else {
			throw new InvalidSlideNumberException(slideno);
		}
	}

	public String[] exportSlides(ArrayList<Integer> range) {
		String[] filenames = new String[range.size()];

		for(int i = 0; i < range.size(); i++) {
			int slideno = range.get(i);
			// Only the upper bound is tested here; zero or negative numbers are rejected by
			// exportSlides(int).
			if(slideno > slides.size()) {
				throw new InvalidSlideNumberException(slideno);
			}
			filenames[i] = exportSlides(slideno);
		}
		return filenames;
	}

	public void setupOutputDir(File dir) {
		this.outputdir = dir;
	}

	private String getBaseName(String filename) {
		String name = new File(filename).getName();
		// The last dot is used, so "deck.v2.ppt" gives "deck.v2"; a name without a dot is returned
		// whole.
		int dot = name.lastIndexOf(".");
		if (dot < 0) {
			return name;
		}
		return name.substring(0, dot);
	}

	private List<HSLFSlide> getPPTSlides(String filename) {
		FileInputStream fis = null;
		List<HSLFSlide> slides = null;

		try {
			File file = VFSFileFactory.getFileObject(filename);
			// The slides are drawn later, after this stream is closed in the finally block.
			fis = (FileInputStream) VFSFileFactory.getInputStream(file);
			HSLFSlideShow ppt = new HSLFSlideShow(fis);
			slides = ppt.getSlides();
			// Sets the pgsize field as a side effect of construction.
			pgsize = ppt.getPageSize();
		} catch (IOException pe) {
			throw new PowerPointReaderException(pe.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return slides;
	}
}
