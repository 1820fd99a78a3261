/*
 * Drives the presentation, presentationslide and presenter tags through PageRunner with XML pages
 * and checks what lands on disk or in the output: .ppt decks read back with POI, HTML slide pages
 * with an index, copied presenter and media files, and the exception each bad attribute raises.
 * Every test writes its page as page.xml in a fresh temporary folder, which PageRunner makes the
 * web root, so relative attributes such as destination='out.ppt' or directory='pres' resolve
 * inside that folder. Two tests turn on the office-program path through a JVM-wide system property
 * and clear it in finally so later tests run without it.
 */
package coldfusion.tagext.presentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.presentation.core.PresentationExceptions;
import coldfusion.host.PageRunner;
import coldfusion.presentation.PresentationServiceImpl;
import coldfusion.presentation.TestFiles;
import coldfusion.runtime.ApplicationException;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFPictureShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class PresentationTagTest {
	@TempDir
	File dir;

	/**
	 * Rewrites the same page.xml on each call, so one test may run several pages in turn.
	 */
	private String run(String page) throws Exception {
		return PageRunner.run(TestFiles.write(new File(dir, "page.xml"), page));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8");
	}

	/**
	 * Three slides, One, Two and Three; the first also carries the red picture.
	 */
	private String deck() throws Exception {
		return TestFiles.deck(new File(dir, "deck.ppt"), "One", "Two", "Three").getAbsolutePath();
	}

	@Test
	void pptFormatWritesOneSlideATagInTheBackgroundColour() throws Exception {
		File part = TestFiles.write(new File(dir, "part.html"), "<p>Third body</p>");
		// The third slide's body comes from the file named by src rather than from a tag body.
		run("<presentation format='ppt' destination='out.ppt' backgroundColor='#112233'>"
				+ "<presentationslide title='One'><![CDATA[<p>First body</p>]]></presentationslide>"
				+ "<presentationslide title='Two'><![CDATA[<b>Second body</b>]]></presentationslide>"
				+ "<presentationslide title='Three' src='" + part.getAbsolutePath() + "'/></presentation>");
		File out = new File(dir, "out.ppt");
		try (HSLFSlideShow show = new HSLFSlideShow(new FileInputStream(out))) {
			String[] titles = new String[3];
			for (int i = 0; i < 3; i++) {
				HSLFSlide slide = show.getSlides().get(i);
				// Shape 0 of each written slide must be its title box, and every background takes
				// #112233, that is red 0x11, green 0x22, blue 0x33.
				titles[i] = ((HSLFTextShape) slide.getShapes().get(0)).getText();
				assertEquals(new Color(0x11, 0x22, 0x33), slide.getBackground().getFill().getForegroundColor());
			}
			assertEquals(Arrays.asList("One", "Two", "Three"), Arrays.asList(titles));
		}
		String content = new PresentationServiceImpl().readPPT(out).get("content");
		assertTrue(content.contains("First body") && content.contains("Second body") && content.contains("Third body"));
	}

	@Test
	void anExistingDestinationFailsWithoutOverwrite() throws Exception {
		TestFiles.write(new File(dir, "out.ppt"), "old");
		assertThrows(PresentationExceptions.FileAlreadyExistsException.class, () -> run(
				"<presentation format='ppt' destination='out.ppt'><presentationslide>x</presentationslide></presentation>"));
		// The failed run must leave the existing file's contents as they were, not truncate it
		// before failing.
		assertEquals("old", read("out.ppt"));
	}

	@Test
	void htmlFormatTurnsChosenDeckSlidesIntoPages() throws Exception {
		String deck = deck();
		// Pages follow tag order, then the listed numbers: 1,3 gives One and Three and 2-3 gives
		// Two and Three, so slide1 to slide4 hold One, Three, Two, Three.
		run("<presentation format='html' directory='pres'><presentationslide src='" + deck + "' slides='1,3'/>"
				+ "<presentationslide src='" + deck + "' slides='2-3'/></presentation>");
		assertTrue(read("pres/slide1.html").contains("One"));
		assertTrue(read("pres/slide2.html").contains("Three"));
		assertTrue(read("pres/slide3.html").contains("Two"));
		assertTrue(read("pres/slide4.html").contains("Three"));
		assertTrue(read("pres/index.html").contains("slide4.html"));
		assertTrue(new File(dir, "pres/images").list().length > 0);
	}

	@Test
	void theOfficeProgramWritesImagesBesideThePagesUnlessTurnedOff() throws Exception {
		String deck = deck();
		// Makes the office availability check true; the finally clears it even when run throws.
		System.setProperty("office.available", "true");
		try {
			run("<presentation format='html' directory='pres'><presentationslide src='" + deck + "' slides='3,1'/>"
					+ "<presentationslide src='" + deck + "' slides='2' useExternalProgram='false'/></presentation>");
		} finally {
			System.clearProperty("office.available");
		}
		assertTrue(new File(dir, "pres/deck_slide_0_img0.jpg").isFile());
		// The export writes images in ascending slide order whatever slides says, so img0 is deck
		// slide 1 and img1 is deck slide 3; page one, from slide 3, shows img1 and page two, from
		// slide 1, shows img0.
		assertTrue(read("pres/slide1.html").contains("deck_slide_1_img1.jpg"));
		assertTrue(read("pres/slide2.html").contains("deck_slide_0_img0.jpg"));
		assertTrue(read("pres/slide3.html").contains("Two"));
		// The slide with useExternalProgram='false' is rendered as text, so no image of it is
		// written.
		assertFalse(new File(dir, "pres/deck_slide_2_img0.jpg").exists());
	}

	@Test
	void htmlBodiesBecomePagesAndAnIndex() throws Exception {
		String page = "<presentationslide><![CDATA[<p>First</p>]]></presentationslide>"
				+ "<presentationslide><![CDATA[<p>Second</p>]]></presentationslide></presentation>";
		// With directory set the tag writes nothing to the page output; the same slides without
		// directory put the index, with its links, into the output.
		assertEquals("", run("<presentation directory='pres'>" + page));
		assertEquals("<p>Second</p>", read("pres/slide2.html"));
		// slide1.html must be linked before slide2.html in the index.
		assertTrue(read("pres/index.html").indexOf("slide1.html") < read("pres/index.html").indexOf("slide2.html"));
		assertTrue(run("<presentation>" + page).contains("<a href=\"slide2.html\">"));
	}

	@Test
	void presenterFilesAreCopiedAndItsAddressChecked() throws Exception {
		TestFiles.write(new File(dir, "ada.png"), "image");
		TestFiles.write(new File(dir, "logo.png"), "logo");
		String slide = "<presentationslide presenter='Ada'>x</presentationslide></presentation>";
		// Relative image and logo paths resolve against the web root and are copied into pres/data
		// under their own names.
		run("<presentation directory='pres'><presenter name='Ada' image='ada.png' logo='logo.png' email='ada@example.com'/>" + slide);
		assertEquals("image", read("pres/data/ada.png"));
		assertEquals("logo", read("pres/data/logo.png"));

		// These pages have no directory, yet the presenter checks still fail: a missing image
		// file, a blank logo and a malformed address each raise their own exception.
		assertThrows(PresentationExceptions.InvalidImageException.class,
				() -> run("<presentation><presenter name='Ada' image='none.png'/>" + slide));
		assertThrows(PresentationExceptions.InvalidLogoException.class,
				() -> run("<presentation><presenter name='Ada' logo=' '/>" + slide));
		assertThrows(PresentationExceptions.InvalidEmailException.class,
				() -> run("<presentation><presenter name='Ada' email='ada at example'/>" + slide));
	}

	@Test
	void slideMediaIsCopiedIntoTheDataDirectoryOnce() throws Exception {
		TestFiles.mp3(new File(dir, "talk.mp3"), 40);
		TestFiles.write(new File(dir, "clip.flv"), "video");
		String page = "<presentation directory='pres'><presentationslide audio='talk.mp3' video='clip.flv'>x</presentationslide></presentation>";
		run(page);
		assertTrue(new File(dir, "pres/data/talk.mp3").isFile());
		assertEquals("video", read("pres/data/clip.flv"));
		// The second run finds talk.mp3 and clip.flv already in pres/data and fails rather than
		// overwrite them.
		assertThrows(PresentationExceptions.FileAlreadyExistsException.class, () -> run(page));
	}

	@Test
	void slideErrors() throws Exception {
		// talk.wav, clip.avi and deck.pptx do not exist in the fresh folder either, yet the
		// expected exceptions name the file type, not a missing file.
		assertSlideFails(PresentationExceptions.AudioFileNotFoundException.class, "audio='none.mp3'");
		assertSlideFails(PresentationExceptions.VideoFileNotFoundException.class, "video='none.flv'");
		assertSlideFails(PresentationExceptions.InvalidAudioFileException.class, "audio='talk.wav'");
		assertSlideFails(PresentationExceptions.InvalidVideoFileException.class, "video='clip.avi'");
		assertSlideFails(PresentationExceptions.InvalidAdvanceTypeException.class, "advance='sometimes'");
		assertSlideFails(PresentationExceptions.PPTXNotSupportedException.class, "src='deck.pptx'");
		assertThrows(PresentationExceptions.FormatInvalidException.class,
				() -> run("<presentation format='pdf'><presentationslide>x</presentationslide></presentation>"));
		assertThrows(PresentationExceptions.EmptySlideException.class,
				() -> run("<presentation><presentationslide/></presentation>"));
		assertThrows(PresentationExceptions.InvalidSrcException.class,
				() -> run("<presentation><presentationslide src='/no/such/page.html'/></presentation>"));
		// The slide names presenter B while only A is declared.
		String deckSlide = "<presentationslide src='" + deck() + "' slides='2' presenter='B'/></presentation>";
		assertThrows(PresentationExceptions.PresenterNotFoundException.class,
				() -> run("<presentation format='ppt'><presenter name='A'/>" + deckSlide));
		// A slide outside any presentation fails with a message naming both tag classes.
		ApplicationException outside = assertThrows(ApplicationException.class, () -> run("<presentationslide>x</presentationslide>"));
		assertTrue(outside.getMessage().contains("PresentationSlideTag") && outside.getMessage().contains("PresentationTag"));
	}

	private void assertSlideFails(Class<? extends Throwable> expected, String attributes) {
		// Wraps the attributes in one slide with body x inside a presentation with no format or
		// directory.
		Executable page = () -> run("<presentation><presentationslide " + attributes + ">x</presentationslide></presentation>");
		assertThrows(expected, page);
	}

	@Test
	void aDeckAsSrcInPptFormatGivesOnePictureSlideASourceSlide() throws Exception {
		// slides='3,1' picks two deck slides, so two slides are written, each holding one group
		// with a single picture whose right edge is at most 720.
		run("<presentation format='ppt' destination='out.ppt'><presentationslide src='" + deck() + "' slides='3,1'/></presentation>");
		try (HSLFSlideShow show = new HSLFSlideShow(new FileInputStream(new File(dir, "out.ppt")))) {
			assertEquals(2, show.getSlides().size());
			for (HSLFSlide made : show.getSlides()) {
				HSLFGroupShape group = (HSLFGroupShape) made.getShapes().get(0);
				assertEquals(1, group.getShapes().size());
				assertTrue(group.getShapes().get(0) instanceof HSLFPictureShape);
				assertTrue(group.getShapes().get(0).getAnchor().getMaxX() <= 720, "the picture fits the slide");
			}
		}
	}

	@Test
	void theOfficeProgramGivesPictureSlidesInTheChosenOrder() throws Exception {
		String deck = deck();
		System.setProperty("office.available", "true");
		try {
			run("<presentation format='ppt' destination='out.ppt'><presentationslide src='" + deck + "' slides='3,1,2'/></presentation>");
		} finally {
			System.clearProperty("office.available");
		}
		try (HSLFSlideShow show = new HSLFSlideShow(new FileInputStream(new File(dir, "out.ppt")))) {
			boolean[] red = new boolean[show.getSlides().size()];
			for (int i = 0; i < red.length; i++) {
				HSLFGroupShape group = (HSLFGroupShape) show.getSlides().get(i).getShapes().get(0);
				byte[] data = ((HSLFPictureShape) group.getShapes().get(0)).getPictureData().getData();
				// (65, 225) is the centre of the 50x50 red picture that TestFiles.deck places at
				// (40, 200) on deck slide 1; the thresholds accept a near-red pixel rather than
				// demand exact red.
				Color pixel = new Color(ImageIO.read(new ByteArrayInputStream(data)).getRGB(65, 225));
				red[i] = pixel.getRed() > 200 && pixel.getGreen() < 80;
			}
			assertArrayEquals(new boolean[] { false, true, false }, red, "slides 3, 1 (with its red picture), 2");
		}
	}

	@Test
	void anHtmlSrcBecomesTheTextOfItsPage() throws Exception {
		TestFiles.write(new File(dir, "picture.html"), "<p>From picture.html</p>");
		// The relative src resolves against the web root, and the file's HTML becomes the page
		// unchanged.
		run("<presentation directory='pres'><presentationslide src='picture.html'/></presentation>");
		assertEquals("<p>From picture.html</p>", read("pres/slide1.html"));
	}
}
