/*
 * These tests run PresentationServiceImpl and its helpers against decks that TestFiles builds in a
 * fresh temporary directory. They cover reading .ppt and .pptx text and properties, turning deck
 * slides into HTML pages with copied images, slide selection strings, PNG export, copying URL
 * connection settings, and rendering HTML into slides that writePPT saves and readPPT reads back.
 * Failure cases are checked with assertThrows, so each test names the exact exception class
 * expected.
 */
package coldfusion.presentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.presentation.core.PresentationExceptions;
import coldfusion.document.spi.core.URLConnectionSettings;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFHyperlink;
import org.apache.poi.hslf.usermodel.HSLFPictureData;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.sl.usermodel.PictureData.PictureType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresentationServiceImplTest {
	/**
	 * JUnit Jupiter makes a new test instance for each test method by default, so every test
	 * starts with a fresh service.
	 */
	private final PresentationServiceImpl service = new PresentationServiceImpl();

	@TempDir
	File dir;

	@Test
	void readPPTGivesTextAndSummary() throws Exception {
		// TestFiles.deck makes one slide for each text given. The expected title "Deck" and author
		// "Tester" are set by that helper.
		Map<String, String> map = service.readPPT(TestFiles.deck(new File(dir, "a.ppt"), "Alpha", "Beta"));
		assertTrue(map.get("content").contains("Alpha") && map.get("content").contains("Beta"));
		assertEquals("Deck", map.get("title"));
		assertEquals("Tester", map.get("author"));
		assertEquals("application/vnd.ms-powerpoint", map.get("mime"));
	}

	@Test
	void readPPTXGivesTextAndCoreProperties() throws Exception {
		Map<String, String> map = service.readPPTX(TestFiles.deckX(new File(dir, "a.pptx"), "Gamma"));
		assertTrue(map.get("content").contains("Gamma"));
		assertEquals("DeckX", map.get("title"));
		assertEquals("Tester", map.get("author"));
		// A property missing from the file comes back as the empty string, not as null. Map keys
		// are case-sensitive, so "Subject" must be looked up with a capital S, while "title" is
		// lowercase.
		assertEquals("", map.get("Subject"));
	}

	@Test
	void unreadableFilesGiveAnEmptyMapAndAWarningNamingThem() throws Exception {
		List<String> warnings = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// The handler collects the messages logged to "coldfusion.server". It is removed in the
		// finally block so the other tests are not affected.
		Logger.getLogger("coldfusion.server").addHandler(handler);
		try {
			File bad = TestFiles.write(new File(dir, "bad.ppt"), "not a deck");
			assertTrue(service.readPPT(bad).isEmpty());
			assertTrue(service.readPPTX(new File(dir, "missing.pptx")).isEmpty());
			// Neither a file that is not a deck nor a missing file throws an exception. Each
			// returns an empty map and logs exactly one warning, which makes two in total. The
			// first message contains the bad file's absolute path; for the missing file only its
			// name is checked.
			assertEquals(2, warnings.size());
			assertTrue(warnings.get(0).contains(bad.getAbsolutePath()));
			assertTrue(warnings.get(1).contains("missing.pptx"));
		} finally {
			Logger.getLogger("coldfusion.server").removeHandler(handler);
		}
	}

	@Test
	void getPageContentsGivesSizeAndOnePageASlideWithItsPictures() throws Exception {
		File htmlDir = new File(dir, "html");
		htmlDir.mkdir();
		// The result array holds the page height, the page width and the array of HTML pages. For
		// this deck that is 540, 720 and one page for each of the two slides.
		Object[] contents = service.getPageContents(TestFiles.deck(new File(dir, "a.ppt"), "One", "Two"), htmlDir);
		assertEquals(540, contents[0]);
		assertEquals(720, contents[1]);
		String[] pages = (String[]) contents[2];
		assertEquals(2, pages.length);
		assertTrue(pages[0].contains("One") && pages[0].contains("<img src='images/"));
		assertTrue(pages[1].contains("Two"));
		// Pictures are written under images inside the given directory, and the pages refer to
		// them by the relative path images/.
		assertEquals(1, new File(htmlDir, "images").list().length);
	}

	@Test
	void processPPTTakesAllOneARangeOrAList() throws Exception {
		String deck = TestFiles.deck(new File(dir, "a.ppt"), "One", "Two", "Three").getPath();
		// A null selection takes every slide. "2" takes one slide, "1-3" is an inclusive range,
		// and "1,3" is a list returned in the order given.
		assertEquals(3, service.processPPT(dir, null, deck).length);
		String[] second = service.processPPT(dir, "2", deck);
		assertEquals(1, second.length);
		assertTrue(second[0].contains("Two"));
		assertEquals(3, service.processPPT(dir, "1-3", deck).length);
		String[] list = service.processPPT(dir, "1,3", deck);
		assertTrue(list[0].contains("One") && list[1].contains("Three"));
		assertThrows(PresentationExceptions.InvalidSlideNumberException.class, () -> service.processPPT(dir, "4", deck));
	}

	@Test
	void slidePagesKeepEachRunLinkAndPictureApart() throws Exception {
		// The deck is built by hand. It has bold and plain runs, a second paragraph, a hyperlink
		// whose URL and label contain quotes, an ampersand and angle brackets, and three pictures,
		// two of which share the red picture data.
		File deck = new File(dir, "rich.ppt");
		try (HSLFSlideShow show = new HSLFSlideShow(); OutputStream out = new FileOutputStream(deck)) {
			HSLFSlide slide = show.createSlide();
			HSLFTextBox box = slide.createTextBox();
			box.setText("Plain ");
			box.appendText("bold", false).setBold(true);
			// The second argument true starts a new paragraph. Bold is turned off so that "Go to"
			// does not carry on the bold of the run before it.
			box.appendText("Go to ", true).setBold(false);
			HSLFHyperlink link = box.appendText("the docs", false).createHyperlink();
			link.linkToUrl("http://example.com/?q=\"a\"&b=<c>");
			link.setLabel("Docs <b>here</b>");
			HSLFPictureData red = show.addPicture(TestFiles.png(Color.red), PictureType.PNG);
			slide.createPicture(red).setAnchor(new Rectangle2D.Double(40, 200, 50, 50));
			slide.createPicture(show.addPicture(TestFiles.png(Color.blue), PictureType.PNG)).setAnchor(new Rectangle2D.Double(100, 200, 50, 50));
			// The third picture reuses the red data, has no anchor, and is named with an
			// apostrophe to test escaping of the file name.
			slide.createPicture(red).setPictureName("it's.png");
			show.write(out);
		}
		String page = service.processPPT(dir, null, deck.getPath())[0];
		// Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
		// is exactly the number of times the text occurs. Here each run must appear exactly once,
		// with its spaces written as &nbsp;.
		assertEquals(1, page.split("Plain&nbsp;", -1).length - 1);
		assertEquals(1, page.split("Go&nbsp;to&nbsp;", -1).length - 1);
		assertTrue(page.contains("<strong>bold</strong>"));
		// Both the href and the link label are HTML-escaped: a double quote becomes &quot;, an
		// ampersand becomes &amp;, and angle brackets become &lt; and &gt;.
		assertTrue(page.contains("<a href=\"http://example.com/?q=&quot;a&quot;&amp;b=&lt;c&gt;\">Docs &lt;b&gt;here&lt;/b&gt;</a>"));
		// The two unnamed pictures become images/0image_0.png and images/0image_1.png. The named
		// picture keeps its name, with the apostrophe written as &#39;, followed by an underscore
		// suffix.
		assertTrue(page.contains("src='images/0image_0.png'") && page.contains("src='images/0image_1.png'"));
		assertTrue(page.contains("src='images/0it&#39;s.png_"));
		// Three files are written although the red data is used twice, so there is one image file
		// for each picture shape.
		assertEquals(3, new File(dir, "images").list().length);
	}

	@Test
	void aProcessorWithoutAnOutputDirectoryWritesBesideTheDeck() throws Exception {
		// With no output directory, images go under htmlfiles/<base name>/images beside the deck.
		// The second call uses a file named b with no extension, and a slide number, so its base
		// name is the whole name b.
		new PowerPointProcessor().processPPT(TestFiles.deck(new File(dir, "a.ppt"), "One"));
		assertEquals(1, new File(dir, "htmlfiles/a/images").list().length);
		new PowerPointProcessor().processPPT(TestFiles.deck(new File(dir, "b"), "One"), 1);
		assertEquals(1, new File(dir, "htmlfiles/b/images").list().length);
	}

	@Test
	void propertiesWithAStreamWriteTheRenderedSlideToIt() throws Exception {
		// A 720 by 540 layout with a default margin is used. Passing the stream to
		// PPTDocumentProperties makes processContent write the rendered slide show into bytes,
		// which is read back here as exactly one slide.
		DocumentPageLayout layout = new DocumentPageLayout();
		layout.setPageheight(540);
		layout.setPagewidth(720);
		layout.setMargin(new DocumentMargin());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DocumentProcessor processor = new DocumentProcessor(new URLConnectionSettings());
		processor.setDocumentProperties(new PPTDocumentProperties(layout, bytes, true));
		processor.setExporter(new SlideExporter());
		processor.processContent("<p>Streamed text</p>", null, "UTF-8", null);
		try (HSLFSlideShow show = new HSLFSlideShow(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(1, show.getSlides().size());
			assertTrue(new SlideShowExtractor<>(show).getText().contains("Streamed text"));
		}
	}

	@Test
	void exportSlidesWritesPNGsOfTheChosenSlides() throws Exception {
		String deck = TestFiles.deck(new File(dir, "d.ppt"), "One", "Two", "Three").getPath();
		File out = new File(dir, "out");
		out.mkdir();
		String[] files = service.exportSlides(deck, "1,3", out);
		// Files are named <base>_slide_<n>.png, where n is the 1-based slide number, and are
		// returned as absolute paths. Only the chosen slides are written, so the directory holds
		// two files.
		assertEquals(new File(out, "d_slide_1.png").getAbsolutePath(), files[0]);
		assertEquals(new File(out, "d_slide_3.png").getAbsolutePath(), files[1]);
		assertEquals(2, out.list().length);
		assertEquals(3, service.exportSlides(deck, null, out).length);
		assertEquals(2, service.exportSlides(deck, "2-3", out).length);
		// Slide 0 and slide 4 are both outside 1 to 3. They raise PowerPointReader's own
		// InvalidSlideNumberException, not the one in PresentationExceptions. A list with one bad
		// number fails as a whole.
		assertThrows(PowerPointReader.InvalidSlideNumberException.class, () -> service.exportSlides(deck, "0", out));
		assertThrows(PowerPointReader.InvalidSlideNumberException.class, () -> service.exportSlides(deck, "2,4", out));
	}

	@Test
	void getBaseNameStopsAtTheFirstDot() {
		// For the name deck.v2.ppt the base name is deck, because it stops at the first dot. A
		// name with no dot is kept whole.
		assertEquals("deck", service.getBaseName(new File("/x/deck.v2.ppt")));
		assertEquals("deck", service.getBaseName(new File("/x/deck")));
	}

	@Test
	void getURLConnectionSettingsLeavesTheCallersSettingsAsTheyWere() {
		URLConnectionSettings settings = new URLConnectionSettings();
		// With no user name, the caller's settings object itself is returned. With a user name, a
		// different object carries the user, password and agent, and the caller's object is left
		// unchanged.
		assertSame(settings, service.getURLConnectionSettings(null, "pw", null, settings));
		URLConnectionSettings changed = service.getURLConnectionSettings("user", "pw", "agent", settings);
		assertEquals("user", changed.getAuthUserName());
		assertEquals("pw", changed.getAuthPassword());
		assertEquals("agent", changed.getUserAgent());
		assertNull(settings.getAuthUserName());
		assertNull(settings.getUserAgent());
		// The password is carried over only together with a user name, even when an agent is
		// given.
		assertNull(service.getURLConnectionSettings(null, "pw", "agent", settings).getAuthPassword());
	}

	@Test
	void slideListsAndRanges() {
		// Ranges inside a list expand inclusively, so "1,3-5,7" gives 1, 3, 4, 5 and 7. In "1,x,3"
		// parsing stops at the non-number, keeping only 1. The range "-2" has an empty start and
		// yields {0, 0}.
		assertEquals(Arrays.asList(1, 3, 4, 5, 7), PresentationServiceImpl.doProcessList("1,3-5,7"));
		assertEquals(Arrays.asList(1), PresentationServiceImpl.doProcessList("1,x,3"));
		assertArrayEquals(new int[] { 3, 7 }, PresentationServiceImpl.doProcessRange("3-7"));
		assertArrayEquals(new int[] { 0, 0 }, PresentationServiceImpl.doProcessRange("-2"));
	}

	@Test
	void htmlBecomesSlidesWithTitleBackgroundAndText() throws Exception {
		// The slide show is handed around as an Object. Each exportToPPT call adds one slide to
		// it, and writePPT saves it to the given path.
		Object show = service.createSlideShow();
		URLConnectionSettings settings = new URLConnectionSettings();
		service.exportToPPT("<p>First slide text</p>", show, "Title", "#FFEEAA", 0, null, null, settings, null, null);
		service.exportToPPT("<h1>Second slide</h1>", show, "Title", "#FFEEAA", 0, null, null, settings, null, null);
		File out = new File(dir, "out.ppt");
		service.writePPT(show, out.getPath());

		try (HSLFSlideShow written = new HSLFSlideShow(new FileInputStream(out))) {
			assertEquals(2, written.getSlides().size());
			HSLFSlide first = written.getSlides().get(0);
			// The first shape is the title text box and the second is a group holding the rendered
			// HTML. The background #FFEEAA reads as red FF = 255, green EE = 238 and blue AA =
			// 170.
			assertEquals("Title", ((HSLFTextShape) first.getShapes().get(0)).getText());
			assertEquals(new Color(0xFF, 0xEE, 0xAA), first.getBackground().getFill().getForegroundColor());
			HSLFGroupShape group = (HSLFGroupShape) first.getShapes().get(1);
			List<String> texts = new ArrayList<>();
			for (HSLFShape shape : group.getShapes()) {
				if (shape instanceof HSLFTextShape) {
					texts.add(((HSLFTextShape) shape).getText());
					// Every text shape in the group must start at y 50 or lower down, which keeps
					// the rendered text clear of the title.
					assertTrue(shape.getAnchor().getY() >= 50, "text lies below the title");
				}
			}
			assertEquals(Arrays.asList("First slide text"), texts);
		}
		String content = service.readPPT(out).get("content");
		assertTrue(content.contains("First slide text") && content.contains("Second slide"));
	}

	@Test
	void htmlFromAFileOrAResolvedURL() throws Exception {
		File page = TestFiles.write(new File(dir, "page.html"), "<p>From the file</p>");
		Object show = service.createSlideShow();
		// The first call passes null HTML and an absolute file path as src. The second passes
		// empty HTML and the relative src page.html, resolved against the page's file URI given as
		// the last argument. The text is therefore expected on both slides, two times in all.
		service.exportToPPT(null, show, null, null, 0, page.getAbsolutePath(), null, new URLConnectionSettings(), null, null);
		service.exportToPPT("", show, null, null, 0, "page.html", "UTF-8", new URLConnectionSettings(), null,
				page.toURI().toString());
		File out = new File(dir, "out.ppt");
		service.writePPT(show, out.getPath());
		String content = service.readPPT(out).get("content");
		assertEquals(2, content.split("From the file", -1).length - 1);
	}

	@Test
	void htmlTallerThanTheSlideIsShrunkOnceToFitIt() throws Exception {
		StringBuilder html = new StringBuilder();
		// Thirty paragraphs are taller than the 540-high slide. After fitting, the lowest bottom
		// edge must lie above 432, which is 0.8 × 540, and no lower than 540, so the content is
		// shrunk to fit but not too far.
		for (int i = 1; i <= 30; i++) {
			html.append("<p>Line ").append(i).append("</p>");
		}
		Object show = service.createSlideShow();
		service.exportToPPT(html.toString(), show, "Tall one", null, 0, null, null, new URLConnectionSettings(), null, null);
		double lowest = 0;
		for (HSLFShape shape : ((HSLFGroupShape) ((HSLFSlideShow) show).getSlides().get(0).getShapes().get(1)).getShapes()) {
			lowest = Math.max(lowest, shape.getAnchor().getMaxY());
		}
		assertTrue(lowest > 432 && lowest <= 540, "the content fills the slide's height: " + lowest);
	}

	@Test
	void exportToPPTErrors() {
		Object show = service.createSlideShow();
		URLConnectionSettings settings = new URLConnectionSettings();
		// Empty HTML with no src raises EmptySlideException. A directory as src, or a relative src
		// with the unparseable base "no url", raises InvalidSrcException. The named colour "blue"
		// ends in the wrapping PresentationException.
		assertThrows(PresentationExceptions.EmptySlideException.class,
				() -> service.exportToPPT("", show, null, null, 0, null, null, settings, null, null));
		assertThrows(PresentationExceptions.InvalidSrcException.class,
				() -> service.exportToPPT(null, show, null, null, 0, dir.getAbsolutePath(), null, settings, null, null));
		assertThrows(PresentationExceptions.InvalidSrcException.class,
				() -> service.exportToPPT(null, show, null, null, 0, "page.html", null, settings, null, "no url"));
		assertThrows(PresentationExceptions.PresentationException.class,
				() -> service.exportToPPT("<p>x</p>", show, null, "blue", 0, null, null, settings, null, null));
		// The slide show object returned by createSlideShow does not count as a presentation tag.
		assertFalse(service.isInstanceOfPresentationTag(show));
	}
}
