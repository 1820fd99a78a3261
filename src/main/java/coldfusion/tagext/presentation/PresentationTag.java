package coldfusion.tagext.presentation;

import coldfusion.document.SlideData;
import coldfusion.document.presentation.core.PresentationExceptions;
import coldfusion.document.spi.core.URLConnectionSettings;
import coldfusion.presentation.PresentationServiceImpl;
import coldfusion.tagext.presentation.PresenterTag.Presenter;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;

/**
 * Tag handler of a presentation. Its nested slide and presenter tags fill it, and its end writes
 * it out: format "ppt" as a PowerPoint file at the destination, format "html" as one page a slide
 * and an index page in the presentation directory.
 */
public class PresentationTag extends TagSupport {

    private String format = "html";
    private String directory;
    private String destination;
    private boolean overwrite;
    private String backgroundColor;
    private boolean autoPlay;
    private int marginTop;
    private int marginBottom;
    private int marginLeft;
    private int marginRight;

    private File presentationDirectory;
    private HSLFSlideShow slideShow;
    private URLConnectionSettings urlConnectionSettings;
    private int slideCount;
    private List<String> htmlSlides = new ArrayList<String>();
    private List<SlideData> slides = new ArrayList<SlideData>();
    private List<Presenter> presenters = new ArrayList<Presenter>();

    // <editor-fold defaultstate="collapsed" desc="Properties">
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean isOverWrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }
    // </editor-fold>

    /**
     * A .ppt file name, in any case; null is not one.
     */
    public static boolean isPPT(String src) {
        return src != null && src.toLowerCase().endsWith(".ppt");
    }

    /**
     * The directory attribute (a relative one beside the page), or a new folder under the
     * temporary directory when it is absent. Created when missing.
     */
    public File getPresentationDirectory() {
        if (presentationDirectory == null) {
            try {
                if (directory == null) {
                    presentationDirectory = Files.createTempDirectory(Paths.get(Utils.getTempDir(pageContext)), "presentation").toFile();
                } else {
                    presentationDirectory = resolve(directory);
                    presentationDirectory.mkdirs();
                }
            } catch (IOException e) {
                throw new PresentationExceptions.PresentationException(e);
            }
        }
        return presentationDirectory;
    }

    /**
     * The data folder of the presentation directory, which holds the copied media and images.
     */
    public File getDataDirectory() {
        File data = new File(getPresentationDirectory(), "data");
        data.mkdirs();
        return data;
    }

    public String getTemplateDir() {
        return getPresentationDirectory().getAbsolutePath();
    }

    /**
     * For format ppt, the slide show that the slides are added to, made on first use.
     */
    public HSLFSlideShow getPPTObject() {
        if (slideShow == null && "ppt".equalsIgnoreCase(format)) {
            slideShow = (HSLFSlideShow) new PresentationServiceImpl().createSlideShow();
        }
        return slideShow;
    }

    public URLConnectionSettings getURLConnectionSettings() {
        if (urlConnectionSettings == null) {
            urlConnectionSettings = new URLConnectionSettings();
        }
        return urlConnectionSettings;
    }

    public void incrementSlideCount() {
        slideCount++;
    }

    public int getSlideCount() {
        return slideCount;
    }

    public void setSlideCount(int slideCount) {
        this.slideCount = slideCount;
    }

    public int getHTMLSlideCount() {
        return htmlSlides.size();
    }

    public void addHTMLSlides(String[] html) {
        for (String slide : html) {
            htmlSlides.add(slide);
        }
    }

    public void addSlides(SlideData slideData) {
        slides.add(slideData);
    }

    public void addPresenter(Presenter presenter) {
        presenters.add(presenter);
    }

    /**
     * The position of the presenter of that name, or -1 when none has it.
     */
    public int getIndexOfPresenter(String name) {
        for (int i = 0; i < presenters.size(); i++) {
            if (name.equals(presenters.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For format ppt, an existing destination fails here without overwrite, before any slide is
     * made.
     */
    public int doStartTag() throws JspException {
        if ("ppt".equalsIgnoreCase(format) && destination != null && !overwrite) {
            File dest = resolve(destination);
            if (dest.exists()) {
                throw new PresentationExceptions.FileAlreadyExistsException(dest.getAbsolutePath());
            }
        }
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        if ("ppt".equalsIgnoreCase(format)) {
            if (destination != null) {
                new PresentationServiceImpl().writePPT(getPPTObject(), resolve(destination).getAbsolutePath());
            }
        } else if ("html".equalsIgnoreCase(format)) {
            writeHTMLSlides();
        }
        return EVAL_PAGE;
    }

    /**
     * Writes slide1.html, slide2.html... and an index.html linking them in order; with no
     * directory attribute the index also goes to the page's output.
     */
    private void writeHTMLSlides() throws JspException {
        File dir = getPresentationDirectory();
        StringBuilder index = new StringBuilder("<html>\n<head>\n<meta charset=\"UTF-8\"/>\n<title>Presentation</title>\n</head>\n<body>\n<ol>\n");
        try {
            for (int i = 0; i < htmlSlides.size(); i++) {
                String page = "slide" + (i + 1) + ".html";
                Files.write(new File(dir, page).toPath(), htmlSlides.get(i).getBytes(StandardCharsets.UTF_8));
                index.append("<li><a href=\"").append(page).append("\">Slide ").append(i + 1).append("</a></li>\n");
            }
            index.append("</ol>\n</body>\n</html>\n");
            Files.write(new File(dir, "index.html").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
            if (directory == null) {
                pageContext.getOut().write(index.toString());
            }
        } catch (IOException e) {
            throw new JspException(e);
        }
    }

    /**
     * An absolute path as it is; a relative one beside the page.
     */
    private File resolve(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(Utils.expandPath(path, pageContext));
    }

    @Override
    public void release() {
        format = "html";
        directory = null;
        destination = null;
        overwrite = false;
        backgroundColor = null;
        autoPlay = false;
        marginTop = 0;
        marginBottom = 0;
        marginLeft = 0;
        marginRight = 0;
        presentationDirectory = null;
        slideShow = null;
        urlConnectionSettings = null;
        slideCount = 0;
        htmlSlides = new ArrayList<String>();
        slides = new ArrayList<SlideData>();
        presenters = new ArrayList<Presenter>();
        super.release();
    }
}
