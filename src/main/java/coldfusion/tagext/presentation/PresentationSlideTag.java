/*
 * Turns one slide element of an enclosing presentation into slide output: rendered slide files for
 * the PPT format, or HTML fragments for the html format. The JSP tag cycle drives it. doStartTag
 * counts the slide in the parent and reads its format. doAfterBody validates and copies audio and
 * video, then dispatches to one export path, and doEndTag closes out. A PowerPoint src is split
 * into per-slide images, either through the external office program when it is available and
 * enabled or through the PowerPoint reader. Each image is wrapped in an img tag and rendered like
 * body content, and processSlideContent hands each result to the parent as SlideData. File and
 * network work runs in privileged blocks whenever a security manager is installed.
 */
package coldfusion.tagext.presentation;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.document.AuthenticationFailedException;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.OpenOfficeUNOHelper;
import coldfusion.document.PowerPointReaderException;
import coldfusion.document.SlideData;
import coldfusion.document.presentation.core.PresentationExceptions;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.core.URLConnectionSettings;
import coldfusion.presentation.PPTDocumentProperties;
import coldfusion.presentation.PowerPointProcessor;
import coldfusion.presentation.PowerPointReader;
import coldfusion.presentation.SlideExporter;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.util.IOUtils;
import coldfusion.util.MP3File;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilePermission;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

import javax.servlet.http.HttpUtils;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import macromedia.swf.Header;
import macromedia.swf.TagDecoder;
import macromedia.swf.types.Rect;

import org.apache.commons.httpclient.HttpURL;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;

/**
 * Holds the per-slide attributes set by the page, plus state filled in while exporting (generated
 * SWF name, slide file, document properties) that buildSlideData reads; release resets it for
 * reuse.
 */
public class PresentationSlideTag extends ChildTag implements BodyTag {

  /**
   * The only advance values setAdvance accepts; when none was given, buildSlideData falls back to
   * AUTO or NEVER based on the parent's autoplay setting.
   */
  private static final String AUTO = "auto";
  private static final String NEVER = "never";
  private static final String CLICK = "click";
  /**
   * Parent tag received through setAncestor. It supplies the format, directories, overwrite flag,
   * margins, background colour and slide show object, and it collects the finished slides.
   */
  private PresentationTag presentationTag;
  /**
   * Created only on the fallback path of exportPPTSlides, when the external office program is not
   * used.
   */
  private PowerPointReader pptreader;
  private String src;
  private String title;
  private String audio;
  private int duration;
  private String presenter;
  private String notes;
  private String video;
  private String advance;
  private String slides;
  /**
   * Copied from the parent in doStartTag; doAfterBody compares it case-insensitively against "PPT"
   * and "html".
   */
  private String format = "";
  /**
   * When false, both PowerPoint paths skip the external office program and use the PowerPoint
   * reader or processor instead.
   */
  private boolean useExternalProgram = true;
  private double scale;
  /**
   * -1 means unset, and processSlideContent then takes the parent's margin; exportToPPT overwrites
   * all four margins regardless.
   */
  private int marginTop = -1;
  private int marginBottom = -1;
  private int marginLeft = -1;
  private int marginRight = -1;
  private String authUser;
  private String authPassword;
  private String userAgent;
  private boolean showTitle;
  /**
   * Cached by getBaseURL for the life of the tag instance and cleared in release.
   */
  private URL baseurl;
  /**
   * Generated SWF file name for the slide, for example slide3_0.swf; set by processSlideContent
   * and used as the slide URL in buildSlideData.
   */
  private String name;
  private DocumentProperties docProps;
  /**
   * Properties of the last rendered slide; buildSlideData stores their toString text as the
   * slide's text content.
   */
  private PPTDocumentProperties docPPTProps;
  /**
   * When non-null, buildSlideData reads the SWF header of slideFile to get dimensions and
   * duration.
   */
  private String wrapper;
  /**
   * Data-directory file for the slide named by name; it is checked for overwrite before rendering.
   */
  private File slideFile;
  private HSLFSlideShow ppt;
  /**
   * Prefix of the random temporary folder that getOutputDir creates under the page's temp
   * directory.
   */
  private final String PPTIMAGE_TEMP_DIR = "_pptimages";

  public PresentationSlideTag() {
    super(PresentationTag.class);
  }

  /**
   * Because of the cast, an ancestor of any other type fails with ClassCastException.
   */
  public void setAncestor(Tag ancestor) {
    presentationTag = (PresentationTag) ancestor;
  }

  public String getSrc() {
    return src;
  }

  /**
   * Sets the value of the src attribute.
   *
   * @param src the SWF, PowerPoint or HTML slide file to add to the resulting 
   * presentation.
   */
  public void setSrc(String src) {
    // Trimming happens before the emptiness check, so a value made only of spaces is rejected too.
    src = src.trim();
    if (src.length() == 0) {
      throw new PresentationExceptions.InvalidSrcException(src);
    }
    this.src = src;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Sets the value of the title attribute.
   *
   * @param title title of the slide.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  public String getAudio() {
    return audio;
  }

  /**
   * Sets the value of the audio attribute.
   *
   * @param audio the path of an mp3 file to add to the slide.
   */
  public void setAudio(String audio) {
    // Stored trimmed. The extension test ignores case, so "Intro.MP3" passes, while "intro.wav" or
    // blank input throws InvalidAudioFileException.
    this.audio = audio.trim();

    if (this.audio.length() == 0) {
      throw new PresentationExceptions.InvalidAudioFileException(audio);
    }

    if (!this.audio.toLowerCase().endsWith(".mp3")) {
      throw new PresentationExceptions.InvalidAudioFileException(audio);
    }
  }

  public int getDuration() {
    return duration;
  }

  /**
   * Sets the value of the duration attribute.
   *
   * @param duration
   *          the time in seconds the slide will appear on the screen. If unspecified, the slide will be displayed for the length of the specified mp3 audio file.
   */
  public void setDuration(int duration) {
    // Zero leaves the length to be derived: from the MP3 in validateAudioFile, else from the SWF
    // header in buildSlideData, else 10 seconds.
    this.duration = duration;
  }

  public String getPresenter() {
    return presenter;
  }

  /**
   * Sets the value of the presenter attribute.
   *
   * @param presenter
   *          the name of a presenter.
   */
  public void setPresenter(String presenter) {
    this.presenter = presenter;
  }

  public boolean isShowTitle() {
    return showTitle;
  }

  public String getNotes() {
    return notes;
  }

  /**
   * Sets the value of the notes attribute.
   * 
   * @param notes
   *          Any plain text you want to display at slide level during presentation playback.
   */
  public void setNotes(String notes) {
    this.notes = notes;
  }

  public String getVideo() {
    return video;
  }

  /**
   * Sets the value of the video attribute.
   *
   * @param video
   *          the path of an flv or swf file to add to the slide.
   */
  public void setVideo(String video) {

    this.video = video.trim();

    if (this.video.length() == 0) {
      throw new PresentationExceptions.InvalidVideoFileException(video);
    }

    String lvideo = this.video.toLowerCase();
    if (!(lvideo.endsWith(".flv") || (lvideo.endsWith(".swf")))) {
      throw new PresentationExceptions.InvalidVideoFileException(video);
    }

  }

  public double getScale() {
    return scale;
  }

  /**
   * Sets the value of the scale attribute.
   *
   * @param scale
   *          the amount the slide content should be scaled.
   */
  public void setScale(double scale) {
    // Passed unchanged to the document properties in exportToPPT and processSlideContent.
    this.scale = scale;
  }

  public void setShowTitle(boolean showTitle) {
    this.showTitle = showTitle;
  }

  public String getName() {
    return name;
  }

  public int getMarginTop() {
    return marginTop;
  }

  /**
   * Sets the value of the marginTop attribute.
   *
   * @param marginTop the top margin of the html page.
   */
  public void setMarginTop(int marginTop) {
    this.marginTop = marginTop;
  }

  public int getMarginBottom() {
    return marginBottom;
  }

  /**
   * Sets the value of the marginBottom attribute.
   *
   * @param marginBottom the bottom margin of the html page.
   */
  public void setMarginBottom(int marginBottom) {
    this.marginBottom = marginBottom;
  }

  public int getMarginLeft() {
    return marginLeft;
  }

  /**
   * Read only through isUseExternalProgram, by the two PowerPoint export paths.
   */
  public void setUseExternalProgram(boolean externalProgram) {
    this.useExternalProgram = externalProgram;
  }

  /**
   * Sets the value of the marginLeft attribute.
   *
   * @param marginLeft the left margin of the html page.
   */
  public void setMarginLeft(int marginLeft) {
    this.marginLeft = marginLeft;
  }

  public int getMarginRight() {
    return marginRight;
  }

  /**
   * Sets the value of the marginRight attribute.
   *
   * @param marginRight the right margin of the html page.
   */
  public void setMarginRight(int marginRight) {
    this.marginRight = marginRight;
  }

  public String getAuthUser() {
    return authUser;
  }

  /**
   * Sets the value of the authUser attribute.
   *
   * @param authUser the user name for authentication.
   */
  public void setAuthUser(String authUser) {
    this.authUser = authUser;
  }

  public String getAuthPassword() {
    return authPassword;
  }

  /**
   * Sets the value of the authPassword attribute.
   *
   * @param authPassword the password associated with the user name for authentication.
   */
  public void setAuthPassword(String authPassword) {
    this.authPassword = authPassword;
  }

  public String getUserAgent() {
    return userAgent;
  }

  /**
   * Sets the value of the userAgent attribute.
   *
   * @param userAgent
   *          the value of the user agent header.
   */
  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getAdvance() {
    return advance;
  }

  /**
   * Sets the value of the advance attribute.
   *
   * @param advance specifies the advancing behavior of the slide. Available values are auto, never and click.
   * auto advances the slides based on timing, never does not advance the slides , and click requires you to manually advance the slides.
   */
  public void setAdvance(String advance) {
    // Normalised before the check, so " Click " is stored as "click"; any other value throws
    // InvalidAdvanceTypeException.
    advance = advance.trim().toLowerCase();
    if (!(advance.equals(PresentationSlideTag.AUTO)) && !(advance.equals(PresentationSlideTag.NEVER)) && !(advance.equals(PresentationSlideTag.CLICK))) {
      throw new PresentationExceptions.InvalidAdvanceTypeException(advance);
    }
    this.advance = advance;
  }

  /**
   * Sets the value of the slides attribute.
   *
   * @param slides
   *          the slides to import from a ppt file.
   */
  public void setSlides(String slides) {
    // Accepts a single slide number ("3"), a range ("2-5") or a comma list that may hold ranges
    // ("1,3,6-8"). Parsing happens later, in getSlideRange, doProcessList and doProcessRange.
    this.slides = slides;
  }

  public int doStartTag() throws JspException {
    // A .pptx src is refused before the parent's slide count is touched, so a rejected slide is
    // never counted.
    if (src != null && src.toLowerCase().endsWith(".pptx")){
      throw new PresentationExceptions.PPTXNotSupportedException();
    }
    super.onTagStart();
    presentationTag.incrementSlideCount();
    // doAfterBody dispatches on this copy of the parent's format.
    format = presentationTag.getFormat();

    // Buffering the body lets doAfterBody read it through bodyContent as HTML slide content.
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  /**
   * Runs the audio and video checks, inside a privileged block when a security manager is
   * installed, so the file lookups and copies use this code's permissions.
   */
  private void validateAttributes() {
    if (System.getSecurityManager() == null)
      _validateAttributes();
    else {
      AccessController.doPrivileged(new PrivilegedAction() {
          @Override
          public Object run() {
              _validateAttributes();
              return null;
          }
      });
    } 
  }

  private void _validateAttributes() {
    validateAudioFile();
    validateVideoFile();
  }

  /**
   * Resolves audio first as the path expanded against the page, then as the raw path if that
   * exists as given. When neither exists, an existing absolute path throws
   * PathNotAccessibleException and anything else throws AudioFileNotFoundException.
   */
  private void validateAudioFile() {
    //check whether we have an audio attrib and if it points to an existing MP3 audio file
    if (audio != null) {
      File audioFile = VFSFileFactory.getFileObject(Utils.expandPath(audio, pageContext));

      if ((new File(audio)).exists()) {
        audioFile = new File(audio);
      }
      if (!audioFile.exists()) {
        audioFile = VFSFileFactory.getFileObject(audio);
        if (audioFile.isAbsolute() && audioFile.exists()) {
          throw new PresentationExceptions.PathNotAccessibleException();
        } else {
          throw new PresentationExceptions.AudioFileNotFoundException(audio);
        }
      } else {
        //file exists, copy to data directory if required
        if (presentationTag.getDirectory() != null) {
          File destAudioFile = VFSFileFactory.getFileObject(presentationTag.getDataDirectory(), audioFile.getName());
          if (destAudioFile.exists() && !presentationTag.isOverWrite()) {
            throw new PresentationExceptions.FileAlreadyExistsException(destAudioFile.getAbsolutePath());
          }
          try {
            IOUtils.copyFile(audioFile, presentationTag.getDataDirectory());
          } catch (IOException e) {
            throw new PresentationExceptions.InvalidAudioFileException(audio);
          }
        }
        // Takes the duration from the MP3 length, cast to int seconds. A malformed MP3 or a read
        // failure becomes InvalidAudioFileException.
        if (duration == 0) {
          //attempt to determine length of mp3 file
          try {
              MP3File mp3file = new MP3File(audioFile.getAbsolutePath());
              duration = (int) mp3file.getDuration();
          } catch (MP3File.InvalidMP3FormatException e) {
              throw new PresentationExceptions.InvalidAudioFileException(audio, e);
          } catch (IOException e) {
              throw new PresentationExceptions.InvalidAudioFileException(audio, e);
          }
        }
      }
    }
  }

  /**
   * Same lookup and copy rules as the audio check, but without the raw-path preference and without
   * deriving a duration.
   */
  private void validateVideoFile() {
    //check whether we have a video attrib and if it points to an existing video file
    if (video != null) {
      File videoFile = VFSFileFactory.getFileObject(Utils.expandPath(video, pageContext));
      if (!videoFile.exists()) {
          videoFile = VFSFileFactory.getFileObject(video);
          if (videoFile.isAbsolute() && videoFile.exists()) {
            throw new PresentationExceptions.PathNotAccessibleException();
          } else {
            throw new PresentationExceptions.VideoFileNotFoundException(video);
          }
      } else {
        //file exists, copy to data directory if required
        if (presentationTag.getDirectory() != null) {
          File destVideoFile = VFSFileFactory.getFileObject(presentationTag.getDataDirectory(), videoFile.getName());
          if (destVideoFile.exists() && !presentationTag.isOverWrite()) {
            throw new PresentationExceptions.FileAlreadyExistsException(destVideoFile.getAbsolutePath());
          }
          try {
            IOUtils.copyFile(videoFile, presentationTag.getDataDirectory());
          } catch (IOException e) {
            throw new PresentationExceptions.InvalidVideoFileException(video);
          }
        }
      }
    }
  }

  /**
   * For a DummyHttpServletRequest the base is the translated file path as a file URL; otherwise it
   * is the full request URL. The result is cached in baseurl.
   */
  public URL getBaseURL() throws MalformedURLException {
      if (baseurl == null) {
          if (request instanceof DummyHttpServletRequest) {
              final String url = request.getPathTranslated();
              baseurl = VFSFileFactory.getFileObject(url).toURL();
          } else {
              final String url = HttpUtils.getRequestURL(request).toString();
              baseurl = new URL(url);
          }
      }

      return baseurl;
  }

  /**
   * Returns the parent's settings unchanged unless this slide sets a user or user agent. In that
   * case a clone is changed, so the parent's object keeps its values for other slides. The
   * password is applied only together with a user.
   */
  public URLConnectionSettings getURLConnectionSettings() {
      URLConnectionSettings urlConnectionSettings = presentationTag.getURLConnectionSettings();

      if (this.authUser != null || this.userAgent != null) {
          urlConnectionSettings = (URLConnectionSettings) urlConnectionSettings.clone();

          if (this.authUser != null) {
              urlConnectionSettings.setAuthUserName(this.authUser);
              urlConnectionSettings.setAuthPassword(this.authPassword);
          }

          if (this.userAgent != null) {
              urlConnectionSettings.setUserAgent(this.userAgent);
          }
      }

      return urlConnectionSettings;
  }

  /**
   * Image tag with an absolute file URL, used on the PPT paths where the slide renderer loads the
   * image from local disk.
   */
  public String getHTMLString(String file) {
     return "<img src=\"file:///"+file+"\"></BR>";
  }

  /**
   * Centered image tag that keeps only the file name, because exportPPTtoHTML copies the images
   * beside the presentation's HTML.
   */
  public String getHTMLStringSimple(String file) {
     return "<div align=\"center\">\n" + "<img src=\""+VFSFileFactory.getFileObject(file).getName()+"\"></div></BR>";
  }

  /**
   * Privileged wrapper around exportToPPT, used when a PPT-format slide has no PowerPoint src.
   */
  private void _exportToPPT(final String content) {
    if (System.getSecurityManager() == null)
      exportToPPT(content);
    else {
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          exportToPPT(content);
          return null;
        }
      });
    }
  }

  /**
   * Renders body or src HTML as a slide whose page matches the page size of the parent slide show.
   */
  public void exportToPPT(String content) {

    ppt = presentationTag.getPPTObject();
    try {

      Dimension pgsize = ppt.getPageSize();

      DocumentPageLayout pageLayout = new DocumentPageLayout();
      // Margins are reset to zero, ignoring any margin attributes; a title sets the top margin to
      // 50.
      marginBottom = 0;
      marginLeft = 0;
      marginRight = 0;
      marginTop = 0;
      if (title != null) {
          marginTop = 50;
      }
      DocumentMargin margin = new DocumentMargin();
      margin.setTop(marginTop);
      margin.setBottom(marginBottom);
      margin.setLeft(marginLeft);
      margin.setRight(marginRight);

      // The page height shrinks by the top margin; for example, a 540-high slide with a title
      // gives 490.
      final int height = pgsize.height - marginTop;
      pageLayout.setPageheight(height);
      pageLayout.setPagewidth(pgsize.width);
      pageLayout.setMargin(margin);
      String backgroundColor = presentationTag.getBackgroundColor();
      Color color = null;
      if (backgroundColor != null) {
          // Color.decode accepts forms such as "#FF0000" or "0xFF0000". An unparseable colour
          // raises NumberFormatException, which the catch below wraps in PresentationException.
          color = Color.decode(backgroundColor);
      }

      docPPTProps = new PPTDocumentProperties(pageLayout, ppt, title, color);

      docPPTProps.setScale(scale);
      processDocument(content, docPPTProps);

    } catch (DocumentProcessor.AuthenticationFailedException ae) {
        throw new AuthenticationFailedException(ae.getURL());
    } catch (Exception e) {
        if (e instanceof ApplicationException)
            throw (ApplicationException)e;
        else
            throw new PresentationExceptions.PresentationException(e);
      }
  }

  /**
   * Renders one piece of slide HTML, typically a wrapped slide image, on a fixed 720 by 540 page
   * and adds the resulting SlideData to the parent.
   */
  public void processSlideContent(String content, int slideno) {
      // Combines the parent's slide count with the per-tag index, so the first image of the third
      // slide tag becomes slide3_0.swf.
      name = "slide" + presentationTag.getSlideCount() + "_" + slideno + ".swf";
      slideFile = VFSFileFactory.getFileObject(presentationTag.getDataDirectory(), name);

      // Runs before rendering, so when overwrite is off an existing file fails the slide before
      // any work is done.
      checkSlideFile(slideFile);
      try {

         DocumentPageLayout pageLayout = new DocumentPageLayout();
      pageLayout.setPageheight(540);
      pageLayout.setPagewidth(720);
      // Unset (-1) margins are taken from the parent. The resolved values are written back to the
      // fields, so later calls on the same tag reuse them.
      marginTop = ((marginTop == -1) ? presentationTag.getMarginTop() : marginTop);
      marginBottom = ((marginBottom == -1) ? presentationTag.getMarginBottom() : marginBottom);
      marginLeft = ((marginLeft == -1) ? presentationTag.getMarginLeft() : marginLeft);
      marginRight = ((marginRight == -1) ? presentationTag.getMarginRight() : marginRight);

      DocumentMargin margin = new DocumentMargin();
      margin.setTop(marginTop);
      margin.setBottom(marginBottom);
      margin.setLeft(marginLeft);
      margin.setRight(marginRight);
      pageLayout.setMargin(margin);

      String backgroundColor = presentationTag.getBackgroundColor();
      Color color = null;
      if (backgroundColor != null) {
          color = Color.decode(backgroundColor);
      }
      ppt = presentationTag.getPPTObject();
      docPPTProps = new PPTDocumentProperties(pageLayout, ppt, title, color);
      docPPTProps.setScale(scale);
      processDocument(content, docPPTProps);

      } catch (DocumentProcessor.AuthenticationFailedException ae) {
          throw new AuthenticationFailedException(ae.getURL());
      } catch (Exception e) {
          if (e instanceof ApplicationException)
              throw (ApplicationException)e;
          else
              throw new PresentationExceptions.PresentationException(e);
      }
      // Reached only after processDocument succeeds, since every failure above throws.
      presentationTag.addSlides(_buildSlideData());
  }

  /**
   * Configures a DocumentProcessor with the slide properties and a SlideExporter. It then feeds
   * the processor body content, an absolute src file, or a src URL resolved against the page.
   */
  private void processDocument(String content, DocumentProperties docprop) throws Exception {

      boolean hasContent = content != null && content.length() > 0;

      // A slide needs either body content or a src.
      if (!hasContent && src == null) {
          throw new PresentationExceptions.EmptySlideException();
      }

      DocumentProcessor processor = new DocumentProcessor(this.getURLConnectionSettings());

      processor.setDocumentProperties(docprop);
      processor.setExporter(new SlideExporter());
      // The server's request timeout is in seconds and the processor takes milliseconds, so 60
      // becomes 60000.
      if(ServiceFactory.getRuntimeService().timeoutRequests()){
        long requestTimeOut = ServiceFactory.getRuntimeService().getRequestTimeoutLimit();
        requestTimeOut=requestTimeOut*1000;
        processor.setRequestTimeOut(requestTimeOut);
      }
      // When both src and slides are set, src is read as a PowerPoint deck, and slides must parse
      // as one number no larger than its slide count. The export paths set slides to null before
      // calling processSlideContent, so this check does not run for their generated images.
      if (src != null && (slides != null)) {

          File pptfile = VFSFileFactory.getFileObject(src);
          FileInputStream is = new FileInputStream(pptfile);
          HSLFSlideShow srcPPT = new HSLFSlideShow(is);
          int slidenumber = new Integer(slides);
          if (srcPPT.getSlides().size() < slidenumber) {
              throw new PresentationExceptions.InvalidSlideNumberException(slidenumber);
          }
      }

      // The request encoding is used for all content read below, or the server default when the
      // request has none.
      String charset = request.getCharacterEncoding();
      if (charset == null) {
          charset = RuntimeServiceImpl.getDefaultCharset();
      }

      // Body content wins over src, and relative links in it resolve against the page URL.
      if (hasContent) {
          processor.processContent(content, getBaseURL(), charset, null);
      } else {

          File fileObject = VFSFileFactory.getFileObject(src);

          // An absolute src must be an existing file. A relative src is turned into a URL by
          // resolveURL, and a malformed result throws InvalidSrcException.
          if (fileObject.isAbsolute()) {
              if (!fileObject.isFile()) {
                  throw new PresentationExceptions.InvalidSrcException(src);
              }
              processor.processContent(fileObject, charset, "text/html", null, null);
          } else {
              try {
                  URL srcUrl = new URL(resolveURL(src));
                  processor.processContent(srcUrl, charset, "text/html", null, null);
              } catch (MalformedURLException e) {
                  throw new PresentationExceptions.InvalidSrcException(src);
              }
          }
      }
  }


  /**
   * Deletes every entry in dir, then dir itself and its parent, which removes the random folder
   * made by getOutputDir.
   */
  public void cleanImageFiles(File dir) {
      String[] files = dir.list();
      for (int i = 0; i < files.length; i++) {
          File file = VFSFileFactory.getFileObject(dir, files[i]);
          file.delete();
      }
      File parent = dir.getParentFile();
      dir.delete();
      parent.delete();
  }

  /**
   * Deletes the listed image files inside dir and then dir itself; the parent is not touched here.
   */
  public void cleanImageFiles(File dir, String[] files) {
      for (int i = 0; i < files.length; i++) {
          File file = VFSFileFactory.getFileObject(dir, files[i]);
          file.delete();
      }
      dir.delete();
  }

  // function to split a comma separated list into tokens
  public static ArrayList<Integer> doProcessList(String list) {
    ArrayList<Integer> rangeval = null;
      try {
          // Splits on commas, tabs and newlines, and a token with a hyphen expands to its full
          // range, so "1,3-5" gives [1, 3, 4, 5]. Duplicates are kept, so "2,2" gives [2, 2]. A
          // non-number becomes PowerPointReaderException.
          StringTokenizer stringTokenizer = new StringTokenizer(list, "\t\n,");
          rangeval = new ArrayList<Integer>();
          while (stringTokenizer.hasMoreElements()) {
              String token = stringTokenizer.nextToken();
              if (token.contains("-")) {
                  int[] v = doProcessRange(token);
                  int start = v[0];
                  int end = v[1];
                  for (int i = start; i <= end; i++) {
                      rangeval.add(i);
                  }
              } else {
                  rangeval.add(new Integer(token.trim()));
              }
          }
      } catch (NumberFormatException e) {
          throw new PowerPointReaderException(e.getMessage());
      }
      return rangeval;
  }

  //function to split a delimited range
  public static int[] doProcessRange(String range) {
      int[] v = new int[2];
      int start = 0;
      int end = 0;
      try {
          // A value without a hyphen leaves both ends at 0, giving [0, 0].
          if (range.contains("-")) {
              int hyphen = range.indexOf("-");
              start = new Integer(range.substring(0, hyphen)).intValue();
              end = new Integer(range.substring(hyphen + 1, range.length())).intValue();
          }
          // "3-5" returns [3, 5], while "5-3" throws PowerPointReaderException. Equal ends such as
          // "4-4" are allowed.
          if (end < start) {
              throw new PowerPointReaderException("Starting slide number should be less than ending" + " slide number");
          }
          v[0] = start;
          v[1] = end;
          return v;
      } catch (NumberFormatException e) {
          throw new PowerPointReaderException(e.getMessage());
      }
  }

  /**
   * Privileged wrapper for exportPPTtoHTML.
   */
  private void _exportPPTtoHTML() {
      if (System.getSecurityManager() == null)
          exportPPTtoHTML();
      else {
          AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                exportPPTtoHTML();
                return null;
            }
          });
      }
  }

  /**
   * Only .jpg files are copied. A failed copy fails the slide, before the originals are deleted.
   */
  private void copyImages(File src, File dest) {
      FilenameFilter filter  = new JPEGFilter();
      File[] files = src.listFiles(filter);
      for (File f : files) {
        try {
            IOUtils.copyFile(f, dest);
        } catch (IOException ex) {
            throw new PresentationExceptions.PresentationException(ex);
        }
      }
  }

  /**
   * Sorts the exported images by name and renames each to basename_slide_n_original, with n
   * counting on from the parent's HTML slide count. For example, with a count of 2, basename deck
   * and images a.jpg and b.jpg, the results are deck_slide_2_a.jpg and deck_slide_3_b.jpg. Returns
   * absolute paths in that order.
   */
  private String[] getImageFiles(File outdir, String basename) {
      File[] imageFiles = outdir.listFiles(new JPEGFilter());
      Arrays.sort(imageFiles);
      String[] list = new String[imageFiles.length];
      int index = 0;
      int currentSlide = presentationTag.getHTMLSlideCount();
      for (File f : imageFiles) {
          String name = f.getName();
          name = basename+"_slide_"+currentSlide+"_"+name;
          currentSlide++;
          File newfile = VFSFileFactory.getFileObject(outdir, name);
          f.renameTo(newfile);
          list[index++] = newfile.getAbsolutePath();
      }
      return list;
  }

  /**
   * Turns a PowerPoint src into HTML image slides for the html format. Either images are exported
   * through the external office program and copied into the presentation directory, or
   * PowerPointProcessor writes into that directory and returns HTML directly.
   */
  private void exportPPTtoHTML() {

      int slidecount = 0;
      String[] html = null;
      if (isUseExternalProgram() && isOpenOfficeAvailable()) {
        String name = PowerPointProcessor.getBaseName(VFSFileFactory.getFileObject(src));
        File outdir = getOutputDir(name);
        // The helper writes an HTML export, index.html, into the temporary folder; only its .jpg
        // images are used afterwards.
        OpenOfficeUNOHelper officehelper = new OpenOfficeUNOHelper(src, outdir.getPath() + "/index.html");
        officehelper.setIsHtml(true);
        ArrayList<Integer> range = getSlideRange();
        officehelper.setPageRange(range);
        officehelper.doExport();

        String files[] = getImageFiles(outdir, name);
        slides = null;
        if (files != null) {
            slidecount = files.length;
            if (slidecount == 0) {
                throw new PresentationExceptions.EmptySlideException();
            }
            html = new String[slidecount];
            // The images, already sorted by name, are paired with the sorted slide numbers and
            // then emitted in the order the user wrote. For slides "5,2", the sorted range [2, 5]
            // pairs 2 with the first image and 5 with the second, and the HTML lists slide 5
            // first.
            if (range != null) {
                // range is valid - user has specified slide list/range
                Integer[] orig = new Integer[range.size()];
                range.toArray(orig);
                Collections.sort(range);

                HashMap<Integer, String> map = new HashMap<Integer, String>();

                for (int i = 0; i < range.size(); i++) {
                    map.put(range.get(i), files[i]);
                }

                for (int i = 0; i < orig.length; i++) {
                    String imgname = map.get(orig[i]);
                    html[i] = getHTMLStringSimple(outdir.getPath() + "/" + imgname);
                }

            } else {
                // range is not valid - user has not specified any slide
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    html[i] = getHTMLStringSimple(outdir.getPath() + "/" + files[i]);
                }
            }
            // Images are copied next to the presentation before the temporary folder is deleted,
            // so the name-only img tags resolve.
            File presodir = presentationTag.getPresentationDirectory();
            copyImages(outdir, presodir);
            cleanImageFiles(outdir);
        }
      } else {
          // Without the external program, PowerPointProcessor writes into the presentation
          // directory and returns HTML per slide, for the same slides forms that getSlideRange
          // handles.
          PowerPointProcessor pptprocessor = new PowerPointProcessor();
          File presodir = presentationTag.getPresentationDirectory();
          pptprocessor.setOutputDirectory(presodir);

          File pptfile = VFSFileFactory.getFileObject(src);
          if (slides == null) {
              html = pptprocessor.processPPT(pptfile);
          } else {
              if (slides.contains(",")) {
                  ArrayList<Integer> slidenumbers = doProcessList(slides);
                  html = new String[slidenumbers.size()];
                  for (int i = 0; i < slidenumbers.size(); i++) {
                      html[i] = pptprocessor.processPPT(pptfile, slidenumbers.get(i));
                  }
              } else if ((slides.contains("-")) && (!(slides.contains(",")))) {
                  int[] v = doProcessRange(slides);
                  int startslide = v[0];
                  int endslide = v[1];
                  int index = 0;
                  html = new String[endslide - startslide + 1];
                  for (int i = startslide; i <= endslide; i++) {
                      html[index] = pptprocessor.processPPT(pptfile, i);
                      index++;
                  }
              } else {
                  int slidenumber = new Integer(slides);
                  html = new String[1];
                  html[0] = pptprocessor.processPPT(pptfile, slidenumber);
              }
          }
      }
      // The parent's slide count and HTML list are updated only when some HTML was produced.
      if (html != null) {
          presentationTag.setSlideCount(slidecount);
          presentationTag.addHTMLSlides(html);
      }
  }

  /**
   * Privileged wrapper that returns the number of slides handled by exportPPTSlides.
   */
  private int _exportPPTSlides(final String filename) {
    int count = 0;
    if (System.getSecurityManager() == null)
      count = exportPPTSlides(filename);
    else {
        count = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return exportPPTSlides(filename);
            }
        });
    }
    return count;
  }

  /**
   * Each call makes a fresh folder temp/_pptimages_N/name with N from 0 to 9999, for example
   * _pptimages_4821/deck, creating any missing parents.
   */
  private File getOutputDir(String name) {

      String tempDir = Utils.getTempDir(pageContext);
      Random r = new Random();
      String tmpdir = tempDir + "/" + PPTIMAGE_TEMP_DIR + "_" + r.nextInt(10000)+"/"+name;
      File outdir = VFSFileFactory.getFileObject(tmpdir);
      outdir.mkdirs();
      return outdir;
  }

  /**
   * Points the PowerPoint reader at a new temporary folder named after the deck's base name;
   * pptreader must already exist.
   */
  private File setupOutputDirectory(String filename) {
      String name = PowerPointProcessor.getBaseName(VFSFileFactory.getFileObject(filename));
      File outdir = getOutputDir(name);
      pptreader.setupOutputDir(outdir);
      return outdir;
  }

  private boolean isUseExternalProgram() {
      return this.useExternalProgram;
  }

  private boolean isOpenOfficeAvailable() {
      return OpenOfficeUNOHelper.isOOAvailable();
  }

  /**
   * Returns null when slides is unset, so the helper gets no range. "2-4" gives [2, 3, 4], "7"
   * gives [7], and a comma list goes through doProcessList.
   */
  private ArrayList<Integer> getSlideRange() {
      ArrayList<Integer> range = null;
      if (slides != null) {
        if (slides.contains(",")) {
            range = doProcessList(slides);
        } else if ((slides.contains("-")) && (!(slides.contains(",")))) {
            int[] v = doProcessRange(slides);
            int startslide = v[0];
            int endslide = v[1];
            int count = 0;
            int scount = endslide - startslide;
            range = new ArrayList<Integer>();
            for (int i = 0; i <= scount; i++) {
                count = startslide + i;
                range.add(count);
            }
        } else {
            int slidenum = new Integer(slides);
            range = new ArrayList<Integer>();
            range.add(slidenum);
        }
      }
      return range;
  }

  /**
   * Names of the .jpg files in dir, in whatever order the file system returns them.
   */
  private String[] getImageFiles(File dir) {
      FilenameFilter filter = new JPEGFilter();
      return dir.list(filter);
  }

  /**
   * Renders each slide of a PowerPoint file as its own slide SWF. Slide images are exported, each
   * is wrapped in an img tag, and each passes through processSlideContent with its index. Returns
   * the number of images handled.
   */
  public int exportPPTSlides(String filename) {

      int slidecount = 0;

      if (isUseExternalProgram() && isOpenOfficeAvailable()) {
        String name = PowerPointProcessor.getBaseName(VFSFileFactory.getFileObject(filename));
        File outdir = getOutputDir(name);
        OpenOfficeUNOHelper officehelper = new OpenOfficeUNOHelper(filename, outdir.getPath() + "/index.html");
        officehelper.setIsHtml(true);
        ArrayList<Integer> range = getSlideRange();
        officehelper.setPageRange(range);
        officehelper.doExport();

        String files[] = getImageFiles(outdir);
        // Clearing slides keeps processDocument from re-checking the original list against the
        // deck for each generated image.
        slides = null;
        if (files != null) {
            slidecount = files.length;
            if (slidecount == 0) {
                throw new PresentationExceptions.EmptySlideException();
            }
            if (range != null) {
                // range is valid - user has specified slide list/range
                Integer[] orig = new Integer[range.size()];
                range.toArray(orig);
                Collections.sort(range);
                // The directory lists the images in no set order; by name they follow the sorted
                // range, as in exportPPTtoHTML.
                Arrays.sort(files);

                // With slides "5,2", the sorted names map to 2 and 5. The loop below then renders
                // slide 5 with index 0 and slide 2 with index 1, so the output follows the user's
                // order.
                HashMap<Integer, String> map = new HashMap<Integer, String>();

                for (int i = 0; i < range.size(); i++) {
                    map.put(range.get(i), files[i]);
                }

                for (int i = 0; i < orig.length; i++) {
                    String imgname = map.get(orig[i]);
                    String html = getHTMLString(outdir.getPath() + "/" + imgname);
                    processSlideContent(html, i);
                }

            } else {

                // range is not valid - user has not specified any slide
                // sort it using last modified time

                Arrays.sort(files, new Comparator<String>() {

                    // With no range, image order comes from modification time, oldest first.
                    public int compare(String f1, String f2) {
                        return Long.valueOf(VFSFileFactory.getFileObject(outdir.getPath() + "/" + f1).lastModified()).compareTo(VFSFileFactory.getFileObject(outdir.getPath() + "/" + f2).lastModified());
                    }
                });

                for (int i = 0; i < files.length; i++) {
                    String html = getHTMLString(outdir.getPath() + "/" + files[i]);
                    processSlideContent(html, i);
                }
            }
            // Removes the images, the name folder and the random parent folder once every slide is
            // rendered.
            cleanImageFiles(outdir);
        }
        return slidecount;
      } else {
          // Fallback without the external program: PowerPointReader exports images into its own
          // temporary folder, using the same slides forms as above.
          pptreader = new PowerPointReader(filename);

          File outdir = setupOutputDirectory(filename);

          String[] files;

          if (slides == null) {
              files = pptreader.exportSlides();
          } else {
              if (slides.contains(",")) {
                  ArrayList<Integer> slidenumbers = doProcessList(slides);
                  files = pptreader.exportSlides(slidenumbers);
              } else if ((slides.contains("-")) && (!(slides.contains(",")))) {
                  int[] v = doProcessRange(slides);
                  int startslide = v[0];
                  int endslide = v[1];
                  files = pptreader.exportSlides(startslide, endslide);
              } else {
                  int slidenum = new Integer(slides);
                  files = new String[1];
                  files[0] = pptreader.exportSlides(slidenum);
              }
          }
          slides = null;
          if (files != null) {
              slidecount = files.length;
              if (slidecount == 0) {
                  throw new PresentationExceptions.EmptySlideException();
              }
              for (int i = 0; i < files.length; i++) {
                  String html = getHTMLString(files[i]);
                  processSlideContent(html, i);
              }
              // Deletes the exported files listed, then outdir.
              cleanImageFiles(outdir, files);
          }
          return slidecount;
      }
  }

  /**
   * Validation comes first, so audio and video are copied and any MP3 duration is known before
   * slides are built. The work then depends on format and src: PPT renders slides, html produces
   * HTML slides, and any other format throws FormatInvalidException.
   */
  public int doAfterBody() throws JspException {
    validateAttributes();

    // Under a security manager, the calling code must itself hold write permission on the data
    // directory, since this check sits outside any privileged block.
    if (presentationTag.getDirectory() != null) {
        if (System.getSecurityManager() != null) {
            AccessController.checkPermission(new FilePermission(presentationTag.getDataDirectory().getAbsolutePath(), "write"));
        }
    }

    if (format.equalsIgnoreCase("PPT")) {
      // Falls back to the inherited mobileContent when there is no buffered body; a buffered body
      // is trimmed, and cleared after reading.
      String content = mobileContent;
      if (bodyContent != null) {
          content = bodyContent.getString().trim();
          bodyContent.clearBody();
      }
      // A PowerPoint src is split into one SWF per slide; any other src, or body content, becomes
      // one rendered slide.
      if (PresentationTag.isPPT(src)) {
          _exportPPTSlides(src);
      } else {
          _exportToPPT(content);
      }
    } else if (format.equalsIgnoreCase("html") && PresentationTag.isPPT(src)) {
        if (presentationTag.getDirectory() != null) {
            if (System.getSecurityManager() != null) {
                AccessController.checkPermission(new FilePermission(presentationTag.getPresentationDirectory().getAbsolutePath(), "write"));
            }
        }

        // Under a security manager, write access to the presentation directory is checked above,
        // before images are copied there.
        _exportPPTtoHTML();
    } else if (format.equalsIgnoreCase("html") && !(PresentationTag.isPPT(src))) {
      String content = mobileContent;
      if (bodyContent != null) {
          content = bodyContent.getString().trim();
          bodyContent.clearBody();
      }
      boolean hasContent = content != null && content.length() > 0;

      if (!hasContent && src == null) {
          throw new PresentationExceptions.EmptySlideException();
      }

      // HTML slides from a non-PowerPoint source are passed through as text: the body if there is
      // one, otherwise the file or URL src read by readSrc.
      final String[] html = new String[1];
      html[0] = hasContent ? content : readSrc();
      presentationTag.addHTMLSlides(html);
    } else if (PresentationTag.isPPT(src)) {
      //format is neither PPT nor html and src is a .ppt
      throw new PresentationExceptions.FormatInvalidException();
    } else if (!(PresentationTag.isPPT(src))) {
      //format is neither PPT nor html and src is not a .ppt
      throw new PresentationExceptions.FormatInvalidException();
    }

    // The body is evaluated only once.
    return SKIP_BODY;
  }

  /**
   * Privileged wrapper for processSlideContent.
   */
  private void _processSlideContent(final String content, final int slideno) {
      if (System.getSecurityManager() == null)
        processSlideContent(content, slideno);
      else {
          AccessController.doPrivileged(new PrivilegedAction() {
              public Object run() {
                  processSlideContent(content, slideno);
                  return null;
              }
          });
      }
  }

  /**
   * Privileged wrapper for copyDummySwfFile.
   */
  private void _copyDummySwfFile(final File file) {
      if (System.getSecurityManager() == null)
          copyDummySwfFile(file);
      else {
          AccessController.doPrivileged(new PrivilegedAction() {
              public Object run() {
                  copyDummySwfFile(file);
                  return null;
              }
          });
      }
  }


  /**
   * The overwrite check reads the file system, so it runs privileged under a security manager.
   */
  public void checkSlideFile(final File slideFile) {
    if (System.getSecurityManager() == null)
      _checkSlideFile(slideFile);
    else {
      AccessController.doPrivileged(new PrivilegedAction() {
          public Object run() {
              _checkSlideFile(slideFile);
              return null;
          }
      });
    }
  }

  private void _checkSlideFile(File slideFile) {
    // An existing slide file is an error only when the presentation writes to a directory and
    // overwrite is off.
    if (presentationTag.getDirectory() != null && !presentationTag.isOverWrite() && slideFile.exists()) {
        throw new PresentationExceptions.FileAlreadyExistsException(slideFile.getAbsolutePath());
    }
  }

  private File _getSwfFile() {
    if (System.getSecurityManager() == null)
      return getSwfFile();
    else { 
      return (File) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            return getSwfFile();
        }
      });
    }
  }

  /**
   * An absolute src is used as given, and a relative one is expanded against the page. A missing
   * file throws InvalidSrcException.
   */
  private File getSwfFile() {
      File swfFile = new File(src);
      if (!swfFile.isAbsolute()) {
          swfFile = new File(Utils.expandPath(src, pageContext));
      }
      if (!swfFile.exists()) {
          throw new PresentationExceptions.InvalidSrcException(src);
      }

      return swfFile;
  }

  /**
   * Called only with a security manager installed. A failed copy comes back as
   * PrivilegedActionException, and its cause is rethrown as IOException.
   */
  private void doPrivilegedCopy(final File srcFile, final File destFile) throws IOException {
   try {
    AccessController.doPrivileged(new PrivilegedExceptionAction() {
      public Object run() throws Exception {
        IOUtils.copyFile(srcFile, destFile);
        return null;
      }
    });
   } catch(PrivilegedActionException e) {
      throw (IOException)e.getCause();
   }
  }

  /**
   * Privileged wrapper, so buildSlideData can read the slide SWF under a security manager.
   */
  private SlideData _buildSlideData() {
    if (System.getSecurityManager() == null)
        return buildSlideData();
    else {
      return (SlideData) AccessController.doPrivileged(new PrivilegedAction() {
          public Object run() {
              return buildSlideData();
          }
      });
    }
  }

  /**
   * The read permission check on the source SWF sits outside the privileged block, so the calling
   * code must hold it; only the copy itself runs privileged.
   */
  private void copySourceSwfFile(File slideFile) {
    File swfFile = _getSwfFile();
    if (System.getSecurityManager() != null){
         AccessController.checkPermission(new FilePermission(swfFile.getAbsolutePath(), "read"));
    }
    try {
        if (System.getSecurityManager() == null)
          IOUtils.copyFile(swfFile, slideFile);
        else
          doPrivilegedCopy(swfFile, slideFile);
    } catch (IOException e) {
        throw new PresentationExceptions.PresentationException(e);
    }
  }

  /**
   * Copies dummy.swf from the parent's template directory to file, and wraps a copy failure in
   * PresentationException.
   */
  private void copyDummySwfFile(File file) {
    String templateDir = presentationTag.getTemplateDir();
    File dummySwf = new File(templateDir, "dummy.swf");
    try {
        IOUtils.copyFile(dummySwf, file);
    } catch (IOException e) {
        throw new PresentationExceptions.PresentationException(e);
    }
  }

  /**
   * The text of the HTML slide file that src names: an absolute src from disk, a relative one from
   * beside the page, in the same charset as processDocument.
   */
  private String readSrc() {
      String charset = request.getCharacterEncoding();
      if (charset == null) {
          charset = RuntimeServiceImpl.getDefaultCharset();
      }
      File fileObject = VFSFileFactory.getFileObject(src);
      if (fileObject.isAbsolute() && !fileObject.isFile()) {
          throw new PresentationExceptions.InvalidSrcException(src);
      }
      InputStream in = null;
      try {
          in = fileObject.isAbsolute() ? VFSFileFactory.getInputStream(fileObject) : new URL(resolveURL(src)).openStream();
          return new String(in.readAllBytes(), charset);
      } catch (IOException e) {
          // Any read or URL failure is reported as InvalidSrcException for the same src.
          throw new PresentationExceptions.InvalidSrcException(src);
      } finally {
          try {
              if (in != null) {
                  in.close();
              }
          } catch (IOException e) {}
      }
  }

  private String resolveURL(String src) {
      ResolvePage rp = new ResolvePage();
      String baseUrlStr = null;
      try {
          baseUrlStr = getBaseURL().toString();
      } catch (MalformedURLException e) {}

      // If the base URL is malformed, ResolvePage receives null. When resolution yields null, src
      // is returned unchanged.
      String parentUrl = rp.prepareUrl(baseUrlStr);
      String actualBaseUrl = rp.baseUrl(baseUrlStr);
      String contextUrl = actualBaseUrl + request.getContextPath();
      String resolvedUrl = rp.resolveUrl(src, parentUrl, contextUrl);
      return (resolvedUrl != null) ? resolvedUrl : src;
  }

  /**
   * Opens the slide file for writing through the VFS layer, privileged under a security manager;
   * failures propagate as Exception.
   */
  public OutputStream getOutputStream(final File slideFile) throws Exception {
      if (System.getSecurityManager() == null) {
          return VFSFileFactory.getOutputStream(slideFile);
      }
      return (OutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run() throws Exception {
              return VFSFileFactory.getOutputStream(slideFile);
          }
      });
  }

  /**
   * Returns EVAL_PAGE so the rest of the page continues after the slide.
   */
  public int doEndTag() throws JspException {
    super.onTagEnd();
    return Tag.EVAL_PAGE;
  }

  /**
   * Turns a media path into a URL relative to the generated slide output. The path is resolved
   * against the page URI minus the context path, then prefixed with four parent steps. For a page
   * /ctx/app/show.cfm with context /ctx, media/a.mp3 gives ../../../../app/media/a.mp3.
   */
  public String getURI(String path) {
      // Backslashes become forward slashes first, so Windows paths resolve as URI paths.
      path = path.replace('\\', '/');
      try {
          String requestURI = request.getRequestURI();
          String contextPath = request.getContextPath();
          if (contextPath.length() > 0) {
              requestURI = requestURI.substring(contextPath.length());
          }
          URI pageUri = new URI(requestURI);
          path = new HttpURL(path).getEscapedURI();
          String relPath = pageUri.resolve(path).toString();

          return "../../../.." + relPath;
      } catch (Exception e) {
          // If any step fails, only the file name is kept.
          File file = new File(path);
          return file.getName();
      }
  }
  /**
   * Collects the slide's presentation data for the parent; duration, advance and media URLs get
   * their defaults here.
   */
  public SlideData buildSlideData() {
      SlideData slideData = new coldfusion.document.SlideData();
      slideData.setTitle(title);
      slideData.setUrl(name);

      if (wrapper != null) {
          slideData.setWrapper(wrapper);

          InputStream in = null;
          try {

              in = VFSFileFactory.getInputStream(slideFile);
              TagDecoder decoder = new TagDecoder(in);
              Header header = decoder.decodeHeader();
              Rect rect = header.size;
              // SWF frame sizes are in twips, 20 per pixel, so a 14400 by 10800 frame gives 720 by
              // 540.
              int width = (int) (rect.getWidth() / 20);
              int height = (int) (rect.getHeight() / 20);
              slideData.setDimension(width, height);
              if (duration == 0) {
                  // A duration that is still unset is taken from the SWF: 240 frames at 12 per
                  // second gives 20.
                  duration = header.framecount / header.rate;
              }
          } catch (Throwable e) {
              // Any failure to read the header falls back to 720 by 540.
              slideData.setDimension(720, 540);
          } finally {
              try {
                  if (in != null) {
                      in.close();
                  }
              } catch (IOException e) {}
          }
      }

      // With no audio, no SWF value and no explicit setting, a slide lasts 10 seconds.
      if (duration == 0)
          duration = 10;
      slideData.setDuration(duration);

      if (audio != null) {
          if (presentationTag.getDirectory() != null) {
              // With an output directory the media was copied there, so only the file name is
              // stored; otherwise a page-relative URL from getURI is used.
              slideData.setAudioUrl(new File(audio).getName());
          } else {
              slideData.setAudioUrl(getURI(audio));
          }
      }

      if (video != null) {
          if (presentationTag.getDirectory() != null) {
              slideData.setVideoUrl(new File(video).getName());
          } else {
              slideData.setVideoUrl(getURI(video));
          }
      }

      if (presenter != null) {
          // A presenter name missing from the parent's presenter list throws
          // PresenterNotFoundException.
          int indexOfPresenter = presentationTag.getIndexOfPresenter(presenter);
          if (indexOfPresenter == -1) {
              throw new PresentationExceptions.PresenterNotFoundException(presenter);
          }
          slideData.setSpeakerIndex(indexOfPresenter);
      }

      slideData.setBackgroundIndex(0);
      slideData.setNotes(notes);

      //Setting the value of advance based on auto play property defined at the presentation level, in case slide 
      //level advance attribute is not set. 
      if (advance == null) {
          advance = presentationTag.isAutoPlay() ? PresentationSlideTag.AUTO : PresentationSlideTag.NEVER;
      }
      slideData.setAdvance(advance);

      // Set only after exportToPPT or processSlideContent has run on this instance.
      if (docPPTProps != null) {  
          String textContent = docPPTProps.toString();
          slideData.setTextContent(textContent);
      }
      return slideData;
  }

  /**
   * Resets attributes and generated state to their field defaults (margins -1, external program
   * on), so a pooled tag instance starts from defaults on its next use.
   */
  @Override
  public void release() {
      this.presentationTag = null;
      this.pptreader = null;
      this.src = null;
      this.title = null;
      this.audio = null;
      this.duration = 0;
      this.presenter = null;
      this.notes = null;
      this.video = null;
      this.advance = null;
      this.scale = 0;
      this.slides = null;
      this.marginTop = -1;
      this.marginBottom = -1;
      this.marginLeft = -1;
      this.marginRight = -1;
      this.authUser = null;
      this.authPassword = null;
      this.useExternalProgram = true;
      this.userAgent = null;
      this.showTitle = false;
      this.baseurl = null;
      this.name = null;
      this.docProps = null;
      this.slideFile = null;
      this.wrapper = null;
      super.release();
  }
  
  /**
   * Filters export folders down to slide images.
   */
  class JPEGFilter implements FilenameFilter {
           public boolean accept(File dir, String name) {
               // The match is case-sensitive, so files ending in .JPG are not picked up.
               return name.endsWith(".jpg");
           }
  }

}
