/*
 * Stand-in for the host server's bridge to an external office program, which exports a deck as an
 * HTML page with one JPEG image a slide. The office program is not part of this project: here the
 * slides are drawn with POI. It counts as available only when the system property
 * office.available is true.
 */
package coldfusion.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;

public class OpenOfficeUNOHelper {
	private final String src;
	private final String outputPath;
	private boolean html;
	private List<Integer> pageRange;

	public static boolean isOOAvailable() {
		return Boolean.getBoolean("office.available");
	}

	public OpenOfficeUNOHelper(String src, String outputPath) {
		this.src = src;
		this.outputPath = outputPath;
	}

	public void setIsHtml(boolean html) {
		this.html = html;
	}

	/** The 1-based slide numbers to export; null exports them all. */
	public void setPageRange(List<Integer> pageRange) {
		this.pageRange = pageRange;
	}

	/**
	 * Writes img0.jpg, img1.jpg... beside the output page, one a chosen slide in ascending slide
	 * order, and the page showing them. Numbers outside the deck are passed over.
	 */
	public void doExport() {
		if (!html) {
			throw new UnsupportedOperationException("Only the HTML export is stood in for.");
		}
		File page = new File(outputPath);
		try (HSLFSlideShow show = new HSLFSlideShow(new FileInputStream(src))) {
			List<HSLFSlide> slides = show.getSlides();
			TreeSet<Integer> chosen = new TreeSet<>();
			for (int n = 1; n <= slides.size(); n++) {
				if (pageRange == null || pageRange.contains(n)) {
					chosen.add(n);
				}
			}
			Dimension size = show.getPageSize();
			StringBuilder body = new StringBuilder("<html><body>\n");
			int k = 0;
			for (int n : chosen) {
				BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setPaint(Color.white);
				g.fillRect(0, 0, size.width, size.height);
				slides.get(n - 1).draw(g);
				g.dispose();
				String name = "img" + k++ + ".jpg";
				ImageIO.write(image, "jpg", new File(page.getParentFile(), name));
				body.append("<img src=\"").append(name).append("\"><br>\n");
			}
			body.append("</body></html>\n");
			Files.write(page.toPath(), body.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
