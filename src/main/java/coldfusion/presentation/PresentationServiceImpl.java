/*
 * Implements PresentationService. It extracts text and metadata from .ppt and .pptx files and
 * turns slides into HTML through PowerPointProcessor. It also renders HTML or a source page onto a
 * slide of a shared slideshow, exports slides as PNG images through PowerPointReader, and writes a
 * slideshow to a destination. The object from createSlideShow is passed as Object to exportToPPT,
 * which draws onto a new slide of it through PPTDocumentProperties and PowerPointWriter, and then
 * to writePPT. Slide selections arrive as strings such as "3", "2-4" or "1,3-5", which
 * doProcessRange and doProcessList turn into numbers.
 */
package coldfusion.presentation;

import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.presentation.core.PresentationExceptions;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.core.URLConnectionSettings;
import coldfusion.log.CFLogs;
import coldfusion.osgi.services.PresentationService;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.presentation.PresentationTag;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.xslf.extractor.XSLFExtractor;
import org.apache.poi.xslf.usermodel.XMLSlideShow;

public class PresentationServiceImpl implements PresentationService {
	private static final String SUBJECT = "Subject";
	private static final String KEYWORDS = "Keywords";

	/**
	 * Returns the keys Subject, Keywords, content, author, mime and title, with null metadata
	 * replaced by "". Any exception is logged as a warning and the map comes back empty, because
	 * nothing is put before all the reads succeed.
	 */
	public Map<String,String> readPPT(File pptfile) {
		String content = "", author = "", title = "";
    	Map<String,String> metadata = new HashMap<String,String>();

    	try {
    		try {
    			HSLFSlideShow ppt = new HSLFSlideShow(new FileInputStream(pptfile));
    			SlideShowExtractor<HSLFShape,HSLFTextParagraph> extractor = new SlideShowExtractor<HSLFShape,HSLFTextParagraph>(ppt);
    			content = extractor.getText();
    			author = ppt.getSummaryInformation().getAuthor();
    			title = ppt.getSummaryInformation().getTitle();
    			String subject = ppt.getSummaryInformation().getSubject();
    			String keywords = ppt.getSummaryInformation().getKeywords();
    			metadata.put("Subject",subject != null ? subject : "");
    			metadata.put("Keywords",keywords != null ? keywords : "");
    			metadata.put("content",content);
    			metadata.put("author", author != null ? author : "");
    			metadata.put("mime","application/vnd.ms-powerpoint");
    			metadata.put("title", title != null ? title : "");
    		} catch(Exception oe) {
    			CFLogs.SERVER_LOG.warn(RB.getString(PresentationServiceImpl.class,
    					"Search.LucenePDFDocumentWarn", pptfile.getAbsolutePath(), oe.getMessage()));
    		}
    	}catch(Throwable t) {
    		
    	}
		return metadata;
	}

	public boolean isInstanceOfPresentationTag(Object obj) {
		return obj instanceof PresentationTag;
	}

	/**
	 * Same keys and rules as readPPT but for the OOXML format. There is no outer Throwable catch
	 * here, so only Exceptions are caught.
	 */
	public Map<String,String> readPPTX(File pptfile) {
		String content = "", author = "", title = "";
    	Map<String,String> metadata = new HashMap<String,String>();

    	try {
    		XMLSlideShow pptx = new XMLSlideShow(OPCPackage.open(new FileInputStream(pptfile)));
    		XSLFExtractor extractor = new XSLFExtractor(pptx);
    		content = extractor.getText();
    		author = pptx.getProperties().getCoreProperties().getCreator();
    		title = pptx.getProperties().getCoreProperties().getTitle();
    		String subject = pptx.getProperties().getCoreProperties().getSubject();
    		String keywords = pptx.getProperties().getCoreProperties().getKeywords();
    		metadata.put("Subject",subject != null ? subject : "");
    		metadata.put("Keywords",keywords != null ? keywords : "");
    		metadata.put("content",content);
    		metadata.put("author", author != null ? author : "");
    		metadata.put("mime","application/vnd.openxmlformats-officedocument.presentationml.presentation");
    		metadata.put("title", title != null ? title : "");
    	} catch(Exception e) {
    			CFLogs.SERVER_LOG.warn(RB.getString(PresentationServiceImpl.class,
    					"Search.LucenePDFDocumentWarn", pptfile.getAbsolutePath(), e.getMessage()));
    	}
		return metadata;
	}

	public String getBaseName(File sourceFile) {
		return PowerPointProcessor.getBaseName(sourceFile);
	}

	/**
	 * Returns page height at index 0, page width at index 1 and the per-slide HTML array at index
	 * 2. The size values are read after processPPT has run.
	 */
	public Object[] getPageContents(File sourceFile, File htmlDir) {
		Object[] pageContents = new Object[3];
		PowerPointProcessor pptprocessor = new PowerPointProcessor();
		pptprocessor.setOutputDirectory(htmlDir);
		String[] contents = pptprocessor.processPPT(sourceFile);
		pageContents[0] = pptprocessor.getPageHeight();
		pageContents[1] = pptprocessor.getPageWidth();
		pageContents[2] = contents;
		return pageContents;

	}

	/**
	 * The dispatch is as follows: null converts every slide; a comma means a list; a hyphen means
	 * an inclusive range; anything else is parsed as one slide number. A non-numeric single value
	 * throws NumberFormatException.
	 */
	public String[] processPPT(File presodir, String slides, String src)
	{
		String[] html;
		PowerPointProcessor pptprocessor = new PowerPointProcessor();
		pptprocessor.setOutputDirectory(presodir);
		File pptfile = VFSFileFactory.getFileObject(src);

		if(slides == null) {
			html  = pptprocessor.processPPT(pptfile);
		}else if(slides.contains(",")) {
			ArrayList<Integer> slidenumbers = doProcessList(slides);
			html = new String[slidenumbers.size()];
			for(int i = 0; i < slidenumbers.size(); i++) {
				html[i] = pptprocessor.processPPT(pptfile, slidenumbers.get(i));
			}
		}else if(slides.contains("-") && !slides.contains(",")) {

			// For example, "2-4" converts slides 2, 3 and 4 into html[0] to html[2].
			int []v = doProcessRange(slides);
			int startslide = v[0];
			int endslide = v[1];
			int index = 0;
			if(endslide < startslide) {
				throw new PresentationExceptions.InvalidSlideNumberException(startslide);
			}
			html = new String[endslide - startslide + 1];
			for(int i = startslide; i <= endslide; i++) {
				html[index] = pptprocessor.processPPT(pptfile, i);
				index++;
			}
		}else {
			int slidenumber = new Integer(slides);
			html = new String[1];
			html[0]  = pptprocessor.processPPT(pptfile, slidenumber);
		}
		return html;
	}

	/**
	 * slideShow must be an HSLFSlideShow, as from createSlideShow. Any non-ApplicationException
	 * failure is wrapped in PresentationException.
	 */
	public void exportToPPT(String content, Object slideShow, String title, String backgroundColor, double scale,
			String src, String encoding, URLConnectionSettings connSettings,
			URL baseUrl, String resolveurl) {

		HSLFSlideShow ppt = (HSLFSlideShow)slideShow;
		try {
			Dimension pgsize = ppt.getPageSize();

			DocumentPageLayout pageLayout = new DocumentPageLayout();
			int marginBottom=0, marginLeft=0, marginRight=0, marginTop=0;

			// A non-null title, even an empty one, reserves 50 points at the top. This matches the
			// height of the title box that PowerPointWriter adds.
			if(title != null) {
				marginTop = 50;
			}

			DocumentMargin margin = new DocumentMargin();
			margin.setTop(marginTop);
			margin.setBottom(marginBottom);
			margin.setLeft(marginLeft);
			margin.setRight(marginRight);

			// For example, a page 540 high with a title gives a layout height of 490.
			int height = pgsize.height - marginTop;
			pageLayout.setPageheight(height);
			pageLayout.setPagewidth(pgsize.width);
			pageLayout.setMargin(margin);

			Color color = null;

			if(backgroundColor != null) {
				// Color.decode accepts forms such as "#FF0000" or "0xFF0000"; a bad value throws
				// NumberFormatException, which is wrapped below.
				color = Color.decode(backgroundColor);
			}

			PPTDocumentProperties docPPTProps = new PPTDocumentProperties(pageLayout, ppt, title, color);
			docPPTProps.setScale(scale);
			processDocument(content, docPPTProps, src, encoding, connSettings, baseUrl, resolveurl);

		} catch (Exception pe) {
			if (pe instanceof ApplicationException)
				throw (ApplicationException) pe;

			throw new PresentationExceptions.PresentationException(pe);
		}
	}

	/**
	 * Splits at the first hyphen, so "3-5" gives {3, 5}. The array is filled only after both
	 * halves parse, so a string with no hyphen, or input like "3-" or "-5", returns {0, 0}.
	 */
	public static int[] doProcessRange(String range) {
		int[]v = new int[2];
		int start = 0, end = 0;
		try {
			if (range.contains("-")) {
				int hyphen = range.indexOf("-");
				start = new Integer(range.substring(0, hyphen));
				end = new Integer(range.substring(hyphen + 1, range.length()));
			}

			v[0] = start;
			v[1] = end;
		} catch (NumberFormatException ne) {
		}

		return v;
	}

	/**
	 * Tokens are separated by tab, newline or comma, so "1,3-5" gives [1, 3, 4, 5]. Single numbers
	 * are trimmed, while range tokens go to doProcessRange as they are. On a
	 * NumberFormatException, the list built so far is returned.
	 */
	public static ArrayList<Integer> doProcessList(String list) {

		ArrayList<Integer> rangeval = null;
		try {
			StringTokenizer stringTokenizer = new StringTokenizer(list, "\t\n,");
			rangeval = new ArrayList<Integer>();
			while (stringTokenizer.hasMoreElements()) {
				String token = stringTokenizer.nextToken();

				if (token.contains("-")) {
					int []v = doProcessRange(token);
					int start = v[0];
					int end = v[1];
					for (int i = start; i <= end; i++) {
						rangeval.add(i);
					}
				} else {
					rangeval.add(new Integer(token.trim()));
				}
			}
		}catch(NumberFormatException e) {
		}
		return rangeval;
	}

	/**
	 * Uses the same dispatch as processPPT, but delegates to PowerPointReader. That reader checks
	 * bounds, including an end before the start.
	 */
	public String[] exportSlides(String filename, String slides, File outdir) {
		PowerPointReader pptreader = new PowerPointReader(filename);
		pptreader.setupOutputDir(outdir);
		String[] files;

		if(slides == null) {
			files = pptreader.exportSlides();
		}else if(slides.contains(",")) {
			ArrayList<Integer> slidenumbers = doProcessList(slides);
			files = pptreader.exportSlides(slidenumbers);
		}else if(slides.contains("-") && !slides.contains(",")) {

			int[] v = doProcessRange(slides);
			int startslide = v[0];
			int endslide = v[1];

			files = pptreader.exportSlides(startslide, endslide);
		}else {
			int slidenum = new Integer(slides);
			files = new String[1];
			files[0] = pptreader.exportSlides(slidenum);
		}
		return files;
	}

    /**
     * Returns the given settings unchanged unless a user or user agent is supplied; otherwise it
     * changes a clone. The password is applied only together with the user.
     */
    public URLConnectionSettings getURLConnectionSettings(String authUser, String authPassword, String userAgent, URLConnectionSettings urlConnectionSettings)
    {
        if((authUser != null) || (userAgent != null))
        {
            urlConnectionSettings = (URLConnectionSettings)urlConnectionSettings.clone();
            if(authUser != null)
            {
                urlConnectionSettings.setAuthUserName(authUser);
                urlConnectionSettings.setAuthPassword(authPassword);
            }
            if(userAgent != null)
                urlConnectionSettings.setUserAgent(userAgent);
        }
        return urlConnectionSettings;
    }

    private void processDocument(String content, DocumentProperties docprop, String src, String encoding, URLConnectionSettings urlConnectionSettings, URL baseurl, String resolveUrl)
    throws Exception
	{
		// Content takes priority over src; having neither throws EmptySlideException.
		boolean hasContent = content != null && content.length() > 0;
		if(!hasContent && src == null)
			throw new PresentationExceptions.EmptySlideException();

		DocumentProcessor processor = new DocumentProcessor(urlConnectionSettings);
		processor.setDocumentProperties(docprop);
		processor.setExporter(new SlideExporter());
		if(ServiceFactory.getRuntimeService().timeoutRequests())
		{
			// The runtime limit is in seconds, so 60 becomes 60000 milliseconds here.
			long requestTimeOut = ServiceFactory.getRuntimeService().getRequestTimeoutLimit() * 1000L;
			processor.setRequestTimeOut(requestTimeOut);
		}
		String charset = encoding;
		if(charset == null)
			charset = RuntimeServiceImpl.getDefaultCharset();

		if(hasContent) {
			processor.processContent(content, baseurl, charset, null);
		}else {
			File file = VFSFileFactory.getFileObject(src);
			// An absolute path must name an existing file. A relative src is not opened directly;
			// resolveUrl is parsed as the URL instead, and a malformed one is reported against
			// src.
			if(file.isAbsolute()) {
					// Absolute file path
					if(!file.isFile())
						throw new PresentationExceptions.InvalidSrcException(src);
					processor.processContent(file, charset, "text/html", null, null);
			}else {
				// Relative path, resolved to a URL
				try {
					URL srcUrl = new URL(resolveUrl);
					processor.processContent(srcUrl, charset, "text/html", null, null);
				}catch(MalformedURLException e) {
					throw new PresentationExceptions.InvalidSrcException(src);
				}
			}
		}
	}

	public Object createSlideShow() {
		return new HSLFSlideShow();
	}

    public void writePPT(Object slideShow, String destination) {
        HSLFSlideShow ppt = (HSLFSlideShow) slideShow;
        OutputStream pptout = null;
        try {
            // The destination stream is opened and closed even when ppt is null, in which case
            // nothing is written.
            pptout = VFSFileFactory.getOutputStream(destination);
            if (ppt != null) {
                ppt.write(pptout);
            }
        } catch (Exception e) {
            throw new PresentationExceptions.PresentationException(e);
        } finally {
            if (pptout != null) {
                try {
                    pptout.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
