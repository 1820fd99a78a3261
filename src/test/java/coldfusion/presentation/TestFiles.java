/*
 * Writes the input files the presentation tests read: .ppt and .pptx decks built with POI, a small
 * solid-colour PNG, a run of bare MP3 frames, and text files such as HTML pages. Each file method
 * writes to the File it is given and returns that File.
 */
package coldfusion.presentation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFPictureData;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.usermodel.PictureData.PictureType;
import org.apache.poi.xslf.usermodel.XMLSlideShow;

/** Files the tests make: decks, mp3 frames, HTML. */
public class TestFiles {

	/** A .ppt with one slide a text, titled "Deck" by "Tester"; the first slide holds a picture. */
	public static File deck(File file, String... texts) throws IOException {
		// Both the show and the stream are closed on exit, the stream only after write has filled
		// it.
		try (HSLFSlideShow show = new HSLFSlideShow(); OutputStream out = new FileOutputStream(file)) {
			for (String text : texts) {
				HSLFSlide slide = show.createSlide();
				slide.createTextBox().setText(text);
				// On a new slide the text box just created is the only shape, so index 0 is that
				// box; it goes at x 40, y 40, 400 wide and 60 high.
				slide.getShapes().get(0).setAnchor(new Rectangle2D.Double(40, 40, 400, 60));
			}
			HSLFPictureData picture = show.addPicture(png(Color.red), PictureType.PNG);
			// The 20x20 red PNG is stretched to 50x50 at (40, 200) on the first slide only, which
			// puts its centre at (65, 225); with no texts there is no slide 0 and get throws.
			show.getSlides().get(0).createPicture(picture).setAnchor(new Rectangle2D.Double(40, 200, 50, 50));
			show.getSummaryInformation().setTitle("Deck");
			show.getSummaryInformation().setAuthor("Tester");
			show.write(out);
		}
		return file;
	}

	public static File deckX(File file, String text) throws IOException {
		try (XMLSlideShow show = new XMLSlideShow(); OutputStream out = new FileOutputStream(file)) {
			show.createSlide().createTextBox().setText(text);
			show.getProperties().getCoreProperties().setTitle("DeckX");
			show.getProperties().getCoreProperties().setCreator("Tester");
			show.write(out);
		}
		return file;
	}

	public static byte[] png(Color color) throws IOException {
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 20, 20);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** MPEG-1 layer III frames at 128 kbit/s and 44.1 kHz: 417 bytes and 26 ms each. */
	public static File mp3(File file, int frames) throws IOException {
		// A frame is 144 × 128000 / 44100 = 417.96 bytes, rounded down to 417; only each frame's
		// first four bytes are set, so 40 frames make 16680 bytes, about 1040 ms.
		byte[] data = new byte[417 * frames];
		for (int i = 0; i < frames; i++) {
			data[i * 417] = (byte) 0xFF;
			data[i * 417 + 1] = (byte) 0xFB;
			data[i * 417 + 2] = (byte) 0x90;
			data[i * 417 + 3] = (byte) 0x64;
		}
		return write(file, data);
	}

	public static File write(File file, String text) throws IOException {
		return write(file, text.getBytes("UTF-8"));
	}

	private static File write(File file, byte[] data) throws IOException {
		// Files.write with no options creates the file or truncates an existing one, so a second
		// write to a path replaces it.
		Files.write(file.toPath(), data);
		return file;
	}
}
