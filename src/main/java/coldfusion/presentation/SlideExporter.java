/*
 * Renders each slide viewport to a document writer, one page per slide, at a scale chosen so the
 * slide fits its page. The two-argument export creates one Graphics2D sized from the page format
 * and margin. For every viewport whose pilot is not ThePilot, it builds a StormPrinter, lets
 * setAppropriateScale tune the shared StormPageFormat, prints, and saves the writer state. The
 * same format object is changed for each slide, so one slide's scale is overwritten before the
 * next prints. The seven-argument overload drops its extra arguments and delegates, and the
 * sectioned overload is unsupported.
 */
package coldfusion.presentation;

import coldfusion.document.presentation.core.PresentationExceptions;
import coldfusion.document.spi.DocumentExportException;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.DocumentWriter;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;

import com.lowagie.text.DocumentException;

import ice.pilots.notsupported.ThePilot;
import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.StormPageFormat;

import java.awt.Graphics2D;
import java.io.IOException;
import java.net.URL;
import java.util.List;

public class SlideExporter implements Exporter {

    /**
     * Picks one slide's scale by setting it on the format and asking the printer how many pages
     * result. A positive userScale is tried first and kept if it yields one page. Otherwise the
     * starting value is clamped, narrowed by bisection while the slide still splits, shrunk again
     * for horizontal overflow, and truncated to three decimals.
     */
    private static void setAppropriateScale(StormPrinter printer, StormPageFormat format, double userScale) {

        // initial value of scale is the upper bound for scale
        double scale = userScale > 0 ? userScale : 2.0;

        // These are ratios of printable area to the slide's dimension; a value below 1.0 means the
        // slide is larger than the page in that direction.
        double vscale = format.getImageableHeight() / printer.getDimension().getHeight();
        double hscale = format.getImageableWidth() / printer.getDimension().getWidth();

        if (userScale > 0) {
            format.setScale(userScale);
            printer.setStormPageFormat(format);
            if (printer.getPageCount() == 1) return;
        }


        double calcScale = hscale < vscale ? hscale : vscale;
        calcScale = calcScale < scale ? calcScale : scale;
        // Example: imageable width 500 over slide width 1000 gives hscale 0.5; with vscale 1.0 and
        // no user scale, calcScale is 0.5, so scale becomes 1.0. If calcScale is at least 1.0,
        // scale keeps its upper bound, userScale or 2.0.
        scale = calcScale < 1.0 ? 1.0 : scale;

        format.setScale(scale);
        printer.setStormPageFormat(format);


        if (printer.getPageCount() > 1) {

            // binary search for the largest scale that still fits on one page
            double ulimit = scale, llimit = calcScale;


            // Each pass halves the range between calcScale and the starting scale and stops once
            // it is within 0.001; a range of 1.5, from 0.5 to 2.0, takes 11 passes, each
            // recomputing the page count.
            while (ulimit - llimit > 0.001) {

                scale = (ulimit + llimit) / 2;
                format.setScale(scale);
                printer.setStormPageFormat(format);

                if (printer.getPageCount() > 1) {

                    // restrict the upper range
                    ulimit = scale;

                } else {

                    // restrict the lower range
                    llimit = scale;
                }

            }
        }

        // This is read again after the scale has been applied, so the overflow check uses the
        // printer's dimension under the current format.
        hscale = format.getImageableWidth() / printer.getDimension().getWidth();

        if (hscale < 1.0) {
            // adjust the scaling for pages that overflow horizontally
            scale = hscale * scale;
        }

        // Truncates toward zero to three decimals; for example, 0.73459 becomes 734 and then
        // 0.734.
        scale = (int) (scale * 1000);

        scale = scale / 1000;

        format.setScale(scale);
        printer.setStormPageFormat(format);
    }

    /**
     * Only viewports and docProps are passed on; the header and footer providers, page-number
     * handler and base URL are ignored.
     */
    public void export(Viewport[] viewports, DocumentProperties docProps, HeaderFooterContentProvider headerContentProvider, HeaderFooterContentProvider footerContentProvider, PageNoCallbackHandler pageCbh, URL baseUrl) throws DocumentExportException {
        export(viewports, docProps);
    }

    public void export(Viewport[] viewports, DocumentProperties docProps, DocumentSectionProperties docSectionProps, HeaderFooterContentProvider headerContentProvider, HeaderFooterContentProvider footerContentProvider, PageNoCallbackHandler pageCbh, URL baseUrl, List sectionList) throws DocumentExportException {
        throw new UnsupportedOperationException();
    }

    /**
     * Owns the writer and the graphics for the whole run, and releases both in the finally block
     * whether the slides succeed or not.
     */
    public void export(Viewport[] viewports, DocumentProperties docProps) throws DocumentExportException {
        StormPageFormat stormPageFormat = docProps.getStormPageFormat();
        Graphics2D g = null;
        DocumentWriter writer = null;
        try {
            writer = docProps.getWriter();
            double scale = docProps.getScale();

            //Need to disable scaletofit so that the unscaled dimension can be used to determine the optimum scale
            //if scale is not specified.
            stormPageFormat.setScaleToFitEnabled(false);
            stormPageFormat.setTextWrapping(true);
            stormPageFormat.setHtmlSmartPaging(false);
            // One graphics context covers every slide; its width, height and margin come from the
            // format and layout before any per-slide scaling.
            g = writer.createGraphics((float) stormPageFormat.getPageWidth(), (float) stormPageFormat.getPageHeight(), docProps.getPageLayout().getMargin());
            for (int i = 0; i < viewports.length; i++) {
                //Slides handled by the not-supported pilot are skipped.
                Pilot pilot = viewports[i].getPilot();
                if (pilot instanceof ThePilot) {
                    continue;
                }
                StormPrinter stormPrinter = pilot.createPrinter();
                stormPrinter.setStormPageFormat(stormPageFormat);
                // The printer must already hold the format here, because setAppropriateScale sets
                // scales on it and reads page counts back.
                setAppropriateScale(stormPrinter, stormPageFormat, scale);
                try {
                    stormPrinter.print(g);

                } catch (Exception e) {
                    // Any print failure stops the loop and surfaces as PresentationException; the
                    // finally still saves writer state for the failed slide.
                    throw new PresentationExceptions.PresentationException(e);
                } finally {
                    //Save the writer state after each slide.
                    writer.saveState();
                }
            }
        } catch (DocumentException e) {
            // A DocumentException from setting up the writer or graphics is rewrapped as the
            // method's declared exception.
            throw new DocumentExportException(e);
        } finally {
            if (g != null) g.dispose();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioe) {
                    // A failure to close is reported as DocumentExportException, which takes the
                    // place of any exception already leaving the try block.
                    throw new DocumentExportException(ioe);
                }
            }
        }
    }

}
