/*
 * Converts a binary PowerPoint slide show, read with Apache POI's HSLF classes, into one
 * standalone HTML page per slide, and writes pictures and shape images into an images folder under
 * an output directory. processPPT opens the file, records the page size, picks a default output
 * directory if none was set, and passes each wanted slide to processPPTSlide. That method resets
 * the per-slide buffers, turns the background into a body CSS rule, then sends every shape through
 * processShape. The handlers append CSS rules to htmlstyle and absolutely positioned markup to
 * htmlbody, and buildHTMLString wraps both in the fixed page fragments. Counters, buffers,
 * bulletmap and the slide number live in fields shared by all these methods, so one instance
 * converts one slide at a time.
 */
package coldfusion.presentation;

import coldfusion.document.presentation.core.PresentationExceptions;
import coldfusion.vfs.VFSFileFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFAutoShape;
import org.apache.poi.hslf.usermodel.HSLFBackground;
import org.apache.poi.hslf.usermodel.HSLFFill;
import org.apache.poi.hslf.usermodel.HSLFFreeformShape;
import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFHyperlink;
import org.apache.poi.hslf.usermodel.HSLFLine;
import org.apache.poi.hslf.usermodel.HSLFPictureData;
import org.apache.poi.hslf.usermodel.HSLFPictureShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTableCell;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hslf.usermodel.HSLFTextRun;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.TextParagraph;

public class PowerPointProcessor{

    /**
     * buildHTMLString joins these fragments in a fixed order: header, top, style start, the
     * collected rules, style end (which closes head and opens body), the collected body, then
     * bottom.
     */
    private static final String htmlheader="<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n";
    private static final String htmltop="<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO8859-1\" />\n";
    private static final String htmlbottom="</body>\n</html>\n";
    private static final String htmlstylestart="<style type=\"text/css\">\n";
    private static final String htmlstyleend="</style>\n</head>\n<body>\n";
    /**
     * Collects CSS rules for the current slide, each one wrapped in an HTML comment inside the
     * style element.
     */
    private String htmlstyle="";
    /**
     * Collects the positioned div markup for the current slide, in the order the shapes are
     * processed.
     */
    private String htmlbody="";
    /**
     * Parent folder of the last input file, set by setPath and used to build the default output
     * directory.
     */
    private String basepath="";
    /**
     * Output root; stays null until setOutputDirectory or setDefaultDirectory runs, and every
     * picture or shape file goes under directory/images.
     */
    private String directory=null;
    boolean bulletclose=true;
    /**
     * Zero-based index of the slide being converted; it prefixes picture file names and is part of
     * shape image names.
     */
    private int slideno;
    /**
     * Per-slide counters, cleared by reset: picindex numbers pictures that lack a name, styleindex
     * numbers the .styleN classes so each run gets its own class, and the others number bullet
     * classes and shape images.
     */
    private int picindex=0;
    private int bulletstyleindex=0;
    private int shapeindex=0;
    private int styleindex=0;
    /**
     * Page size as reported by POI, exposed only through the getters.
     */
    private int height,width;
    /**
     * Maps an escaped line of text to the bullet prefix markup placed before it; cleared at the
     * start of each text shape and filled by processRichTextRuns.
     */
    private HashMap bulletmap=new HashMap();


    /**
     * Clears the per-slide output and counters but leaves bulletmap and slideno alone. Because
     * picindex restarts, unnamed picture names repeat across slides and stay distinct only through
     * the slide-number prefix.
     */
    private void reset(){
      htmlstyle="";
      htmlbody="";
      picindex=0;
      styleindex=0;
      bulletstyleindex=0;
      shapeindex=0;
    }

    /**
     * Makes only the last level, directory/images, so the given directory must already exist. Once
     * set, processPPT no longer picks a default directory.
     */
    public void setOutputDirectory(File directory){
        String dirname=directory.getAbsolutePath();
        new File(dirname+"/images").mkdir();
        this.directory=dirname;
    }


    /**
     * Writes the raw picture bytes to directory/images and returns the file name relative to that
     * folder, which callers put into url() or img src. Picture types outside the five listed get
     * no extension. Any failure becomes a PowerPointProcessorException, and the stream is closed
     * in finally.
     */
    private String processPictureData(HSLFPictureData pic,String name,int index){

        StringBuffer fname=new StringBuffer("");
        FileOutputStream out = null;
        try{
            PictureData.PictureType type=pic.getType();
            byte[] data=pic.getData();
            String ext="";
            switch(type){
                case JPEG:  ext=".jpg";break;
                case PNG:   ext = ".png";break;
                case WMF:   ext = ".wmf";break;
                case EMF:   ext = ".emf";break;
                case PICT:  ext = ".pict";break;
                default: break;
            }

            // Example: slide 2, name "logo", index 3, JPEG data gives "2logo_3.jpg".
            fname.append(getCurrentSlideNumber()).append(name).append("_").append(index).append(ext);
            out=new FileOutputStream(directory+"/images/"+fname);
            out.write(data);

        }
        catch(Exception e){
            throw new PresentationExceptions.PowerPointProcessorException(e.getMessage());
        }
        finally{
            try{
               if(out!=null)
               out.close();
              }  catch(Exception e){}
            }
          return fname.toString();

    }


    /**
     * Converts awt color to hexadecimal string
     *
     * @param color awt color
     * @return hexadecimal string i.e - #ff0000 for red color
     */
    protected String getHexString(Color color){
            // Each channel is zero-padded to two hex digits and alpha is dropped, so
            // Color(255,0,10) gives "#ff000a".
            String red=Integer.toHexString(color.getRed());
            String green=Integer.toHexString(color.getGreen());
            String blue=Integer.toHexString(color.getBlue());
            if(red.length()==1)red="0"+red;
            if(green.length()==1)green="0"+green;
            if(blue.length()==1)blue="0"+blue;
            return "#"+red+green+blue;
    }



    /**
     * Escapes text for the page's markup, in content and in quoted attributes alike.
     */
    private static String escapeHTML(String s){
        // Ampersands are replaced first, so the entities added after them are not escaped twice.
        // String.valueOf turns a null argument into the text "null".
        return String.valueOf(s).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
    }

    /**
     * Integer percent of a 16px base, truncated: 12 gives 75 and 10 gives 62.
     */
    protected int getFontPercent(int size){
            int ref=16;
            return(100*size/ref);
    }

    /**
     * Draws a line as an empty div whose top or left border is the line, placed at the anchor in
     * points. Any exception is swallowed, so a line that fails is simply left out of the page.
     */
    private void processLine(HSLFShape shape){
        FileOutputStream out = null;
        try{
            HSLFLine l=(HSLFLine)shape;
            Rectangle a=l.getAnchor().getBounds();
            // Each side is at least the line width, so a flat anchor still has size. Example:
            // anchor 200x0 with width 2 gives w=200, h=2, and since w>h it uses border-top: 2.0px.
            double w=Math.max(a.getWidth(),l.getLineWidth());
            double h=Math.max(a.getHeight(),l.getLineWidth());
            int x=a.x;
            int y=a.y;
            BufferedImage img = new BufferedImage((int)Math.round(w), (int)Math.round(h),    BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = img.createGraphics();

            // The fill colour wins over the line colour. If both are null, getHexString throws
            // NullPointerException, the catch below swallows it, and the line is omitted.
            Color fillcolor=l.getFillColor();

            String linecolorInHex="#000000";
            if(fillcolor!=null){
                linecolorInHex=getHexString(fillcolor);

            } else {
                Color linecolor=l.getLineColor();
                linecolorInHex=getHexString(linecolor);
            }
            double linew=l.getLineWidth();
            l.getLineDash();
            String pos="border-top";
            // check orientation of line - vertical or horizontal

            if(w>h) {
                pos="border-top:";
            } else {
                pos="border-left:";
            }
            // Position and size are written in pt, but the border width is written in px.
            StringBuffer divstart=new StringBuffer("<div style='position:absolute;top:").append(y).append("pt;left:").append(x).append("pt;").append("width:")
                    .append(w).append("pt;height:").append(h).append("pt;").append(pos).append(linew).append("px solid ").append(linecolorInHex).append("'>");
            String divend="</div>";
            htmlbody=htmlbody+divstart+divend;


        }
        catch(Exception e){
        }
            finally{
            try{
               if(out!=null)
               out.close();
              }  catch(Exception e){}
            }

    }


    /**
     * Turns one text run into HTML and registers CSS classes for it: an optional alignment class,
     * then a font class. It also records bullet prefixes in bulletmap. Newlines are kept in the
     * returned text; processTextRun later turns them into breaks and inserts the bullets.
     */
    private String processRichTextRuns(HSLFTextRun rt){
        PaintStyle.SolidPaint fontcolor=rt.getFontColor();
        String fontname=rt.getFontFamily();
        int fontsize=rt.getFontSize().intValue();
        int indentlevel=rt.getTextParagraph().getIndentLevel();
        boolean bold=rt.isBold();
        boolean italic=rt.isItalic();
        boolean shadow=rt.isShadowed();
        boolean strikethrough=rt.isStrikethrough();
        boolean underlined=rt.isUnderlined();
        HSLFTextShape ts=rt.getTextParagraph().getParentShape();
        String text=HSLFTextParagraph.toExternalString(rt.getRawText(),ts.getRunType());
        // textsave keeps an unwrapped copy of the escaped lines, which serve as search keys while
        // text is rewritten in place.
        String textsave=text;
        TextParagraph.TextAlign alignment=rt.getTextParagraph().getTextAlign();
        String alignmentstring="";
        if(alignment!=null){

                switch(alignment){
                    case LEFT:alignmentstring="left";break;
                    case CENTER:alignmentstring="center";break;
                    case RIGHT:alignmentstring="right";break;
                    default:alignmentstring="";
               }
        }

        String divstart="";
        String divend="";
        boolean adddiv=false;
        // Only centre and right alignment get a wrapping div. That class takes one styleindex and
        // the font class the next, so a centred run uses, for example, style4 for the div and
        // style5 for its span.
        if(!alignmentstring.equalsIgnoreCase("") && !alignmentstring.equalsIgnoreCase("left")){
            adddiv=true;
            styleindex++;
            String divstyle="\n<!-- .style"+styleindex+" {\ntext-align:"+alignmentstring+";\n}\n";
            htmlstyle=htmlstyle+divstyle;
            divstart="<div class='style"+styleindex+"'>";
            divend="</div>";

        }

        String fontcolorInHex=getHexString(fontcolor.getSolidColor().getColor());
        styleindex++;
        // Font size goes out in px from the run's point size, and text-indent in pt equals the raw
        // indent level, so level 2 gives 2pt.
        String temphtml="<!--"+"\n.style"+styleindex+" {"+"\n\tfont-family: \""+fontname+"\";"+"\n\tfont-size: "+fontsize+"px;"+"\n\tcolor: "+fontcolorInHex+";\n\t"+
        "text-align: "+alignmentstring+";"+"\n\ttext-indent: "+indentlevel+"pt;\n";

        // Tab-containing runs get pre-wrap so the tab characters survive in layout.
        if(text.contains("\t")){
            temphtml=temphtml+"\twhite-space: pre;\n\twhite-space: pre-wrap;\n\twidth: 2em;\n";
        }
            temphtml=temphtml+"} \n-->\n";
            htmlstyle=htmlstyle+temphtml;


        String stylename="style"+styleindex;
        String bf="";
        // A whitespace-only run is returned unchanged, without a span or class usage.
        if(!text.trim().equalsIgnoreCase("")){
          // Spaces become &nbsp; so runs of spaces are kept. This is done before the angle-bracket
          // replacements, which do not touch the entity.
          text=text.replaceAll(" ", "&nbsp;");
          text=text.replaceAll("<", "&lt;");
          text=text.replaceAll(">", "&gt;");
          text=text.replaceAll("\t", "&#09;");

          textsave=textsave.replaceAll(" ", "&nbsp;");
          textsave=textsave.replaceAll("<", "&lt;");
          textsave=textsave.replaceAll(">", "&gt;");
          textsave=textsave.replaceAll("\t", "&#09;");

          // Each line of a bulleted run maps to the same prefix, and a single-line run is keyed
          // trimmed. Keys are in the escaped form, so they match the text that processTextRun
          // later finds inside the spans.
          if(rt.getTextParagraph().isBullet()){
            bf=getBulletFormat(rt);
            if(textsave.contains("\n")){
                String[] s=textsave.split("\n");
                for(int i=0;i<s.length;i++){
                    bulletmap.put(s[i],bf);
                }
            }else{
            bulletmap.put(textsave.trim(),bf);
            }
          }

            // Each non-empty line is wrapped in its own span. The (?m)^...$ pattern with \Q..\E
            // replaces only whole lines with that literal text, and quoteReplacement keeps any $
            // or \ in the line from acting as a group reference. Example: "A\nB" with style5
            // becomes "<span class='style5'>A</span>\n<span class='style5'>B</span>".
            if(textsave.contains("\n")){
               String[] temp=textsave.split("\n");
               for(int i=0;i<temp.length;i++){
                String tempsave=temp[i];
                if(!tempsave.equalsIgnoreCase("")){
                  temp[i]=Matcher.quoteReplacement(temp[i]);
                   if(adddiv){
                     temp[i]=divstart+"<span class='"+stylename+"'>"+temp[i]+"</span>"+divend;
                     }else
                     temp[i]="<span class='"+stylename+"'>"+temp[i]+"</span>";
                    text=text.replaceAll("(?m)^\\Q"+tempsave+"\\E$",temp[i]);
                   }
               }


               // This second pass runs only when there is formatting or indentation. The
               // lookbehind for "'>" and the lookahead for "</span>" put the tags just inside the
               // spans built above, with s innermost, then strong, u, and em outermost.
               if(strikethrough ||underlined ||bold ||italic ||indentlevel>0){
                 temp=textsave.split("\n");
               for(int i=0;i<temp.length;i++){
                String tempsave=temp[i];
                if(!tempsave.equalsIgnoreCase("")){
                  temp[i]=Matcher.quoteReplacement(temp[i]);
                  if(strikethrough)
                      temp[i]="<s>"+temp[i]+"</s>";
                  if(bold)
                      temp[i]="<strong>"+temp[i]+"</strong>";
                  if(underlined)
                      temp[i]="<u>"+temp[i]+"</u>";
                  if(italic)
                      temp[i]="<em>"+temp[i]+"</em>";

                  // Non-bullet lines get one &nbsp; per indent level, inside the span. Bulleted
                  // lines skip this because the bullet prefix carries its own offset.
                  if(!rt.getTextParagraph().isBullet()){
                     String s="";
                     for(int j=0;j<indentlevel;j++){
                         s=s+"&nbsp;";
                     }
                      temp[i]=s+temp[i];
                  }

                  text=text.replaceAll("(?<='>)\\Q"+tempsave+"\\E(?=</span>)",temp[i]);
                }
               }
               } //end of if
            } else {

                // A single-line run gets the same tag nesting. Here the indentation &nbsp; go
                // before the span, or before the alignment div, rather than inside it.
                if(strikethrough)
                      text="<s>"+text+"</s>";
                  if(bold)
                      text="<strong>"+text+"</strong>";
                  if(underlined)
                      text="<u>"+text+"</u>";
                  if(italic)
                      text="<em>"+text+"</em>";
                  if(adddiv){
                      text=divstart+"<span class='"+stylename+"'>"+text+"</span>"+divend;
                     }else
                  text="<span class='"+stylename+"'>"+text+"</span>";
                 if(!rt.getTextParagraph().isBullet()){
                  String s="";
                  for(int j=0;j<indentlevel;j++)
                         s=s+"&nbsp;";
                       text=s+text;
                 }

            }

    }
        return text;
  }



    /**
     * Registers a bulletstyleN class with the run's size and colour and returns the prefix: one
     * &nbsp; per four indent units, then the bullet character as a hex reference, then a space.
     * Example: bullet U+2022 with indent 18 gives four &nbsp; (18/4=4) followed by
     * "&#x2022;&nbsp;".
     */
    private String getBulletFormat(HSLFTextRun rt){
        String bulletstylehtml="";
        String bulletcode="";
        int bulletoffset=0;
        int fontsize=rt.getFontSize().intValue();
        char bulletchar=rt.getTextParagraph().getBulletChar();
        bulletcode=Integer.toHexString(bulletchar);
        Color bulletcolor=rt.getFontColor().getSolidColor().getColor();
        bulletoffset=rt.getTextParagraph().getIndent().intValue();
        String c1=getHexString(bulletcolor);
        bulletstyleindex++;
         bulletstylehtml="<!-- .bulletstyle"+bulletstyleindex+"{\n"+"font-size: "+fontsize+"px;"+"color: "+c1+";} -->\n";
         htmlstyle=htmlstyle+bulletstylehtml;
         String s="";
         for(int i=0;i<(bulletoffset/4);i++){
             s=s+"&nbsp;";
         }

         String bulletformat =s+"<span class='bulletstyle"+bulletstyleindex+"'>"+"&#x"+bulletcode+";"+"&nbsp;"+"</span>";
         return bulletformat;

    }



    /**
     * r only serves to reach its parent shape: the runs of every paragraph in that shape are
     * rendered together into one div at x, y. The argument order is height before width, and all
     * callers pass it that way.
     */
    private void processTextRun(HSLFTextRun r,double x,double y,int h,int w){

        List<HSLFTextRun> runs=new ArrayList<HSLFTextRun>();
        for(HSLFTextParagraph p:r.getTextParagraph().getParentShape().getTextParagraphs()){
            runs.addAll(p.getTextRuns());
        }

        StringBuffer divstart=new StringBuffer("<div style='position:absolute;top:").append(y).append("pt;left:").append(x).append("pt;")
                        .append("width:").append(w).append("pt;height:").append(h).append("pt'>");

        String divend="</div>"+"\n";
        String temphtml="";
        String fulltext="";
        // Clearing here stops bullet keys from an earlier shape matching lines in this one.
        bulletmap.clear();

        for(int i=0;i<runs.size();i++){
          HSLFTextRun run=runs.get(i);
          // A run is skipped only when the whole shape text is a single space and the run is at
          // most one character long, so placeholder shapes produce no text.
          if(!run.getTextParagraph().getParentShape().getText().equalsIgnoreCase(" ") || run.getLength()>1){
              fulltext=fulltext+processRichTextRuns(run);
          }
        }

        // Adds bullets line by line. The part of each line before its first "</" is matched, with
        // group 0 covering the opening span and any opening tags and group 2 the visible text. A
        // hit in bulletmap puts the prefix before the span. Example: "<span
        // class='style3'><strong>Item" yields "Item", and the bullet goes in front of "<span".
        // Every identical line in fulltext is rewritten at once.
        if(bulletmap.size()>0){
                String[] temp=fulltext.split("\n");
                for(int i=0;i<temp.length;i++){
                    String orig=temp[i];
                    String[] s=temp[i].split("</");
                    String pattern="<span class='style[0-9]*'>[\\s]*(<[a-z,A-Z]*>[\\s]*)*(.*)[<.*>]*";
                    Pattern p=Pattern.compile(pattern);
                    Matcher m=p.matcher(s[0]);
                    String strippedtext="";
                    String replacetext="";
                    if(m.find()){
                    strippedtext=m.group(2);
                    replacetext=m.group(0);
                    }
                    if(!strippedtext.equalsIgnoreCase("")){
                    String bulletstyle=(String)bulletmap.get(strippedtext);
                    if(bulletstyle!=null){
                    temp[i]=temp[i].replaceAll("\\Q"+replacetext+"\\E",Matcher.quoteReplacement(bulletstyle+replacetext));
                    fulltext=fulltext.replaceAll("\\Q"+orig+"\\E",Matcher.quoteReplacement(temp[i]));
                    }
              }
                }

        }
        // Newlines become breaks only after the bullet pass, because that pass splits on newlines.
        fulltext=fulltext.replaceAll("\n","<br/>");
        temphtml=divstart+fulltext+divend;
         // Each hyperlink's slice of the shape's plain text, found by its start and end offsets,
         // is escaped the same way as run text. Every literal occurrence in this shape's markup is
         // then replaced by an anchor showing the link label.
         String text=r.getTextParagraph().getParentShape().getText();
         List<HSLFHyperlink> links=r.getTextParagraph().getParentShape().getHyperlinks();

         if(links!=null){
         for(int i=0;i<links.size();i++){
             HSLFHyperlink link=links.get(i);
             String title=link.getLabel();
             String address=link.getAddress();
             String substring=text.substring(link.getStartIndex(),link.getEndIndex());
             substring=substring.replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\t", "&#09;");

             String htmlhref="<a href=\""+escapeHTML(address)+"\">"+escapeHTML(title)+"</a>";
             temphtml=temphtml.replaceAll("\\Q"+substring+"\\E", Matcher.quoteReplacement(htmlhref));

         }
         }
        // Every text shape is preceded by a line break and appended in processing order.
        htmlbody=htmlbody+"\n<br/>\n"+temphtml+"\n";

     }

    /**
     * Builds a body rule from the slide background: the foreground colour becomes
     * background-color, and a picture is written to images and used as a non-repeating background
     * centred at the top. If there is neither, nothing is added.
     */
    private void processBGFill(HSLFFill fill){
        String color="";
        HSLFPictureData pic=fill.getPictureData();
        int filltype=fill.getFillType();
        Color fgcolor=fill.getForegroundColor();
        String bgstyle="";
        String bgstylestart="\nbody{ ";
        String bgstyleend="\n}\n";
        if(fgcolor!=null){
          color=getHexString(fgcolor);
          bgstyle="background-color: "+color+" ;\n";

        }
        if(pic!=null){
          // The background picture takes the next picindex, so on a fresh slide it takes index 0
          // and the first unnamed picture afterwards gets 1.
          String filename=processPictureData(pic,"name",picindex++);
          bgstyle=bgstyle+"background-image: url(images/"+filename+");\n";
          bgstyle=bgstyle+"background-repeat: no-repeat;\n";
          bgstyle=bgstyle+"background-position-x: center;\n";
          bgstyle=bgstyle+"background-position-y: top;\n";
        }
          if(!bgstyle.equalsIgnoreCase("")){
            bgstyle=bgstylestart+bgstyle+bgstyleend;
          }

      htmlstyle=htmlstyle+bgstyle;
  }



    /**
     * Writes the fill's picture, if there is one, into the images folder and advances picindex, so
     * later unnamed pictures on the slide get higher numbers.
     */
    private void processFill(HSLFFill fill){
        String bgstyle="";
        HSLFPictureData pic=fill.getPictureData();
        if(pic!=null){
          processPictureData(pic,"name",picindex++);
          }
        Color fgfillcolor=fill.getForegroundColor();
        Color bgfillcolor=fill.getBackgroundColor();
        if(fgfillcolor!=null || bgfillcolor!=null){
            bgstyle="\nbody { background: ";
        }

        if(fgfillcolor!=null){
               String fgcolor=getHexString(fgfillcolor);
               bgstyle=bgstyle+"foreground-color:"+fgcolor+";";
        }

        if(bgfillcolor!=null){
            String bgcolor=getHexString(bgfillcolor);
            bgstyle=bgstyle+"background-color:"+bgcolor+";";
        }
            bgstyle=bgstyle+"}\n";
          int filltype=fill.getFillType();
          switch(filltype){
              case 1:
                   break;
              case 2:
                   break;
              default:


        }
    }



    /**
     * The first run of the first paragraph is only a handle; processTextRun expands it to all the
     * text in the box, placed at the box's anchor.
     */
    private void processTextBox(HSLFTextBox textbox){
        HSLFFill f=textbox.getFill();
        Rectangle rect=textbox.getAnchor().getBounds();
        double x=rect.getX();
        double y=rect.getY();
        int w=rect.width;
        int h=rect.height;
        if(f!=null){
            processFill(f);
        }
        HSLFTextRun textrun=textbox.getTextParagraphs().get(0).getTextRuns().get(0);
        if(textrun!=null){
            processTextRun(textrun,x,y,rect.height,rect.width);
        }
    }

    private String getLineStyle(int style){
        String linestyle="";

        return linestyle;
    }

    /**
     * Like a text box, a table cell writes any fill picture and then renders all of its text at
     * its own anchor.
     */
    private void processTableCell(HSLFTableCell tableCell){
       HSLFFill fill=tableCell.getFill();

       if(fill!=null){
           processFill(fill);
       }
       Rectangle r=tableCell.getAnchor().getBounds();

       double x=r.getX();
       double y=r.getY();
       tableCell.getStrokeStyle();
       HSLFTextRun text=tableCell.getTextParagraphs().get(0).getTextRuns().get(0);
       if(text!=null){
           processTextRun(text,x,y,r.height,r.width);
       }

    }

    /**
     * Overload chosen by processShape for rectangles typed as HSLFAutoShape. Unlike the HSLFShape
     * overload, it lets exceptions propagate to the caller.
     */
    private void processRectangle(HSLFAutoShape rect){
        HSLFFill fill=rect.getFill();

       if(fill!=null){
           processFill(fill);
       }
       Rectangle r=rect.getAnchor().getBounds();

       double x=r.getX();
       double y=r.getY();
       rect.getStrokeStyle();
       HSLFTextRun text=rect.getTextParagraphs().get(0).getTextRuns().get(0);
       if(text!=null){
           processTextRun(text,x,y,r.height,r.width);
       }

    }


    private void processBackground(HSLFBackground bg){
        HSLFFill bgfill=bg.getFill();
        processBGFill(bgfill);
    }



    /**
     * Builds a div at the shape's anchor holding an img of the same size. The file name is escaped
     * because it can come from the picture name stored in the presentation. Example:
     * "0image_1.png" at 10,20 with size 100x50 gives src 'images/0image_1.png', width=100,
     * height=50.
     */
    private String getImageHTML(String name,double x,double y,int w,int h){
        StringBuffer divstart=new StringBuffer("<div style='position:absolute;top:").append(y).append("pt;left:").append(x).append("pt;")
                .append("width:").append(w).append("pt;height:").append(h).append("pt'>");
        String divend="</div>";
        StringBuffer  imgtag=new StringBuffer("<img src='images/").append(escapeHTML(name)).append("' width=").append(w).append(" height=").append(h).append("/>");
        divstart.append(imgtag).append(divend);
        return divstart.toString();
    }




    /**
     * Renders only the rectangle's text at its anchor and swallows any exception, so a failing
     * shape is left out.
     */
    private void processRectangle(HSLFShape shape){
      try{
          HSLFAutoShape autos=(HSLFAutoShape)shape;
          Rectangle a=autos.getAnchor().getBounds();
          int w=a.width;
          int h=a.height;
          double x=a.getX();
          double y=a.getY();
           HSLFTextRun r=autos.getTextParagraphs().get(0).getTextRuns().get(0);
           if(r!=null){
               processTextRun(r,x,y,h,w);
           }
       }
      catch(Exception e){}
    }


   //For drawing free form shapes

    void markPoint(Path2D path, float x, float y) {
        // Appends a closed subpath of zero length located at (x, y) to the given path.
        path.moveTo(x  , y);
        path.lineTo(x  , y);
        path.lineTo(x  , y);
        path.lineTo(x  , y);
        path.closePath();
     }

    /**
     * Walks the freeform's path and adds a marker subpath for each point of each segment. A cubic
     * segment marks its two control points and its end point through fall-through, a quad marks
     * two, a move or line marks one, and a close marks none.
     */
    public Shape createStrokedShape(HSLFFreeformShape shape,float strokewidth,AffineTransform tx) {
        Path2D strokedShape = shape.getPath();

        float[] coords = new float[6];
        for (PathIterator i = shape.getPath().getPathIterator(null); ! i.isDone(); i.next()) {
            int type = i.currentSegment(coords);
            // each segment type falls through to mark all of its points
            switch (type) {
                case PathIterator.SEG_CUBICTO:
                    markPoint(strokedShape, coords[4]  , coords[5]);
                case PathIterator.SEG_QUADTO:
                    markPoint(strokedShape, coords[2]  , coords[3]);
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    markPoint(strokedShape, coords[0]  , coords[1]);
                    break;
                default:
                    break;
            }
        }
        return strokedShape;
    }


    /**
     * Writes a transparent ARGB image the size of the anchor as a PNG, shows it in a div at the
     * anchor, and renders the shape's text over it at the same position. A zero width or height
     * makes the BufferedImage constructor throw IllegalArgumentException, which is swallowed, so
     * such shapes produce nothing.
     */
    private void processAutoShape(HSLFShape shape){
      FileOutputStream out = null;
      try{
          HSLFAutoShape autoshape=(HSLFAutoShape)shape;
          Rectangle a=autoshape.getAnchor().getBounds();
          int w=a.width;
          int h=a.height;
          double x=a.getX();
          double y=a.getY();
          //Create a transparent image for shape
          BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
          Graphics2D graphics = img.createGraphics();
            double linew=autoshape.getLineWidth();
            Stroke stroke=new BasicStroke((float)linew);
              graphics.setStroke(stroke);
              Color c=autoshape.getFillColor();
              Color linecolor=autoshape.getLineColor();
              if(c!=null){
                  graphics.setColor(c);
              } else {
                  graphics.setColor(linecolor);
              }
              // shapeindex restarts each slide, so the slide number in the name keeps files apart:
              // the third shape on slide 1 is Slide_1_shape_3.png.
              shapeindex++;
              String name="Slide_"+slideno+"_shape_"+shapeindex+".png";
              String fname=directory+"/images/"+name;
              out=new FileOutputStream(fname);
              ImageIO.write(img, "png", out);
              graphics.dispose();

              StringBuffer divstart=new StringBuffer("<div style='position:absolute;top:").append(y).append("pt;left:").append(x).append("pt;")
                            .append("width:").append(w).append("pt;height:").append(h).append("pt'>");
              String divend="</div>";
              String temphtml="<img src='images/"+name+"' width="+w+" height="+h+"/>";
              temphtml=divstart+temphtml+divend;
               htmlbody=htmlbody+temphtml;
               HSLFTextRun r=autoshape.getTextParagraphs().get(0).getTextRuns().get(0);
               if(r!=null){
                    processTextRun(r,x,y,h,w);
               }

        }
     catch(Exception e){
     }
        finally{
            try{
                if(out!=null)
                out.close();
              }  catch(Exception e){}
            }

    }


    /**
     * Sends each shape to a handler by its type. Pictures are checked first, then text boxes,
     * rectangles, lines and groups (recursively), with any other autoshape rendered as an image.
     * Anything left over is reported on standard output and skipped.
     */
    private void processShape(HSLFShape shape){
        String name="";
        ShapeType type=shape.getShapeType();
        Rectangle anchor=shape.getAnchor().getBounds();
        double x=anchor.getX();
        double y=anchor.getY();
        int w=anchor.width;
        int h=anchor.height;

        if(type==ShapeType.FRAME||shape instanceof HSLFPictureShape){
              HSLFPictureShape pict=(HSLFPictureShape)shape;
              HSLFPictureData pic=pict.getPictureData();
              if(pic!=null){
                  String temppicname;
                  if((temppicname=pict.getPictureName())!=null) {
                      // Keeps only the last path segment under either separator style:
                      // "C:\pics\logo.png" becomes "logo.png".
                      int index=Math.max(temppicname.lastIndexOf('\\'),temppicname.lastIndexOf('/'));
                      if(index!=-1){
                          temppicname=temppicname.substring(index+1,temppicname.length());
                      }
                      // A named picture uses its own picture index and does not advance picindex.
                      name=processPictureData(pic,temppicname,pict.getPictureIndex());
                  } else {
                      name=processPictureData(pic,"image",picindex++);
                  }
                String temphtml=getImageHTML(name,x,y,w,h);

                htmlbody=htmlbody+"<BR/>"+"\n"+temphtml+"\n";

              }
        } //end of Picture Shape if
        else if(type==ShapeType.TEXT_BOX){
            HSLFTextBox textbox=(HSLFTextBox)shape;
            processTextBox(textbox);
        } else if(type==ShapeType.RECT){
              if(shape instanceof HSLFAutoShape){
                  HSLFAutoShape rect=(HSLFAutoShape)shape;
                  processRectangle(rect);
              } else if(shape instanceof HSLFTableCell){
                  HSLFTableCell tableCell=(HSLFTableCell)shape;
                  processTableCell(tableCell);
              }
        } else if(type==ShapeType.LINE){
            processLine(shape);
        } else if(type==ShapeType.NOT_PRIMITIVE) {
                  // A group adds nothing of its own; each child goes through the same dispatch.
                  if(shape instanceof HSLFGroupShape){
                      HSLFGroupShape shapegroup=(HSLFGroupShape)shape;
                      List<HSLFShape> shapes=shapegroup.getShapes();
                      for(int i=0;i<shapes.size();i++){
                          HSLFShape temp_shape=shapes.get(i);
                          processShape(temp_shape);
                      }
                  }
        } else if(shape instanceof HSLFAutoShape){
           processAutoShape(shape);
        }
        else {
            System.out.println(" shape name not processed "+shape.getShapeName()+" of class "+shape.toString()+" in slide "+slideno);
           }
    }//end of processShape

    private void setCurrentSlideNumber(int slideno){
            this.slideno=slideno;
    }

    private int getCurrentSlideNumber(){
            return this.slideno;
    }

    private void setPageWidth(int width){
        this.width=width;
    }

    private void setPageHeight(int height){
        this.height=height;
    }

    public int getPageHeight() {
          return height;
      }

      public int getPageWidth() {
         return width;
      }

      /**
       * Cuts at the first dot, so "deck.v2.ppt" gives "deck", and a name with no dot is returned
       * whole.
       */
      public static String getBaseName(File fname) {
        String name = fname.getName();
        int dot = name.indexOf(".");
        if (dot < 0) {
            return name;
        }
        return name.substring(0, dot);
     }


    /**
     * Converts one slide given its zero-based index. The output directory must already be set, by
     * setOutputDirectory or by processPPT, because picture and shape files are written under it.
     * The background is handled before the shapes, so its body rule comes first in the style
     * sheet.
     */
    public String processPPTSlide(HSLFSlide s,int slidenumber){
            // reset the values of stylesheet string and body
            reset();
            setCurrentSlideNumber(slidenumber);
            HSLFBackground bg=s.getBackground();
            processBackground(bg);
            List<HSLFShape> shapes=s.getShapes();
            for(int j=0;j<shapes.size();j++){
                        HSLFShape slideshape=shapes.get(j);
                        processShape(slideshape);
            }
            return buildHTMLString();
    }



    /**
     * slidenumber is one-based and becomes a zero-based index for both the slide list and the file
     * names. An out-of-range number raises InvalidSlideNumberException, and any other failure is
     * wrapped as PowerPointProcessorException. If no directory is set, output goes to
     * <parent>/htmlfiles/<base name>.
     */
    public String processPPT(File pptfile,int slidenumber){
       String htmlstring="";
       FileInputStream is=null;
       HSLFSlideShow ppt = null;
    try{
        setPath(pptfile);
        if(directory==null)
            setDefaultDirectory(pptfile,getBaseName(pptfile));
        is=new FileInputStream(pptfile);
        ppt=new HSLFSlideShow(is);
        Dimension d=ppt.getPageSize();
        setPageWidth((int)d.getWidth());
        setPageHeight((int)d.getHeight());
        List<HSLFSlide> slides=ppt.getSlides();
        HSLFSlide s=slides.get(slidenumber-1);
        htmlstring=processPPTSlide(s,slidenumber-1);
      }
     catch(ArrayIndexOutOfBoundsException ex){
	    throw new PresentationExceptions.InvalidSlideNumberException(slidenumber);
     }
     catch(IndexOutOfBoundsException ex)
	{
	 throw new PresentationExceptions.InvalidSlideNumberException(slidenumber);
	}
     catch(Exception e){
	 throw new PresentationExceptions.PowerPointProcessorException(e.getMessage());
     }
     finally{
       try{
        if(is!=null)
        is.close();
        }catch(Exception e){}
      }
      return htmlstring;
    }

    /**
     * Converts every slide; element i holds the page for zero-based slide i, and an empty show
     * gives an empty array. The file is opened through VFSFileFactory and the slide show is built
     * before the stream is closed. Only loading errors are wrapped, so failures during conversion
     * propagate unchanged.
     */
    public String[] processPPT(File pptfile){
        String[] html_slides=new String[0];
        FileInputStream is=null;
        HSLFSlideShow ppt;

        try{
            is=(FileInputStream)VFSFileFactory.getInputStream(pptfile);
            ppt=new HSLFSlideShow(is);
        }
        catch(Exception e){
            throw new PresentationExceptions.PowerPointProcessorException(e.getMessage());
        }

        finally{
            try{
                if(is!=null)
                is.close();
            }catch(Exception e){}
        }

        List<HSLFSlide> slides=ppt.getSlides();
        String basename=getBaseName(pptfile);
         Dimension d=ppt.getPageSize();
         setPageWidth((int)d.getWidth());
         setPageHeight((int)d.getHeight());
        if(directory==null)
            setDefaultDirectory(pptfile,basename);
        html_slides=new String[slides.size()];
        for(int i=0;i<slides.size();i++){
            html_slides[i]=processPPTSlide(slides.get(i),i);

        }
        return html_slides;
    }

    /**
     * mkdirs creates the whole chain, so /data/deck.ppt with base name "deck" gets
     * /data/htmlfiles/deck/images.
     */
    private void setDefaultDirectory(File file,String basename){

        setPath(file);
        directory=basepath+"/htmlfiles/"+basename;
        new File(directory+"/images").mkdirs();

    }

    private String buildHTMLString(){
        StringBuffer htmlbuffer=new StringBuffer(htmlheader).append(htmltop).append(htmlstylestart).append(htmlstyle).append(htmlstyleend).append(htmlbody).append(htmlbottom);
        return htmlbuffer.toString();

    }



    /**
     * Needs a file that has a parent. File.getParentFile returns null for a bare name, and the
     * call then throws NullPointerException.
     */
    protected void setPath(File file){
        this.basepath=file.getParentFile().getAbsolutePath();
    }

}
