/*
 * Static iText helpers that write, alter and split PDF documents. Charts and Swing components are
 * drawn through PdfGraphics2D into a template, which is wrapped as an image and added to a page.
 * The place methods use PdfStamper to put either a raster image or the first page of a second PDF
 * over or under pages of an existing PDF. Chart placement first renders the chart to an in-memory
 * PDF and then places that PDF. Page helpers copy, split, merge, concatenate (keeping bookmarks),
 * rotate, encrypt and pull images out. Many methods close the streams they are given, so callers
 * must not reuse them afterwards.
 */
package com.lanrerel.util;

import com.lanrerel.Settings;
import com.lanrerel.ThirdParty;
import com.lanrerel.image.ImageUtils;
import com.lanrerel.io.MyFile;
import com.itextpdf.awt.DefaultFontMapper;
import com.itextpdf.awt.FontMapper;
import com.itextpdf.awt.PdfGraphics2D;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfEncryptor;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.SimpleBookmark;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.PrintException;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Utility methods for working with PDF files.
 */
@ThirdParty(value = {"uses itext - see itextpdf.com","JFreeChart - see jfree.org"})
public class PDFUtils {
    private PDFUtils() {
    }

    // These mirror iText's permission bit flags; combine them with | and pass the result as the
    // permissions argument of encryptPDF.
    public static final int ALLOW_PRINTING = PdfWriter.ALLOW_PRINTING;
    public static final int ALLOW_DEGRADED_PRINTING = PdfWriter.ALLOW_DEGRADED_PRINTING;
    public static final int ALLOW_MODIFY_CONTENTS = PdfWriter.ALLOW_MODIFY_CONTENTS;
    public static final int ALLOW_MODIFY_ANNOTATIONS = PdfWriter.ALLOW_MODIFY_ANNOTATIONS;
    public static final int ALLOW_COPY = PdfWriter.ALLOW_COPY;
    public static final int ALLOW_SCREENREADERS = PdfWriter.ALLOW_SCREENREADERS;
    public static final int ALLOW_FILL_IN = PdfWriter.ALLOW_FILL_IN;
    public static final int ALLOW_ASSEMBLY = PdfWriter.ALLOW_ASSEMBLY;

    // The ChartPanel is created only to read the chart's default preferred size, which then
    // becomes the page size in points.
    public static void exportChartAsPDF(OutputStream out,JFreeChart chart) throws IOException {
        ChartPanel panel=new ChartPanel(chart);
        Dimension d=panel.getPreferredSize();
        exportChartAsPDF(out,chart,d.width,d.height);
    }
    
    public static void exportChartAsPDF(OutputStream out,JFreeChart chart,int width,int height) throws IOException {
        exportChartAsPDF(out,chart,width,height,new DefaultFontMapper(),1.0f);
    }

    // The page is width×height points with no margins. The chart is drawn into a template of
    // width/scale × height/scale, and the image is then scaled by 100*scale percent, so the page
    // is filled again. For example, width 600 and scale 2 draw the chart in a 300-unit space and
    // enlarge it 200%, which makes text and lines look twice as big.
    @ThirdParty("jfreechart")
    public static void exportChartAsPDF(OutputStream out,JFreeChart chart,int width,int height,FontMapper fontMapper,float scale) throws IOException {
        float w=width/scale;
        float h=height/scale;
        Rectangle pagesize=new Rectangle(width,height);
        Document document=new Document(pagesize,0,0,0,0);
        PdfWriter writer;
        try {
            // The writer must be attached before document.open() so that it receives the
            // document's content.
            writer = PdfWriter.getInstance(document,out);
        } catch (DocumentException ex) {
            // DocumentException is rethrown unchecked so that the signature only declares
            // IOException.
            throw new RuntimeException(ex);
        }
        document.addAuthor("author.example");
        document.open();
        PdfContentByte cb = writer.getDirectContent();
        PdfTemplate template = cb.createTemplate(w, h);
        // PdfGraphics2D turns Java2D calls into PDF drawing operators inside the template, so the
        // chart stays vector graphics rather than pixels.
        Graphics2D g2 = new PdfGraphics2D(template, w, h, fontMapper);
        Rectangle2D r2D = new Rectangle2D.Double(0, 0, w, h);
        chart.draw(g2, r2D);
        // Disposing the graphics finishes writing into the template; it has to happen before the
        // template is wrapped as an image.
        g2.dispose();
        try {
            Image image=Image.getInstance(template);
            image.scalePercent(100*scale);
            document.add(image);
        } catch (BadElementException ex) {
            throw new RuntimeException(ex);
        } catch (DocumentException ex) {
            throw new RuntimeException(ex);
        }
        document.close();
        writer.close();
    }
    
    public static void placeChartOnPage(OutputStream out,InputStream pdfSource,JFreeChart chart,boolean ontop,int pageNumber,Point position) throws IOException, DocumentException {
        ChartPanel panel=new ChartPanel(chart);
        Dimension d=panel.getPreferredSize();
        placeChartOnPage(out,pdfSource,chart,d.width,d.height,ontop,pageNumber,position);
    }
    
    // The chart is exported to a byte buffer as a one-page PDF, and that page is placed like any
    // PDF overlay at scale 1.
    public static void placeChartOnPage(OutputStream out,InputStream pdfSource,JFreeChart chart,int width,int height,boolean ontop,int pageNumber,Point position) throws IOException, DocumentException {
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        exportChartAsPDF(bout,chart,width,height);
        place(out,pdfSource,new ByteArrayInputStream(bout.toByteArray()),ontop,pageNumber,position);
    }
    
    // The scale is applied only when the chart page is placed; the export itself always uses scale
    // 1.
    public static void placeChartOnPage(OutputStream out,InputStream pdfSource,JFreeChart chart,int width,int height,boolean ontop,int pageNumber,Point position,float scale) throws IOException, DocumentException {
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        exportChartAsPDF(bout,chart,width,height);
        place(out,pdfSource,new ByteArrayInputStream(bout.toByteArray()),ontop,pageNumber,position, scale);
    }
    
    // Goes under the page content, centred, because the position is null.
    public static void watermark(OutputStream out,InputStream pdfSource,java.awt.Image image,int pageNumber) throws IOException, DocumentException {
        place(out,pdfSource,image,false,pageNumber,null);
    }
    
    // Goes over the page content, centred, because the position is null.
    public static void stamp(OutputStream out,InputStream pdfSource,java.awt.Image image,int pageNumber) throws IOException, DocumentException {
        place(out,pdfSource,image,true,pageNumber,null);
    }
        
    public static void place(OutputStream out,InputStream pdfSource,java.awt.Image image,boolean ontop,int pageNumber,Point position) throws IOException, DocumentException {
        place(out,pdfSource,image,ontop,pageNumber,position,300);
    }
    
    // Pages are numbered from 1; a negative pageNumber marks every page, and 0 or a number above
    // the page count marks none. The image is serialised to PNG and scaled by 72/dpi, so at 300
    // dpi it is shown at 24%: a 300-pixel-wide image becomes 72 points, one inch. The info
    // dictionary records which operation and class changed the file.
    public static void place(OutputStream out,InputStream pdfSource,java.awt.Image image,boolean ontop,int pageNumber,Point position,int dpi) throws IOException, DocumentException {
        PdfReader reader=new PdfReader(pdfSource);
        PdfStamper stamp=new PdfStamper(reader,out);
        HashMap<String,String> moreInfo=new HashMap<String,String>();
        moreInfo.put(ontop?"stamped by":"watermarked by",PDFUtils.class.getName());
        stamp.setMoreInfo(moreInfo);
        Image img= Image.getInstance(ImageUtils.serialize(image,"png"));
        img.scalePercent(72f / dpi * 100);
        int pages=reader.getNumberOfPages();
        for(int p=1;p<=pages;p++) {
            // a negative page number applies to all pages
            if(pageNumber<0 || p==pageNumber) {
                PdfContentByte content=ontop?stamp.getOverContent(p):stamp.getUnderContent(p);
                if(position==null) {
                    Rectangle r=reader.getPageSizeWithRotation(p);
                    // Integer points: a 600-pixel width at 300 dpi gives 600*72/300 = 144. On a
                    // page from 0 to 595, the x coordinate is 297.5 - 72 = 225.5, which centres
                    // the image.
                    int width=((int)img.getWidth())*72/dpi;
                    int height=((int)img.getHeight())*72/dpi;
                    img.setAbsolutePosition(r.getLeft()/2.0f+r.getRight()/2.0f-width/2,r.getBottom()/2.0f+r.getTop()/2.0f-height/2);
                } else {
                    // An explicit position is the image's lower-left corner in PDF user units, and
                    // it is the same on every chosen page.
                    img.setAbsolutePosition(position.x,position.y);
                }
                // The same Image object is reused for every page; its absolute position is set
                // again before each add.
                content.addImage(img);                
            }
        }
        // Closing the stamper writes the output; only after that are the reader and both streams
        // closed.
        stamp.close();
        reader.close();
        out.close();
        pdfSource.close();
    }

    public static void place(OutputStream out,InputStream pdfSource,InputStream pdfContent,boolean ontop,int pageNumber,Point position) throws IOException, DocumentException {
        place(out,pdfSource,pdfContent,ontop,pageNumber,position,1.0f);
    }    
    
    // Only page 1 of pdfContent is used as the overlay. The default centred position is computed
    // once from the first page of each document and reused on all pages. For example, a 595×842
    // page and a 300×200 overlay at scale 1 give (295)/2 = 147 and (642)/2 = 321.
    public static void place(OutputStream out,InputStream pdfSource,InputStream pdfContent,boolean ontop,int pageNumber,Point position,float scale) throws IOException, DocumentException {
        PdfReader reader=new PdfReader(pdfSource);
        PdfReader contentReader=new PdfReader(pdfContent);
        PdfStamper stamp=new PdfStamper(reader,out);
        PdfImportedPage template=stamp.getImportedPage(contentReader,1);
        int pages=reader.getNumberOfPages();
        if(position==null) {
            Rectangle contentSize=contentReader.getPageSizeWithRotation(1);
            Rectangle docSize=reader.getPageSizeWithRotation(1);
            position=new Point((int)(docSize.getWidth()-contentSize.getWidth()*scale)/2,(int)(docSize.getHeight()-contentSize.getHeight()*scale)/2);
        }
        for(int p=1;p<=pages;p++) {
            // a negative page number applies to all pages
            if(pageNumber<0 || p==pageNumber) {
                PdfContentByte content=ontop?stamp.getOverContent(p):stamp.getUnderContent(p);
                // A fresh Image wraps the imported page for each target page, so scaling and
                // position never carry over between pages.
                Image image=Image.getInstance(template);
                image.scalePercent(100*scale);
                image.setAbsolutePosition(position.x,position.y);
                content.addImage(image);
            }
        }
        stamp.close();
        out.close();
        reader.close();
        pdfSource.close();
        contentReader.close();
        pdfContent.close();
    }
    
    // Opens the PDF only to count its pages, then closes the reader and the stream.
    public static int getNumberOfPages(InputStream pdfContent) throws IOException {
        PdfReader reader=new PdfReader(pdfContent);
        int pages=reader.getNumberOfPages();
        reader.close();
        pdfContent.close();
        return pages;
    }

    // Pages are copied in the order given. Page numbers above the page count are skipped silently.
    // The output page size comes from the source's first page. Named destinations are resolved
    // before copying so that links keep their targets.
    public static void extract(OutputStream out,InputStream pdfContent,int...pages) throws IOException, DocumentException {
        PdfReader reader=new PdfReader(pdfContent);
        Document document=new Document(reader.getPageSizeWithRotation(1));
        PdfCopy copy=new PdfCopy(document,out);
        document.open();
        reader.consolidateNamedDestinations();
        int pageMax=reader.getNumberOfPages();
        for(int n=0;n<pages.length;n++) {
            int p=pages[n];
            if(p<=pageMax) {
                PdfImportedPage page=copy.getImportedPage(reader, p);
                copy.addPage(page);
            }
        }
        document.close();
        out.flush();
        out.close();
        reader.close();
        pdfContent.close();
    }
    
    // Each page is written next to the source file as its name without extension plus the page
    // number, so report.pdf gives report1.pdf, report2.pdf and so on. A null monitor is replaced
    // by a new one. The range is 0 to the page count, and the monitor is incremented after each
    // page.
    public static void splitIntoPages(File pdfFile, Monitor mon) throws IOException, DocumentException {
        mon=mon==null?new Monitor():mon;        
        PdfReader reader=new PdfReader(pdfFile.toString());
        try {
            reader.consolidateNamedDestinations();
            int pageMax=reader.getNumberOfPages();
            mon.setMin(0);
            mon.setMax(pageMax);
            for(int page=1;page<=pageMax;page++) {
                mon.setMessage("extracting page "+page);
                File file=new File(pdfFile.getParent(),new MyFile(pdfFile).getNameWithoutExtension()+page+"."+(new MyFile(pdfFile)).getFileExtension());
                FileOutputStream out=new FileOutputStream(file);
                try {
                    Document document = new Document(reader.getPageSizeWithRotation(page));
                    PdfCopy writer = new PdfCopy(document,out);
                    document.open();
                    PdfImportedPage pdfPage=writer.getImportedPage(reader,page);
                    writer.addPage(pdfPage);
                    writer.close();
                    document.close();
                    out.flush();
                } finally {
                    // The per-page output stream is closed even when copying the page fails.
                    out.close();
                }
                mon.increment();
                // Disabling the monitor stops the split after the current page has been fully
                // written.
                if(mon.disabled())
                    break;
            }
        } finally {
            reader.close();
        }
        // done() is reached only when no exception escapes the loop.
        mon.done();
    }

    public static void merge(OutputStream out, InputStream mainPdfContent, InputStream underPdfContent) throws IOException, DocumentException {
        merge(out,mainPdfContent,underPdfContent,1);
    }

    // For each main page from mainStartPage on, the main page is drawn on top and the under
    // document's page with the same number is drawn beneath it, both at 0,0 and unscaled. With
    // mainStartPage 3, the output starts with main page 3 over under page 3. The under document
    // needs a page for every main page number used. Every output page has the size of the main
    // document's first page.
    public static void merge(OutputStream out, InputStream mainPdfContent, InputStream underPdfContent,int mainStartPage) throws IOException, DocumentException {
        PdfReader mainReader=new PdfReader(mainPdfContent);
        PdfReader underReader=new PdfReader(underPdfContent);
        Document document=new Document(mainReader.getPageSizeWithRotation(1));
        PdfWriter writer=PdfWriter.getInstance(document,out);
        document.open();
        int pages=mainReader.getNumberOfPages();
        for(int i=1;i<=pages;i++) {
            if(i<mainStartPage) {
                continue;
            }
            PdfImportedPage page=writer.getImportedPage(mainReader,i);
            writer.getDirectContent().addTemplate(page,0,0);
            page=writer.getImportedPage(underReader,i);
            writer.getDirectContentUnder().addTemplate(page,0,0);
            document.newPage();
        }
        document.close();
        out.flush();
        out.close();
        mainPdfContent.close();
        underPdfContent.close();
    }

    // An empty or null list returns without creating the target file. All inputs are opened before
    // the target.
    public static void concat(File target,File...pdfFiles) throws IOException, DocumentException {
        if(pdfFiles==null || pdfFiles.length<1)
            return;
        InputStream[] is=new InputStream[pdfFiles.length];
        FileOutputStream out=null;
        try {
            for(int i=0;i<pdfFiles.length;i++) {
                is[i]=new FileInputStream(pdfFiles[i]);
            }
            out=new FileOutputStream(target);
            concat(out,is);
        } finally {
            // This closes whichever streams were opened, including when opening one of the later
            // files fails partway through.
            for(InputStream in:is) {
                if(in!=null)
                    in.close();
            }
            if(out!=null)
                out.close();
        }
    }

    public static void concat(OutputStream out, final InputStream...pdfStreams)
            throws IOException, DocumentException {
        if(pdfStreams==null || pdfStreams.length==0)
            return;
        // Hands out the streams in array order, so the pages come out in the same order as the
        // arguments.
        AbstractIterator<InputStream> i=new AbstractIterator<InputStream>() {
            int index=0;

            @Override
            protected InputStream getNextElement() throws Exception {
                return pdfStreams[index++];
            }
        };
        concat(out,i);
    }

    // The first document's first page sets the initial page size; PdfCopy then adds each imported
    // page at its own size. The do-while reads the next stream at the end of each pass, and a null
    // reader ends the loop.
    public static void concat(OutputStream out, final Iterator<? extends InputStream> pdfStreams)
            throws IOException, DocumentException {
        if(pdfStreams==null || !pdfStreams.hasNext())
            return;
        InputStream stream=pdfStreams.next();
        PdfReader reader=new PdfReader(stream);
        Document document=new Document(reader.getPageSizeWithRotation(1));
        PdfCopy writer=new PdfCopy(document,out);
        document.open();
        ArrayList<HashMap<String,Object>> master=new ArrayList<HashMap<String,Object>>();
        int pageOffset = 0;
        do {
            reader.consolidateNamedDestinations();
            List<HashMap<String,Object>> bookmarks = SimpleBookmark.getBookmark(reader);
            if(bookmarks!=null) {
                // Bookmarks are shifted by the number of pages already written. For example, after
                // a 5-page first file, a bookmark to page 2 of the second file points to page 7.
                if(pageOffset!=0)
                    SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
                master.addAll(bookmarks);
            }
            int pages=reader.getNumberOfPages();
            pageOffset+=pages;

            for(int n=1;n<=pages;n++) {
                PdfImportedPage page=writer.getImportedPage(reader,n);
                writer.addPage(page);
            }
            // Freeing the reader writes its pending objects, so it can be closed before the next
            // document is read.
            writer.freeReader(reader);
            reader.close();
            stream.close();
            if(pdfStreams.hasNext()) {
                stream= pdfStreams.next();
                reader=new PdfReader(stream);
            } else {
                reader=null;
            }
        } while(reader!=null);
        // An outline is written only when at least one input had bookmarks.
        if(!master.isEmpty())
            writer.setOutlines(master);
        document.close();
        out.flush();
        out.close();
    }

    /**
     * Prints a PDF file via the command line.
     * 
     * Uses the executable of the application.pdfPrintCommand setting.
     */
    public static Process printPDF(File pdfFile) throws IOException {
        // Returns the started process at once without waiting for it; the caller must check
        // completion and exit status.
        ProcessBuilder pb=new ProcessBuilder(Settings.getProperty("application.pdfPrintCommand"), "/p", "/h", pdfFile.getAbsolutePath());
        return pb.start();
    }
    
    // Writes the text as one paragraph on a default iText document, and DocumentException is
    // reported as a PrintException.
    public static void generatePDF(String text,File file) throws IOException, PrintException {
        try {
            Document document = new Document();
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();
            document.add(new Paragraph(text));
            document.close();
        } catch (DocumentException ex) {
            throw new PrintException(ex);
        }
    }
    
    // The file stream opened here is closed by the OutputStream overload when it finishes.
    public static void toPDF(Component c,File file) throws IOException, DocumentException, PrintException {
        toPDF(c,new FileOutputStream(file));
    }

    public static void toPDF(Component c,OutputStream pdfStream) throws IOException, PrintException {
        toPDF(c,pdfStream,300);
    }
    
    // The component is drawn enlarged by dpi/72 (about 4.17 at 300 dpi), then the image is scaled
    // back to its original size, so the PDF holds more detail than the screen.
    public static void toPDF(Component c,OutputStream pdfStream,int dpi) throws IOException, PrintException {
        try {
            float f=dpi/72.0f;
            Dimension dim=c.getSize();
            // The usable width is the A4 width minus two 36-point margins, about 523 points. A
            // component wider than that is placed on a landscape A4 page.
            int width=(int) PageSize.A4.getWidth()-36-36;
            Rectangle pageSize=dim.width>width?PageSize.A4.rotate():PageSize.A4;

            Document doc=new Document(pageSize);
            PdfWriter writer=PdfWriter.getInstance(doc, pdfStream);
            doc.open();
            PdfContentByte content=writer.getDirectContent();
            // The template is sized in enlarged units. g.scale then lets the component draw in its
            // own pixel coordinates while filling the whole template.
            PdfTemplate template=content.createTemplate(dim.width*f, dim.height*f);
            Graphics2D g=new PdfGraphics2D(template, dim.width*f, dim.height*f);
            g.scale(f, f);
            c.print(g);
            g.dispose();

            Image image=Image.getInstance(template);
            // Scaling back to the component's pixel size gives one point per pixel on the page.
            image.scaleAbsolute(dim.width,dim.height);
            doc.add(image);
            doc.close();
            pdfStream.close();
        } catch (DocumentException ex) {
            throw new PrintException(ex);
        }
    }
    
    // Writes the text as one paragraph and closes the stream when done.
    public static void toPDF(String txt,OutputStream pdfStream) throws IOException, PrintException {
        try {
            Document doc=new Document();
            PdfWriter.getInstance(doc, pdfStream);
            doc.open();
            doc.add(new Paragraph(txt));
            doc.close();
            pdfStream.close();
        } catch (DocumentException ex) {
            throw new PrintException(ex);
        }
    }

    // Every page's /Rotate entry is replaced before the stamper copies the document, so the angle
    // is absolute and is not added to any existing rotation.
    public static void rotatePages(InputStream pdfSource, OutputStream target,double degrees) throws DocumentException, IOException {
        PdfReader reader=new PdfReader(pdfSource);
        int pages=reader.getNumberOfPages();
        for(int page=1;page<=pages;page++) {
            reader.getPageN(page).put(PdfName.ROTATE,new PdfNumber(degrees));
        }
        PdfStamper stamper=new PdfStamper(reader,target);
        stamper.close();
        reader.close();
        target.close();
        pdfSource.close();
    }

    // Only the page numbers used as keys (1-based) are changed; all other pages keep their
    // rotation.
    public static void rotatePages(InputStream pdfSource, OutputStream target,Map<Integer,? extends Number>pageDegrees) throws IOException, DocumentException {
        PdfReader reader=new PdfReader(pdfSource);
        for(Integer p:pageDegrees.keySet()) {
            reader.getPageN(p).put(PdfName.ROTATE,new PdfNumber(pageDegrees.get(p).doubleValue()));
        }
        PdfStamper stamper=new PdfStamper(reader,target);
        stamper.close();
        reader.close();
        target.close();
        pdfSource.close();
    }

    // Walks object numbers 1 to xrefSize-1 lazily and returns each image stream whose raw,
    // undecoded bytes ImageIO can read. Image streams that ImageIO cannot read, and all other
    // objects, are skipped. The reader stays open until the walk ends or close() is called.
    public static AbstractIterator<BufferedImage> extractImages(final InputStream pdfStream) throws IOException {
        final PdfReader reader=new PdfReader(pdfStream);
        final int max=reader.getXrefSize();
        return new AbstractIterator<BufferedImage>() {
            int n=0;

            @Override
            protected BufferedImage getNextElement() throws Exception {
                for(;;) {
                    // Because n is pre-incremented, the walk starts at object 1. Once every object
                    // number is used, the reader and the stream are closed and null is returned.
                    if(++n>=max) {
                        close();
                        return null;
                    }
                    PdfObject po=reader.getPdfObject(n);
                    if(po!=null && po.isStream()) {
                        PdfStream stream=(PdfStream)po;
                        PdfObject subtype=stream.get(PdfName.SUBTYPE);
                        // The subtype is compared by its string form, so any name equal to the
                        // image subtype matches.
                        if(subtype!=null && subtype.toString().equals(PdfName.IMAGE.toString())) {
                            byte[] bytes= PdfReader.getStreamBytesRaw((PRStream)stream);
                            ByteArrayInputStream in=new ByteArrayInputStream(bytes);
                            BufferedImage image=ImageIO.read(in);
                            if(image!=null) {
                                return image;
                            } else {
                                // not decodable by ImageIO; skip to the next object
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
            }

            // Closes the reader first, then the source stream, and finally the base iterator.
            @Override
            public void close() throws IOException {
                reader.close();
                pdfStream.close();
                super.close();
            }

            // When an unfinished iterator is garbage collected, close() is still called.
            @Override
            protected void finalize() throws Throwable {
                close();
            }
        };
    }

    // The result is encrypted with 128-bit AES using the given passwords and a permissions mask
    // built from the ALLOW_ constants. A DocumentException becomes a PrintException, and the
    // reader and both streams are closed whether or not encryption succeeds.
    @ThirdParty("org.bouncycastle")
    public static void encryptPDF(InputStream in, OutputStream out, String userPassword, String ownerPassword,
                                  int permissions) throws IOException, IllegalArgumentException, PrintException {
        PdfReader reader=new PdfReader(in);
        try {
            PdfEncryptor.encrypt(reader,out,PdfWriter.ENCRYPTION_AES_128,userPassword,ownerPassword,permissions,null);
        } catch (DocumentException ex) {
            throw new PrintException(ex);
        } finally {
            reader.close();
            in.close();
            out.close();
        }
    }
}
