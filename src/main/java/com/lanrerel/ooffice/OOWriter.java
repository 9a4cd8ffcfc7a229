/*
 * Wraps one Writer text document held by a UNO office process and exposes its text, search,
 * bookmarks, fields, images, page styles and clipboard as plain Java calls. Every constructor and
 * factory method ends up holding the same single XTextDocument. Each operation then queries the
 * UNO interface it needs (search, bookmarks, text fields, graphic objects, style families, view
 * cursor) from that document. UNO checked exceptions are turned into OfficeException, or into
 * IllegalArgumentException where the input itself was rejected. Methods without a cursor argument
 * act at the view cursor, so they read or change the user's visible selection.
 */
package com.lanrerel.ooffice;

import com.lanrerel.image.ImageUtils;
import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.Misc;
import com.sun.star.awt.XBitmap;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.container.XNamed;
import com.sun.star.datatransfer.DataFlavor;
import com.sun.star.datatransfer.XTransferable;
import com.sun.star.datatransfer.clipboard.XClipboard;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.frame.XController;
import com.sun.star.frame.XModel;
import com.sun.star.graphic.XGraphic;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.style.BreakType;
import com.sun.star.style.GraphicLocation;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.table.BorderLine;
import com.sun.star.text.XBookmarksSupplier;
import com.sun.star.text.XPageCursor;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextFrame;
import com.sun.star.text.XTextFramesSupplier;
import com.sun.star.text.XTextGraphicObjectsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.AnyConverter;
import com.sun.star.util.XRefreshable;
import com.sun.star.util.XReplaceDescriptor;
import com.sun.star.util.XReplaceable;
import com.sun.star.util.XSearchDescriptor;
import com.sun.star.util.XSearchable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Most public methods are synchronized on the instance, so calls on one wrapper are serialized.
 * Overloads without an XTextRange argument fetch the view cursor on every call, so their effect
 * follows wherever the visible cursor currently is. Appending moves that cursor to the end of the
 * text first.
 */
public class OOWriter extends AbstractOfficeDocument implements Appendable {
  /**
   * Filter names that can be passed to the export and store routines of the base class to choose
   * the output format.
   */
  public static final String MSWORD_FILTER = "MS Word 97";
  public static final String MSWORD_XML_FILTER = "MS Word 2003 XML";
  public static final String TEXT_FILTER = "Text";
  public static final String HTML_FILTER = "HTML (StarWriter)";
  /**
   * Name of the paragraph property that holds the applied paragraph style.
   */
  public static final String PARAGRAPH_STYLE_KEY  = "ParaStyleName";
  /**
   * Field masters of user fields are named with this prefix followed by the short field name, for
   * example "com.sun.star.text.fieldmaster.User.Total" for the field "Total"; the user-field
   * methods add or strip it.
   */
  public static final String USER_FIELD_PREFIX = "com.sun.star.text.fieldmaster.User.";
  /**
   * Special characters that can be written into text to control hyphenation and line breaking in
   * Writer.
   */
  public static final char OPTIONAL_HYPHEN = '\u00AD';
  public static final char NON_BREAKING_HYPHEN = '\u2011';
  public static final char NON_BREAKING_SPACE = '\u00A0';
  /**
   * Assigned only in the constructors, and each of them throws instead of leaving it null, so
   * every method can use it without a null check.
   */
  private XTextDocument document;

  public OOWriter() throws OfficeException {
    this(false);
  }
  
  /**
   * Create new empty writer document
   * @throws OfficeException 
   */
  public OOWriter(boolean hidden) throws OfficeException {
    try {
      // The type string of the WRITER document type serves as the URL to load, which makes the
      // office create a new, empty text document instead of opening a file.
      String docType = getDocumentType().getTypeString();
      PropertyValue[] pv = new PropertyValue[1];
      pv[0] = new PropertyValue();
      pv[0].Name = "Hidden";
      // "Hidden" true opens the document without a visible window; false shows it in a new frame.
      pv[0].Value = hidden;      
      XComponent component = OfficeUtils.getComponentLoader().loadComponentFromURL(
              docType, OfficeUtils.TargetFrame._blank.name(), 
              0, pv);
      // query returns null when the loaded component has no XTextDocument interface, which is
      // checked right below.
      document = query(XTextDocument.class, component);
      if (document == null) {
        throw new OfficeException("no text document available");
      }
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }        
  }

  public OOWriter(File template) throws OfficeException, IOException {
    this(template, false);
  }
  
  /**
   * Create new document from specified template
   * @param template
   * @throws OfficeException
   * @throws IOException 
   */
  public OOWriter(File template, boolean hidden) throws OfficeException, IOException {
    // Checked before the office is contacted, so a missing template fails fast with the file name
    // in the message.
    if (!template.exists()) {
      throw new FileNotFoundException(template.toString());
    }

    Properties props = new Properties();
    // AsTemplate makes the office open an untitled new document based on the file, so saving does
    // not overwrite the template itself.
    props.put("AsTemplate", Boolean.TRUE);
    props.put("Hidden", hidden);    
    document = OfficeUtils.loadDocument(XTextDocument.class, template, 
            props, OfficeUtils.TargetFrame._blank, 0);
    if (document == null) {
      throw new OfficeException("template not a text document");
    }
  }
  
  /**
   * Loads the file as it is, with the caller's media-descriptor properties (for example ReadOnly
   * or Hidden) passed straight through.
   */
  public OOWriter(File file, Map<?,?> props) 
          throws OfficeException, IOException {
    document = OfficeUtils.loadDocument(XTextDocument.class, file, props, 
            OfficeUtils.TargetFrame._blank, 0);    
    if (document == null) {
      throw new OfficeException("file not a text document");
    }    
  }  
    
  /**
   * Create new document from specified template URL
   * @param url
   * @throws OfficeException
   * @throws IOException 
   */
  public OOWriter(URL url, boolean hidden) throws OfficeException, IOException { 
    // Same template semantics as the File variant, but the source is a URL and no existence check
    // is made before loading.
    Properties props = new Properties();
    props.put("AsTemplate", Boolean.TRUE);
    props.put("Hidden", hidden);
    document = OfficeUtils.loadDocument(XTextDocument.class, url, 
            props, OfficeUtils.TargetFrame._blank, 0);
    if (document == null) {
      throw new OfficeException("template not a text document");
    }
  }
  
  public OOWriter(InputStream in, boolean hidden) 
          throws OfficeException, IOException {
    // The stream content is loaded as a template, giving a new untitled document whose initial
    // content comes from the stream.
    Properties props = new Properties();
    props.put("AsTemplate", Boolean.TRUE);
    props.put("Hidden", hidden);
    document = OfficeUtils.loadDocument(XTextDocument.class, in, props, 
            OfficeUtils.TargetFrame._blank, 0);
    if (document == null) {
      throw new OfficeException("file not a text document");
    }    
  }  
  
  /**
   * Stream variant that passes the caller's media-descriptor properties through unchanged and does
   * not force AsTemplate.
   */
  public OOWriter(InputStream in, Map<?,?> props) 
          throws OfficeException, IOException {
    document = OfficeUtils.loadDocument(XTextDocument.class, in, props, 
            OfficeUtils.TargetFrame._blank, 0);    
    if (document == null) {
      throw new OfficeException("file not a text document");
    }    
  }    
  
  /**
   * Create new document from specified template file
   * @param previewMode
   * @param file
   * @throws OfficeException
   * @throws IOException 
   */
  public OOWriter(boolean previewMode, File file) 
          throws OfficeException, IOException {
    // Converts the file to a file: URL and delegates; the document is again opened as a template.
    this(previewMode, file.toURI().toURL());
  }  
  
  public OOWriter(boolean previewMode, URL url) 
          throws OfficeException, IOException {    
    Properties props = new Properties();
    props.put("AsTemplate", Boolean.TRUE);
    // No "Hidden" entry is set here, so the document window is shown; "Preview" is passed as
    // given.
    props.put("Preview", previewMode);
    document = OfficeUtils.loadDocument(XTextDocument.class, url, 
            props, OfficeUtils.TargetFrame._blank, 0);
    if (document == null) {
      throw new OfficeException("template not a text document");
    }
  }  

  /**
   * Create new document from text document component
   * @param document
   * @throws NullPointerException 
   */
  public OOWriter(XTextDocument document) {
    // Rejects null right away, so the field invariant holds for wrapped documents too.
    if (document == null) {
      throw new NullPointerException();
    }
    this.document = document;
  }

  /**
   * Loads with the caller's properties as given; the error message carries the URL, which helps
   * when many documents are loaded in a row.
   */
  public OOWriter(URL url, Map<?,?> props) 
          throws OfficeException, IOException {
    document = OfficeUtils.loadDocument(XTextDocument.class, url, props, 
            OfficeUtils.TargetFrame._blank, 0);
    if (document == null) {
      throw new OfficeException("no text document at " + url);
    }
  }
    
  /**
   * Create from a generic component
   * @param comp 
   */
  public OOWriter(XComponent comp) throws OfficeException {
    // Works with any component, for example the active one; components that are not text documents
    // (a spreadsheet, say) make query return null and cause the exception.
    document = query(XTextDocument.class, comp);
    if (document == null) {
      throw new OfficeException("no active text document available");
    }
  }  
  
  /**
   * Get current document specified by current frame
   * @return 
   * @throws OfficeException 
   */
  public static OOWriter getActiveDocument() throws OfficeException {
    // Wraps whatever component the office reports as active; if that is not a text document the
    // XComponent constructor throws.
    return new OOWriter(OfficeUtils.getActiveComponent());
  }  
  
  public static OOWriter open(File file) 
          throws OfficeException, IOException {
    return open(file, false);
  }

  public static OOWriter open(File file, boolean hidden) 
          throws OfficeException, IOException {
    // "Hidden" is added only when true, so open(file, false) passes an empty property set and the
    // office uses its default visibility.
    Properties props = new Properties();
    if (hidden) {
      props.put("Hidden", hidden);
    }
    return new OOWriter(file, props);
  }
  
  public static OOWriter openReadOnly(File file) 
          throws OfficeException, IOException {
    // Only ReadOnly is set; the document is opened in its own frame but cannot be modified by the
    // user.
    HashMap<Object, Object> map = new HashMap<Object,Object>(1);
    map.put("ReadOnly", Boolean.TRUE);
    return new OOWriter(file, map);
  }

  public static OOWriter open(File file, boolean readOnly, boolean previewMode) 
          throws OfficeException, IOException {
    // Both flags are always passed, including false values.
    HashMap<Object, Object> map = new HashMap<Object,Object>(1);
    map.put("ReadOnly", readOnly);
    map.put("Preview", previewMode);    
    return new OOWriter(file, map);
  }  
  
  public static File convertToPDF(File writerFile, File pdfFile) 
          throws OfficeException, IOException {    
    // Opens the source hidden through the template constructor, so the office works on an untitled
    // copy and the source file is never modified.
    OOWriter writer = new OOWriter(writerFile, true);
    try {
      return writer.exportToPDF(pdfFile);
    } finally {
      // The document is disposed in finally, so the office does not keep the hidden copy open when
      // the export fails.
      writer.getDocument().dispose();
    }    
  }  

  public XTextDocument getDocument() {
    return document;
  }
  
  @Override
  public XComponent getXComponent() {
    // Queried on each call and not cached; the base class uses this component for operations
    // shared with other document types.
    return query(XComponent.class, document);
  }  

  @Override
  public OODocType getDocumentType() {
    return OODocType.WRITER;
  }
    
  /**
   * Get current word count from document
   * @return current number of words in document
   */
  public synchronized int getWordCount() throws OfficeException {
    // The value is read from the document's statistics property and unboxed; a missing property
    // would surface from the helper, not here.
    return (Integer)OfficeUtils.getXPropertyValue(document, "WordCount");
  }
  
  public synchronized int getCharacterCount() throws OfficeException {
    return (Integer)OfficeUtils.getXPropertyValue(document, "CharacterCount");
  }  
  
  public synchronized int getParagraphCount() throws OfficeException {
    return (Integer)OfficeUtils.getXPropertyValue(document, "ParagraphCount");
  }
  
  /**
   * Returns current document's number of pages
   * @return current number of pages
   */
  public synchronized int getNumberOfPages() {
    // Reformat first so the layout, and with it the page count, reflects the latest edits.
    document.reformat();
    // make sure page count is current
    XPageCursor pc = query(XPageCursor.class, getViewCursor());
    // This moves the shared view cursor to the last page as a side effect, so the visible cursor
    // position changes for the user and for every later view-cursor call.
    pc.jumpToLastPage();
    return pc.getPage();
  }
  
  public synchronized int getPageNumber(XTextViewCursor cursor) {
    // Reformat so the page number reflects the current layout; unlike getNumberOfPages the cursor
    // is not moved.
    document.reformat();
    // make sure page count is current
    XPageCursor pc = query(XPageCursor.class, cursor);
    return pc.getPage();    
  }
  
  /**
   * Returns the current view cursor of the document
   * @return 
   */
  public synchronized XTextViewCursor getViewCursor() {      
    // Model, then its current controller, then the controller's view cursor: there is one view
    // cursor per controller, so all callers share the same instance.
    XModel model = query(XModel.class, document);
    XController controller = model.getCurrentController();
    XTextViewCursorSupplier supplier = query(XTextViewCursorSupplier.class, controller);
    return supplier.getViewCursor();
  }
  
  public synchronized void setViewCursor(XTextRange cursor) {
    XTextViewCursor view = getViewCursor();
    // false collapses the view cursor to the start of the range instead of selecting it.
    view.gotoRange(cursor, false);
  }
     
  /**
   * Insert a simple page break in the text
   * @throws OfficeException 
   */
  public synchronized void insertPageBreakBefore(XTextRange cursor) 
          throws OfficeException {
    try {
      XPropertySet ps = query(XPropertySet.class, cursor);
      // BreakType is a paragraph property, so the break is placed before the paragraph containing
      // the range rather than at the exact character position.
      ps.setPropertyValue("BreakType", BreakType.PAGE_BEFORE);
    } catch (WrappedTargetException ex) {
      throw new OfficeException(ex);
    } catch (com.sun.star.lang.IllegalArgumentException ex) {
      throw new OfficeException(ex);
    } catch (PropertyVetoException ex) {
      throw new OfficeException(ex);
    } catch (UnknownPropertyException ex) {
      throw new OfficeException(ex);
    }    
  }
  
  /**
   * Insert a simple page break in the text
   * @throws OfficeException 
   */
  public synchronized void insertPageBreakAfter(XTextRange cursor) 
          throws OfficeException {
    try {
      XPropertySet ps = query(XPropertySet.class, cursor);
      // Same as insertPageBreakBefore, but the break follows the paragraph containing the range.
      ps.setPropertyValue("BreakType", BreakType.PAGE_AFTER);
    } catch (WrappedTargetException ex) {
      throw new OfficeException(ex);
    } catch (com.sun.star.lang.IllegalArgumentException ex) {
      throw new OfficeException(ex);
    } catch (PropertyVetoException ex) {
      throw new OfficeException(ex);
    } catch (UnknownPropertyException ex) {
      throw new OfficeException(ex);
    }    
  }
  
  public Iterator<XTextCursor> iterate(final String searchText, 
          final boolean caseSensitive) throws OfficeException {
    // The first match is searched right away, so a bad search fails when iterate is called rather
    // than on the first next().
    final Object first = findFirst(searchText, caseSensitive);
    AbstractIterator<XTextCursor> ai = new AbstractIterator<XTextCursor>() {
      // Holds the match to return next; null means no matches remain.
      Object current = first;
      
      @Override
      protected XTextCursor getNextElement() throws Exception {
        if (current == null) {
          return null;
        } else {
          XSearchable searchable = query(XSearchable.class, document);
          XSearchDescriptor descriptor = searchable.createSearchDescriptor();
          descriptor.setSearchString(searchText);
          descriptor.setPropertyValue("SearchCaseSensitive", caseSensitive);          
          // The next match is searched from the match about to be returned, before returning it,
          // so the iterator always knows one element ahead whether the results have run out.
          Object next = findNext(current, searchText, caseSensitive);
          XTextCursor cursor = query(XTextCursor.class, current);
          current = next;
          return cursor;
        }
      }
    };
    // Exceptions from the search are set to propagate out of the iterator rather than be
    // swallowed.
    ai.setPropagateException(true);
    return ai;
  }
  
  /**
   * Gets cursor for first occurrence of specified text
   * @param txt
   * @param caseSensitive
   * @return
   * @throws OfficeException
   */
  public synchronized XTextCursor getCursorForText(String txt, boolean caseSensitive) 
          throws OfficeException {
    try {
      XSearchable searchable = query(XSearchable.class, document);
      XSearchDescriptor descriptor = searchable.createSearchDescriptor();
      descriptor.setSearchString(txt);
      // A fresh descriptor is built per call; only the search string and case sensitivity are set,
      // other search options keep the office defaults.
      descriptor.setPropertyValue("SearchCaseSensitive", caseSensitive);
      Object searchResult = searchable.findFirst(descriptor);
      // findFirst yields null when nothing matches, and that null is passed on to the caller
      // unchanged.
      if (searchResult == null) {
        return null;
      } else {
        return query(XTextCursor.class, searchResult);
      }
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }
  }  
  
  /**
   * Moves the view cursor to the first occurrence of specified text
   * @param searchText
   * @param caseSensitive
   * @return false if the text was not found
   * @throws OfficeException
   */
  public synchronized boolean gotoFirst(String searchText, boolean caseSensitive) 
          throws OfficeException, IllegalArgumentException {
    // Only the view cursor is moved; the search result itself is not kept, so a later findNext
    // needs its own starting point.
    Object searchResult = findFirst(searchText, caseSensitive);
    if (searchResult == null) {
      return false;
    } else {
      XTextRange range = query(XTextRange.class, searchResult);
      try {
        getViewCursor().gotoRange(range, false);
        return true;
      } catch(RuntimeException ex) {
        throw new IllegalArgumentException("search text not found");
      }        
    }
  }
  
  /**
   * Finds a search result for a given search expression
   * @param searchText
   * @param caseSensitive
   * @return
   * @throws OfficeException
   * @throws IllegalArgumentException
   */
  public synchronized Object findFirst(String searchText, boolean caseSensitive) 
          throws OfficeException, IllegalArgumentException {
    try {
      XSearchable searchable = query(XSearchable.class, document);
      XSearchDescriptor descriptor = searchable.createSearchDescriptor();
      descriptor.setSearchString(searchText);
      descriptor.setPropertyValue("SearchCaseSensitive", caseSensitive);
      // Returns the raw search result (null when nothing matches); callers query XTextRange or
      // XTextCursor from it as needed.
      return searchable.findFirst(descriptor);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }    
  }
  
  /**
   * Finds a next search result for a given search expression
   * @param searchText
   * @param caseSensitive
   * @return
   * @throws OfficeException
   * @throws IllegalArgumentException
   */
  public synchronized Object findNext(Object previousSearchResult, 
          String searchText, boolean caseSensitive) 
          throws OfficeException, IllegalArgumentException {
    try {
      XSearchable searchable = query(XSearchable.class, document);
      XSearchDescriptor descriptor = searchable.createSearchDescriptor();
      descriptor.setSearchString(searchText);
      descriptor.setPropertyValue("SearchCaseSensitive", caseSensitive);
      // The search continues after previousSearchResult, which must be a result of an earlier
      // search in this document; null comes back once no further match exists.
      return searchable.findNext(previousSearchResult, descriptor);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }    
  }  
  
  public synchronized XTextViewCursor gotoBookmark(String bookmark) 
          throws OfficeException, IllegalArgumentException {
    // The view cursor is fetched before the lookup, but it is moved only if the bookmark exists.
    XTextViewCursor viewCursor = getViewCursor();
    XTextRange range = getBookmarkRange(bookmark);
    if (range == null) {
      throw new IllegalArgumentException("bookmark not found: " + bookmark);
    }
    // Collapsed onto the bookmark start; nothing is selected.
    viewCursor.gotoRange(range, false);
    return viewCursor;
  }
  
  public synchronized XTextViewCursor gotoBegin() {
    XTextViewCursor viewCursor = getViewCursor();
    // First bring the view cursor into the document's main text; the following gotoStart then
    // moves to the start of that text rather than of a frame, header or cell the cursor may have
    // been in.
    viewCursor.gotoRange(getDocument().getText().getStart(), false);
    viewCursor.gotoStart(false);
    return viewCursor;
  }  

  public synchronized XTextViewCursor gotoEnd() {
    XTextViewCursor viewCursor = getViewCursor();
    // Same two-step pattern as gotoBegin, ending at the end of the main text with nothing
    // selected.
    viewCursor.gotoRange(getDocument().getText().getEnd(), false);
    viewCursor.gotoEnd(false);
    return viewCursor;
  }  

  
  public synchronized void alignParagraph(ParagraphAlignment alignment) 
          throws OfficeException {
    // Applies to the paragraph or paragraphs covered by the current view selection.
    alignParagraph(getViewCursor(), alignment);
  }

  public synchronized void alignParagraph(XTextRange cursor, 
          ParagraphAlignment alignment) 
          throws OfficeException {
    alignment.applyTo(cursor);
  }  
  
  /**
   * All four sides are always written. A side whose BorderLine or colour is null gets a zero
   * BorderLine (colour 0, all widths 0), which removes that border, so calling with an empty
   * CellBorder clears the border.
   */
  public void setBorder(Object obj, CellBorder border) throws OfficeException {
    if (border.top != null && border.top.color != null) {
      // The Java colour is turned into the office's integer colour value; inner and outer widths
      // and their distance are taken over as given.
      BorderLine bl = new BorderLine(OfficeUtils.getColorNumber(border.top.color),
              border.top.innerLineWidth, border.top.outerLineWidth, 
              border.top.lineDistance);
      OfficeUtils.setXPropertyValue(obj, "TopBorder", bl);
    } else {
      OfficeUtils.setXPropertyValue(obj, "TopBorder", 
              new BorderLine(0, (short)0, (short)0, (short)0));
    }

    if (border.bottom != null && border.bottom.color != null) {
      BorderLine bl = new BorderLine(OfficeUtils.getColorNumber(border.bottom.color),
              border.bottom.innerLineWidth, border.bottom.outerLineWidth, 
              border.bottom.lineDistance);
      OfficeUtils.setXPropertyValue(obj, "BottomBorder", bl);
    } else {
      OfficeUtils.setXPropertyValue(obj, "BottomBorder", 
              new BorderLine(0, (short)0, (short)0, (short)0));
    }

    if (border.left != null && border.left.color != null) {
      BorderLine bl = new BorderLine(OfficeUtils.getColorNumber(border.left.color),
              border.left.innerLineWidth, border.left.outerLineWidth, 
              border.left.lineDistance);
      OfficeUtils.setXPropertyValue(obj, "LeftBorder", bl);
    } else {
      OfficeUtils.setXPropertyValue(obj, "LeftBorder", 
              new BorderLine(0, (short)0, (short)0, (short)0));
    }

    if (border.right != null && border.right.color != null) {
      BorderLine bl = new BorderLine(OfficeUtils.getColorNumber(border.right.color),
              border.right.innerLineWidth, border.right.outerLineWidth, 
              border.right.lineDistance);
      OfficeUtils.setXPropertyValue(obj, "RightBorder", bl);
    } else {
      OfficeUtils.setXPropertyValue(obj, "RightBorder", 
              new BorderLine(0, (short)0, (short)0, (short)0));
    }
  }  
    
  public synchronized Font getFont() throws OfficeException {
    // Reads the font at the current view cursor position or selection.
    return getFont(getViewCursor());
  }
    
  public synchronized Font getFont(XTextRange cursor) throws OfficeException {
    return super.getFont(cursor);    
  }  
  
  public synchronized void formatText(CharacterFormat format) 
          throws OfficeException {
    // Applies the character format to the current view selection.
    formatText(getViewCursor(), format);
  }

  public synchronized void formatText(XTextRange cursor, CharacterFormat format) 
          throws OfficeException {
    format.applyTo(cursor);
  }  
  
  public synchronized void formatText(Color color) throws OfficeException {
    formatText(getViewCursor(), color);
  }
  
  public synchronized void formatText(XTextRange cursor, Color color) 
          throws OfficeException {
    super.formatText(cursor, color);
  }  
  
  public synchronized void formatTextBackground(Color color) throws OfficeException {
    // Writes CharBackColor, the character highlight, on the view cursor's range, not the paragraph
    // or page background.
    OfficeUtils.setXPropertyValue(getViewCursor(), 
            "CharBackColor", OfficeUtils.getColorNumber(color));    
  }
  
  public synchronized void formatTextBackground(XTextRange cursor, Color color) 
          throws OfficeException {
    OfficeUtils.setXPropertyValue(cursor, 
            "CharBackColor", OfficeUtils.getColorNumber(color));    
  }   
  
  public synchronized void formatText(Underline ul) throws OfficeException {
    // Underline is applied to the current view selection through the base class implementation.
    formatText(getViewCursor(), ul);
  }
  
  public synchronized void formatText(XTextRange cursor, Underline ul) 
          throws OfficeException {
    super.formatText(cursor, ul);    
  }  
  
  public synchronized void formatText(Font font) throws OfficeException {
    // The AWT font is applied to the current view selection through the base class.
    formatText(getViewCursor(), font);
  }
  
  public synchronized void formatText(XTextRange cursor, Font font) 
          throws OfficeException {
    super.formatText(cursor, font);    
  }  
  
  /**
   * Writes at the view cursor; not synchronized itself, but the overload it calls is.
   */
  public XTextViewCursor writeText(String text) {
    return writeText(text, getViewCursor());
  }
  
  public synchronized<T extends XTextRange> T writeText(String text, T cursor) {
    // setString replaces whatever the cursor covers; a collapsed cursor simply inserts the text.
    // The same cursor object is returned so calls can be chained.
    cursor.setString(text);
    return cursor;
  }
  
  public synchronized void replaceAll(String search, String replace) {
    XReplaceable replacer = query(XReplaceable.class, document);
    // Only the search and replace strings are set, so case sensitivity and the other options keep
    // the descriptor defaults; every match in the document is replaced.
    XReplaceDescriptor desc = replacer.createReplaceDescriptor();
    desc.setSearchString(search);
    desc.setReplaceString(replace);
    replacer.replaceAll(desc);
  }
  
  /**
   * Insert bookmark with specified name
   * @param bookmarkName name of the bookmark
   * @param range range to be bookmarked
   * @throws OfficeException
   * @throws IllegalArgumentException 
   */  
  public void insertBookmark(String bookmarkName, XTextRange range) 
          throws OfficeException, IllegalArgumentException {
    try {
      XMultiServiceFactory msf = query(XMultiServiceFactory.class, document);
      // The bookmark is created by the document's own factory, since text content can only be
      // inserted into the document that created it.
      Object bookmark = msf.createInstance("com.sun.star.text.Bookmark");
      XNamed xNamed = query(XNamed.class, bookmark);
      xNamed.setName(bookmarkName);
      XTextContent content = query(XTextContent.class, bookmark);
      // absorb true makes the bookmark span the given range instead of being a point mark at its
      // start.
      document.getText().insertTextContent(range, content, true);
    } catch(com.sun.star.lang.IllegalArgumentException ex) {
      IllegalArgumentException exx = new IllegalArgumentException(ex.getMessage());
      exx.initCause(ex);
      throw exx;
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }
  }

  /**
   * Not synchronized, unlike most methods that call it.
   */
  public XTextRange getBookmarkRange(String bookmark) throws OfficeException {
    XBookmarksSupplier supplier = query(XBookmarksSupplier.class, document);
    XNameAccess access = supplier.getBookmarks();
    Object bm = null;
    try {
      bm = access.getByName(bookmark);
    } catch (NoSuchElementException ex) {
      // An unknown name yields null rather than an exception; the callers turn null into their own
      // IllegalArgumentException.
      return null;
    } catch (WrappedTargetException ex) {
      throw new OfficeException(ex);
    }    
    XTextContent content = query(XTextContent.class, bm);
    // The anchor is the text range the bookmark marks; for a point bookmark it is empty.
    return content.getAnchor();
  }
  
  /**
   * Gets a text cursor which covers specified bookmark
   * @param bookmark
   * @return
   * @throws OfficeException
   * @throws IllegalArgumentException 
   */
  public synchronized XTextCursor getBookmarkCursor(String bookmark) throws 
          OfficeException, IllegalArgumentException {
    XTextRange range = getBookmarkRange(bookmark);
    if (range == null) {
      throw new IllegalArgumentException("bookmark not found: "+bookmark);
    }    
    // The cursor is created inside the text that owns the bookmark (body, frame or cell), so this
    // works for bookmarks outside the main text too.
    XTextCursor cursor = range.getText().createTextCursorByRange(range);    
    // Extending to the range end with selection on makes the cursor cover the whole bookmark, so
    // setString on it replaces the bookmarked text.
    cursor.gotoRange(range.getEnd(), true);
    return cursor;
  }
  
  public synchronized boolean hasBookmark(String bookmark) {
    // Looks the name up in the full list of bookmark names on each call.
    return Misc.isObjectIn(bookmark, (Object[])getBookmarks());
  }

  
  public synchronized String[] getBookmarks() {
    XBookmarksSupplier supplier = query(XBookmarksSupplier.class, document);
    XNameAccess access = supplier.getBookmarks();
    return access.getElementNames();    
  }
  
  public synchronized String getBookmarkText(String bookmark) 
          throws OfficeException, IllegalArgumentException {
    XTextRange range = getBookmarkRange(bookmark);
    if (range == null) {
      throw new IllegalArgumentException("unknown bookmark: "+bookmark);
    }
    // Returns the text inside the bookmark; a point bookmark gives an empty string.
    return range.getString();
  }
  
  public synchronized void setBookmarkText(String bookmark, String text) 
          throws OfficeException, IllegalArgumentException {
    XTextRange range = getBookmarkRange(bookmark);
    if (range == null) {
      throw new IllegalArgumentException("unknown bookmark: "+bookmark);
    }
    // Replaces the text inside the bookmark range; the text is written into the bookmark's anchor
    // range.
    range.setString(text);
  }
  
  /**
   * Insert a file at a specified location into document
   * @param file
   * @throws OfficeException
   */  
  public synchronized void insertFileAt(File file, XTextRange cursor) 
          throws OfficeException, IllegalArgumentException {
    try {
      // A File always yields a valid file: URL, so the MalformedURLException branch is rethrown
      // unchecked.
      insertUrlAt(file.toURI().toURL(), cursor);
    } catch (MalformedURLException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Insert the document at a URL at a specified location into document
   * @param url
   * @throws OfficeException
   */  
  public synchronized void insertUrlAt(URL url, XTextRange cursor) 
          throws OfficeException, IllegalArgumentException {
    try {
      XDocumentInsertable insertable = query(XDocumentInsertable.class, cursor);
      // Plain ranges such as bookmark anchors may not support XDocumentInsertable; then a text
      // cursor collapsed to the range start is used, so the document is inserted at the start and
      // the range text is kept.
      if (insertable == null) {
        insertable = query(XDocumentInsertable.class, 
                cursor.getText().createTextCursorByRange(cursor.getStart()));
      }
      // The Java URL is converted into the office's URL form before loading.
      insertable.insertDocumentFromURL(OfficeUtils.translateUrlToUno(url.toExternalForm()), 
              OfficeUtils.makePropertyValues(null));
    } catch (com.sun.star.lang.IllegalArgumentException ex) {
      throw new IllegalArgumentException(ex);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }
  }  
  
  /**
   * Insert content at a specified location into document.
   * Accepts files, url's, inputstreams, images or byte arrays thereof.
   * Html file are automatically recognized when content starts with 
   * HTML tag.
   * 
   * All other valid object types are by default written as text.
   * 
   * @param content
   * @throws OfficeException
   * @throws IOException 
   */  
  public synchronized void insertContent(Object content, XTextRange cursor) 
          throws OfficeException, IOException {
    
    // null is treated as an empty string, so with a selected range the selection is cleared.
    content = (content == null) ? "" : content;
    if (content instanceof byte[]) {
      // Byte arrays are wrapped so they take the same stream path as InputStream content below.
      content = new ByteArrayInputStream((byte[])content);      
    }
    
    if (content instanceof File) {
      insertFileAt((File)content, cursor);
    } else if (content instanceof URL) {
      insertUrlAt((URL)content, cursor);
    } else if (content instanceof Image) {
      // Images are inserted inline as characters at the cursor.
      insertImage((Image)content, cursor, AnchorType.AS_CHARACTER);
    } else if (content instanceof InputStream) {
      insertContent((InputStream)content, cursor);
    } else {
      String txt = content.toString();
      // Text of at least 8 characters whose first 6 characters are "<html>" in any case is
      // inserted as a UTF-8 stream so the office can import it as HTML; for example
      // "<HTML><body>x" takes this path, while "<html>" alone (6 characters) is written as plain
      // text.
      if (txt.length() >= 8 && txt.substring(0, 6).equalsIgnoreCase("<html>")) {
        insertContent(new ByteArrayInputStream(content.toString().getBytes("UTF-8")), cursor);
      } else {
        writeText(txt, cursor);
      }
    }
  }
  
  /**
   * Inserts string as document content (via stream) at given position
   * @param content
   * @param cursor
   * @throws OfficeException
   * @throws IllegalArgumentException
   * @throws IOException 
   */
  public synchronized void insertContent(String content, XTextRange cursor) 
          throws OfficeException, IllegalArgumentException, IOException {
    // getBytes() without a charset uses the platform default charset. A String argument whose
    // static type is String reaches this overload and not the Object one, so the HTML check there
    // is skipped.
    ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes());
    insertContent(stream, cursor);
  }
  
  /**
   * Insert input stream at a specified location into document
   * @param in
   * @throws OfficeException
   * @throws IOException 
   */  
  public synchronized void insertContent(InputStream in, XTextRange cursor) 
          throws OfficeException, IllegalArgumentException, IOException {
    try {
      // Same fallback as insertUrlAt: a collapsed cursor at the range start is used when the range
      // itself cannot insert documents.
      XDocumentInsertable insertable = query(XDocumentInsertable.class, cursor);
      if (insertable == null) {
        insertable = query(XDocumentInsertable.class, 
                cursor.getText().createTextCursorByRange(cursor.getStart()));
      }
      Properties props = new Properties();
      // The Java stream is wrapped for the office and passed as the "InputStream" property;
      // "private:stream" tells the office to read from that property instead of a URL. The stream
      // is not closed here, so the caller keeps ownership of it.
      props.put("InputStream", new OOInputStream(in));
      insertable.insertDocumentFromURL("private:stream", 
              OfficeUtils.makePropertyValues(props));
    } catch (com.sun.star.lang.IllegalArgumentException ex) {
      throw new IllegalArgumentException(ex);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }
  }  
  
  /**
   * Returns the full field master names including their service prefix, unlike getUserFieldNames,
   * which strips it.
   */
  public synchronized String[] getFieldNames() {
    XTextFieldsSupplier supplier = query(XTextFieldsSupplier.class, document);
    XNameAccess masters = supplier.getTextFieldMasters();
    return masters.getElementNames();
  }
    
  /**
   * Places image at given cursor position
   * @param file
   * @param at 
   * @return java star office object
   * @throws OfficeException 
   */
  public Object insertImage(File file, XTextRange cursor, AnchorType at) 
          throws OfficeException {
    return insertImage(file, cursor, at, null);
  }  
  
  public Object insertImage(File file, XTextRange cursor, AnchorType at, 
          Map<?,?> props) throws OfficeException {    
    try {
      // A File always converts to a valid URL, so the checked exception is rethrown unchecked.
      return insertImage(file.toURI().toURL(), cursor, at, props);
    } catch (MalformedURLException ex) {      
      throw new RuntimeException(ex);
    }
  }
  
  public Object insertImage(URL url, XTextRange cursor, AnchorType at, 
          Map<?,?> props) throws OfficeException, IllegalArgumentException {
    // The one-argument-shorter overloads end here as linked, not embedded, images.
    return insertImage(url, cursor, at, false, props);
  }

  /**
   * Places image at given cursor position
   * @param file
   * @param at 
   * @return java star office object
   * @throws OfficeException 
   */
  public Object insertImage(File file, XTextRange cursor, 
          AnchorType at, boolean embed) throws OfficeException, MalformedURLException {
    return insertImage(file, cursor, at, embed, null);
  }  
  
  public Object insertImage(File file, XTextRange cursor, AnchorType at, 
          boolean embed, Map<?,?> props) throws OfficeException, MalformedURLException {
    // Embedding is left to the caller; with embed true the graphic is copied into the document.
    return insertImage(file.toURI().toURL(), cursor, at, embed, props);
  }
    
  /**
   * Inserts a Java AWT image at the given cursor position
   * The image will be converted into a temporary PNG file
   * @param image
   * @return
   * @throws OfficeException
   * @throws IOException 
   */
  public Object insertImage(Image image, XTextRange cursor, AnchorType at) 
          throws OfficeException, IOException {
    return insertImage(image, cursor, at, null);
  }
  
  public synchronized Object insertImage(Image image, XTextRange cursor, 
          AnchorType at, Map<?,?> props) throws OfficeException, IOException {    
    // The image must go through a file because the URL-based overload loads graphics by URL.
    File file = File.createTempFile("oojimg", ".png");
    try {
      BufferedImage bi = ImageUtils.renderImage(image);
      
      // A caller-supplied map is used directly, so it gains the Width and Height entries added
      // below.
      if (props == null) {
        props = new Properties();
      }
      // The size is derived from the rendered pixel dimensions and converted with translateToMM;
      // explicit Width or Height entries win. The raw Map cast is needed because a Map<?,?> cannot
      // accept puts.
      if (!props.containsKey("Width")) {
        ((Map) props).put("Width", OfficeUtils.translateToMM(bi.getWidth()));
      }
      if (!props.containsKey("Height")) {
        ((Map) props).put("Height", OfficeUtils.translateToMM(bi.getHeight()));
      }
      
      ImageIO.write(bi, "png", file);
      file.deleteOnExit();
      // embed true copies the graphic into the document, so the temp file can be deleted after
      // insertion.
      return insertImage(file, cursor, at, true, props);
    } finally {
      // The temp file is deleted in finally whether or not insertion worked; deleteOnExit above
      // covers the case where this delete fails.
      file.delete();
    }
  }
  
  /**
   * Inserts an image at specified position into document
   * @param url
   * @param cursor
   * @param at
   * @param embed
   * @param props
   * @return
   * @throws IllegalArgumentException
   * @throws OfficeException 
   */
  public synchronized Object insertImage(URL url, XTextRange cursor, 
          AnchorType at, boolean embed, Map<?,?> props) 
          throws OfficeException {   
    return insertImage(url, cursor, at, embed, props, null);
  }  
  
  /**
   * Inserts an image at specified position into document
   * @param url
   * @param cursor
   * @param at
   * @param embed
   * @param props
   * @return
   * @throws IllegalArgumentException
   * @throws OfficeException 
   */
  public synchronized Object insertImage(URL url, XTextRange cursor, 
          AnchorType at, boolean embed, Map<?,?> props, String name) 
          throws OfficeException {   
    // A null cursor means the image goes to the current view cursor position.
    cursor = (cursor == null) ? getViewCursor() : cursor;
    Object oGraphic = null;
    boolean absorb = true;    
    XNameContainer names = null;
    // The class name plus a random UUID gives a key that cannot clash with other entries of the
    // bitmap table, even when several images are inserted concurrently.
    String tmpID = getClass().getName() + UUID.randomUUID();
    try {            
      XMultiServiceFactory msf = query(XMultiServiceFactory.class, document);
      
      oGraphic = msf.createInstance("com.sun.star.text.TextGraphicObject");
      XPropertySet xps = query(XPropertySet.class, oGraphic);          
      // Anchor, link URL and a vertical offset of 0 are set first; caller properties are applied
      // after them and can therefore override any of the three.
      xps.setPropertyValue("AnchorType", at.getValue());
      xps.setPropertyValue("GraphicURL", OfficeUtils.translateUrlToUno(url.toExternalForm()));
      xps.setPropertyValue("VertOrientPosition", new Integer(0));
      if (props != null) {
        for (Object key : props.keySet()) {
          // Each key's string form is used as the property name; an unknown name or wrong value
          // type throws and aborts the insertion.
          xps.setPropertyValue(key.toString(), props.get(key));
        }
      }
      
      if (embed) {
        names = query(XNameContainer.class, 
                msf.createInstance("com.sun.star.drawing.BitmapTable"));                
        // The graphic is put into a document-level bitmap table under a one-off key. The bitmap
        // read back replaces the external graphic, so the object holds a document-internal copy
        // and not a link to the source file or URL.
        names.insertByName(tmpID, 
                OfficeUtils.translateUrlToUno(url.toExternalForm()));
        // The bitmap table resolves the URL when the entry is added; that graphic replaces the
        // linked one on the object.
        xps.setPropertyValue("Graphic", query(XGraphic.class, names.getByName(tmpID)));
      }      
      XTextContent content = query(XTextContent.class, oGraphic); 
      // absorb true replaces the text the cursor covers with the graphic; with a collapsed cursor
      // it is simply inserted.
      cursor.getText().insertTextContent(cursor, content, absorb);            
    } catch (com.sun.star.lang.IllegalArgumentException ex) {
      // Listed before the general UNO exception because it is a subclass of it; bad property names
      // or values end up here.
      throw new IllegalArgumentException(ex); 
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    } finally {
      // The temporary table entry is always removed, also on failure, so only the graphic object
      // keeps the bitmap; a missing entry is ignored.
      if (names != null) {
        try {          
          names.removeByName(tmpID);
        } catch (NoSuchElementException ignore) {        
        } catch (WrappedTargetException ex) {
          throw new OfficeException(ex);
        }
      }
    }
    if (name != null) {
      // The name is set after insertion; it is the name under which getImageObject, getImage and
      // deleteImage find the graphic.
      query(XNamed.class, oGraphic).setName(name);
    }
    return oGraphic;
  }  
  
  public synchronized boolean isEmbeddedImage(String imageName) throws OfficeException {
    try {
      XTextGraphicObjectsSupplier  supplier = query(XTextGraphicObjectsSupplier.class, document);
      XNameAccess access = supplier.getGraphicObjects();
      Object oGraphic = access.getByName(imageName);
      XPropertySet ps = query(XPropertySet.class, oGraphic);  
      // An unknown image name becomes an IllegalArgumentException, consistent with getImageObject.
      // GraphicURL is no longer readable: the graphic itself tells whether it is linked.
      XPropertySet gps = query(XPropertySet.class, ps.getPropertyValue("Graphic"));
      // Embedded means the graphic is not linked, so true is returned when Linked is false.
      return !AnyConverter.toBoolean(gps.getPropertyValue("Linked"));
    } catch (NoSuchElementException ex) {
      throw new IllegalArgumentException(ex);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }
  }
  
  /**
   * Deletes image with given name from document.
   * @param imageName
   * @throws IllegalArgumentException
   * @throws OfficeException 
   */
  public synchronized void deleteImage(String imageName) 
          throws IllegalArgumentException, OfficeException {
    // An unknown name is already reported by getImageObject as IllegalArgumentException.
    Object img = getImageObject(imageName);        
    XTextContent content = query(XTextContent.class, img);
    try {
      // The graphic is removed through the main text; NoSuchElementException from the removal is
      // reported the same way as an unknown name.
      getDocument().getText().removeTextContent(content);
    } catch (NoSuchElementException ex) {
      throw new IllegalArgumentException(ex);
    }
  }
  
  public synchronized Object getImageObject(String imageName) 
          throws OfficeException, IllegalArgumentException {
    XTextGraphicObjectsSupplier  supplier = query(XTextGraphicObjectsSupplier.class, document);
    XNameAccess access = supplier.getGraphicObjects();
    try {
      // Returns the raw graphic object; callers query XPropertySet or XTextContent from it.
      return access.getByName(imageName);
    } catch (NoSuchElementException ex) {
      throw new IllegalArgumentException(ex);
    } catch (WrappedTargetException ex) {
      throw new OfficeException(ex);
    }  
  }
  
  public synchronized BufferedImage getImage(String imageName) 
          throws OfficeException, IOException, IllegalArgumentException {
    try {
      XPropertySet ps = query(XPropertySet.class, getImageObject(imageName));
      XGraphic graphic = query(XGraphic.class, ps.getPropertyValue("Graphic"));
      XPropertySet gps = query(XPropertySet.class, graphic);
      // Embedded graphics are read from their in-memory bitmap: the DIB bytes are decoded by
      // ImageIO, which returns null if no reader recognises the data.
      if (!AnyConverter.toBoolean(gps.getPropertyValue("Linked"))) {
        XBitmap bitmap = query(XBitmap.class, graphic);
        InputStream in = new ByteArrayInputStream(bitmap.getDIB());
        return ImageIO.read(in);
      }
      // Linked graphics are read again from their origin, whose UNO URL is converted back into a
      // Java URL; that source must still be reachable.
      URL url = new URL(OfficeUtils.translateUnoToUrl(AnyConverter.toString(gps.getPropertyValue("OriginURL"))));
      return ImageIO.read(url);
    } catch (WrappedTargetException ex) {
      throw new OfficeException(ex);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }    
  }

  
  
  /**
   * Returns array of all image names currently in document
   * @return 
   */
  public synchronized String[] getImageNames() {
    // Names come from the document's graphic objects, the same names getImageObject accepts.
    XTextGraphicObjectsSupplier  supplier = query(XTextGraphicObjectsSupplier.class, document);
    XNameAccess access = supplier.getGraphicObjects();
    return access.getElementNames();
  }
  
  /**
   * Returns array of all user field names in active document
   * @return user field names
   */  
  public synchronized String[] getUserFieldNames() {
    XTextFieldsSupplier supplier = query(XTextFieldsSupplier.class, document);
    XNameAccess masters = supplier.getTextFieldMasters();    
    ArrayList<String> list = new ArrayList<String>();
    for (String s : masters.getElementNames()) {
      // Only user field masters are kept, and the prefix is stripped; for example
      // "com.sun.star.text.fieldmaster.User.Total" becomes "Total", while masters of other field
      // types are skipped.
      if (s.startsWith(USER_FIELD_PREFIX)) {
        list.add(s.substring(USER_FIELD_PREFIX.length()));
      }    
    }
    return list.toArray(new String[list.size()]);
  }
  
  /**
   * Returns map of all fields and their current content from document
   * @return
   * @throws OfficeException 
   */
  public synchronized Map<String,String> getUserFieldContent() throws OfficeException {
    try {
      XTextFieldsSupplier supplier = query(XTextFieldsSupplier.class, document);
      XNameAccess masters = supplier.getTextFieldMasters();    
      HashMap<String, String> map = new HashMap<String, String>();
      for (String name : masters.getElementNames()) {
        if (name.startsWith(USER_FIELD_PREFIX)) {
          Object field = masters.getByName(name);
          XPropertySet set = query(XPropertySet.class, field);
          // The Content value is cast to String, so a non-string content would fail with
          // ClassCastException here, unlike the toString used in getFieldText.
          String content = (String)set.getPropertyValue("Content");
          // The map key is the short name, the same form that setUserFieldContent expects.
          map.put(name.substring(USER_FIELD_PREFIX.length()), content);
        }
      }
      return map;      
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }
  }
  
  /**
   * Get current text of field with given name
   * @param fieldName
   * @return
   * @throws OfficeException
   * @throws IllegalArgumentException 
   */
  public synchronized String getFieldText(String fieldName) throws OfficeException, IllegalArgumentException {
    try {
      XTextFieldsSupplier supplier = query(XTextFieldsSupplier.class, document);
      XNameAccess masters = supplier.getTextFieldMasters();    
      // Expects the full master name as returned by getFieldNames; getUserFieldText below adds the
      // user prefix itself.
      Object field = masters.getByName(fieldName);
      XPropertySet set = query(XPropertySet.class, field);
      return set.getPropertyValue("Content").toString();
    } catch (NoSuchElementException ex) {
      throw new IllegalArgumentException("no such user field: " + fieldName);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }    
  }
  
  /**
   * Get current text of user field with given name
   * @param userFieldName
   * @return
   * @throws OfficeException
   * @throws IllegalArgumentException 
   */
  public synchronized String getUserFieldText(String userFieldName) throws OfficeException, IllegalArgumentException {
    try {
      XTextFieldsSupplier supplier = query(XTextFieldsSupplier.class, document);
      XNameAccess masters = supplier.getTextFieldMasters();    
      // The prefix is added here, so callers pass the short name such as "Total".
      Object field = masters.getByName(USER_FIELD_PREFIX + userFieldName);
      XPropertySet set = query(XPropertySet.class, field);
      return set.getPropertyValue("Content").toString();
    } catch (NoSuchElementException ex) {
      throw new IllegalArgumentException("no such user field: " + userFieldName);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }    
  }
  
  /**
   * Sets current text of given user field
   * @param userFieldName
   * @param text
   * @throws OfficeException
   * @throws IllegalArgumentException 
   */
  public synchronized void setUserFieldText(String userFieldName, String text) 
          throws OfficeException, IllegalArgumentException {
    // Delegates with the full master name, so unknown names and the placeholder step are handled
    // by setFieldText.
    setFieldText(USER_FIELD_PREFIX + userFieldName, text);
  }
  
  /**
   * Sets current text of given field
   * @param fieldName
   * @param text
   * @throws OfficeException
   * @throws IllegalArgumentException 
   */
  public synchronized void setFieldText(String fieldName, String text) 
          throws OfficeException, IllegalArgumentException {
    XTextFieldsSupplier supplier = query(XTextFieldsSupplier.class, document);
    XNameAccess masters = supplier.getTextFieldMasters();
    try {
      Object field = masters.getByName(fieldName);
      XPropertySet set = query(XPropertySet.class, field);
      // empty content is preceded by a placeholder text
      if (text == null || text.isEmpty()) {
        // The recursive call goes only one level deep because "tmp" is not empty; it also sets
        // that content and refreshes the fields before the empty value is written below.
        setFieldText(fieldName, "tmp");
      }
      set.setPropertyValue("Content", text);
    } catch (NoSuchElementException ex) {
      throw new IllegalArgumentException("no such field: " + fieldName);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    } 
    // Fields shown in the text are refreshed after each change, so they display the new content.
    refreshFields();  
  }
    
  public synchronized void setUserFieldContent(Map<?,?> fields) throws OfficeException {
    XTextFieldsSupplier supplier = query(XTextFieldsSupplier.class, document);
    XNameAccess masters = supplier.getTextFieldMasters(); 
    // Each key's string form is used as the short user-field name; null keys are skipped.
    for (Object key : fields.keySet()) {      
      if (key == null) {
        continue;
      }
      try {
        Object field = masters.getByName(
                USER_FIELD_PREFIX+key);
        XPropertySet set = query(XPropertySet.class, field);
        Object value = fields.get(key);
        // A null value is written as an empty string.
        String str = (value == null) ? "" : value.toString();
        if (str.isEmpty()) { 
          // Same placeholder step as setFieldText, done through the public setter, which refreshes
          // all fields as well.
          setUserFieldText(key.toString(), "tmp");
        }
        set.setPropertyValue("Content", str);
      } catch (NoSuchElementException ex) {
        // unknown fields are skipped
      } catch(com.sun.star.uno.Exception ex) {
        throw new OfficeException(ex);
      }  
    }
    // All remaining fields are refreshed once after the loop instead of after each key.
    refreshFields();
  }
  
  public void refreshFields() {
    XTextFieldsSupplier supplier = query(XTextFieldsSupplier.class, document);
    XEnumerationAccess fieldAccess = supplier.getTextFields();
    XRefreshable refreshable = query(XRefreshable.class, fieldAccess);
    // Recomputes the values of all text fields in the document so they show the current master
    // contents.
    refreshable.refresh();    
  }
  
  public List<XTextFrame> getTextFrames() throws OfficeException {
    XTextFramesSupplier fs = query(XTextFramesSupplier.class, getDocument());
    XNameAccess xs = fs.getTextFrames();
    ArrayList<XTextFrame> list = new ArrayList<XTextFrame>();
    try {
      for (String name : xs.getElementNames()) {
        // Frames are added in the order of getElementNames, and the container is fetched again for
        // each name.
        list.add(query(XTextFrame.class, fs.getTextFrames().getByName(name)));
      }    
      return list;
    } catch (NoSuchElementException ex) {
      throw new OfficeException(ex);
    } catch (WrappedTargetException ex) {
      throw new OfficeException(ex);
    }
  }
  
  public synchronized void setBackgroundColor(Color c) throws OfficeException {
    try {
      // get Supplier for styles
      XStyleFamiliesSupplier xSupplier = query(XStyleFamiliesSupplier.class, document);
      XNameAccess xNameAccess = xSupplier.getStyleFamilies();
      
      // get Container for page styles
      XNameContainer xPageStyleCollection = query(XNameContainer.class, 
                xNameAccess.getByName("PageStyles"));
      
      // Only the "Standard" page style is changed, so pages that use other page styles keep their
      // background.
      XPropertySet xPropertySet = query(XPropertySet.class, 
              xPageStyleCollection.getByName("Standard"));
      
      xPropertySet.setPropertyValue("BackColor", OfficeUtils.getColorNumber(c));
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }
  }  
  
  /**
   * Sets watermark for standard page style
   * @param imageFile
   * @throws OfficeException
   * @throws MalformedURLException 
   */
  public synchronized void setWatermark(File imageFile) throws OfficeException, MalformedURLException {
    setWatermark(imageFile, "Standard");
  }
  
  /**
   * Sets watermark for specified page style
   * @param imageFile
   * @param pageStyle
   * @throws OfficeException
   * @throws MalformedURLException 
   */
  public synchronized void setWatermark(File imageFile, String pageStyle) 
          throws OfficeException, MalformedURLException {    
    setWatermark(imageFile.toURI().toURL(), pageStyle);
  }  
  
  public synchronized void setWatermark(URL url, String pageStyle) throws OfficeException {    
    try {
      // get Supplier for styles
      XStyleFamiliesSupplier xSupplier = query(XStyleFamiliesSupplier.class, document);
      XNameAccess xNameAccess = xSupplier.getStyleFamilies();
      
      // get Container for page styles
      XNameContainer xPageStyleCollection = query(XNameContainer.class, 
                xNameAccess.getByName("PageStyles"));
      
      XPropertySet xPropertySet = query(XPropertySet.class, 
              xPageStyleCollection.getByName(pageStyle));
      // The page style gets a link to the image URL, not an embedded copy, so the image must stay
      // reachable.
      xPropertySet.setPropertyValue("BackGraphicURL", 
              OfficeUtils.translateUrlToUno(url.toExternalForm()));      
      // The background graphic is centred on the page.
      xPropertySet.setPropertyValue("BackGraphicLocation", 
              GraphicLocation.MIDDLE_MIDDLE);    
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }
  }
  
  /**
   * Sets watermark for standard page style
   * @param image java image
   * @throws OfficeException
   * @throws IOException 
   */
  public synchronized void setWatermark(Image image) 
          throws OfficeException, IOException { 
    setWatermark(image, "Standard");
  }
  
  /**
   * Sets watermark for custom page style
   * @param image image
   * @param pageStyle page style name
   * @throws OfficeException
   * @throws IOException 
   */
  public synchronized void setWatermark(Image image, String pageStyle) 
          throws OfficeException, IOException {
    // The image is written to a temp PNG because the bitmap table loads graphics by URL.
    File file = File.createTempFile("oojimg", ".png");
    XNameContainer names = null;
    String tmpID = getClass().getName() + UUID.randomUUID();
    
    try {          
      BufferedImage bi = ImageUtils.renderImage(image);
      ImageIO.write(bi, "png", file);
      // deleteOnExit acts as a fallback; the file is already deleted in finally below.
      file.deleteOnExit();    
      // get Supplier for styles
      XStyleFamiliesSupplier xSupplier = query(XStyleFamiliesSupplier.class, document);
      XNameAccess xNameAccess = xSupplier.getStyleFamilies();      

      // get Container for page styles
      XNameContainer xPageStyleCollection = query(XNameContainer.class, 
                xNameAccess.getByName("PageStyles"));

      XPropertySet xPropertySet = query(XPropertySet.class, 
              xPageStyleCollection.getByName(pageStyle));
      // The location is set before the graphic so the background is placed centred once it is
      // assigned.
      xPropertySet.setPropertyValue("BackGraphicLocation", 
              GraphicLocation.MIDDLE_MIDDLE);
      
      XMultiServiceFactory msf = query(XMultiServiceFactory.class, document);
      names = query(XNameContainer.class, 
              msf.createInstance("com.sun.star.drawing.BitmapTable"));
      // Same embedding approach as insertImage: the page style gets the bitmap table's bitmap,
      // not the temp file's URL, so the file can be deleted afterwards.
      names.insertByName(tmpID, OfficeUtils.translateUrlToUno(
              file.toURI().toURL().toExternalForm()));
      xPropertySet.setPropertyValue("BackGraphic", query(XGraphic.class, names.getByName(tmpID)));
    } catch (com.sun.star.lang.IllegalArgumentException ex) {
      throw new IllegalArgumentException(ex);
    } catch (com.sun.star.uno.Exception ex) { 
      throw new OfficeException(ex);
    } finally {
      // The temp file and the temporary bitmap-table entry are both removed on every path; the
      // page style keeps the embedded bitmap.
      file.delete();
      if (names != null) {
        try {          
          names.removeByName(tmpID);
        } catch (NoSuchElementException ignore) {        
        } catch (WrappedTargetException ex) {
          throw new OfficeException(ex);
        }
      }      
    }
  }
  
  public synchronized String getClipboardAsString() throws OfficeException {
    try {
      // The clipboard service is created from the connection's context; it does not depend on this
      // document.
      XMultiComponentFactory mcf = OfficeConnector.getContext().getServiceManager();
      Object oClipboard = mcf.createInstanceWithContext(
              "com.sun.star.datatransfer.clipboard.SystemClipboard", 
              OfficeConnector.getContext());
      XClipboard xClipboard = query(XClipboard.class, oClipboard);
      XTransferable xTransferable = xClipboard.getContents();      
      DataFlavor[] flavors = xTransferable.getTransferDataFlavors();
      // Only the exact MIME string "text/plain;charset=utf-16" is accepted; any other flavour, or
      // a differently written MIME type, is not matched.
      String type = "text/plain;charset=utf-16";
      DataFlavor flavor = null;
      for (int i=0; i<flavors.length; i++) {
        if (flavors[i].MimeType.equals(type)) {
          flavor = flavors[i];
          break;
        }
      }
      if (flavor == null) {
        // null means the clipboard holds no plain-text UTF-16 flavour, for example only an image.
        return null;
      }
      Object data = xTransferable.getTransferData(flavor);
      // The transfer data is converted to a Java string.
      return AnyConverter.toString(data);
    } catch(com.sun.star.uno.Exception ex) {
      throw new OfficeException(ex);
    }
  }

  @Override
  public synchronized OOWriter append(CharSequence csq) {
    // Moves the shared view cursor to the end of the main text first, so every append lands after
    // the existing content.
    gotoEnd();
    // The view cursor is collapsed after gotoEnd, so writeText inserts here instead of replacing
    // anything.
    writeText(csq.toString());
    return this;
  }
    
  @Override
  public OOWriter append(CharSequence csq, int start, int end) throws IOException  {
    // Standard Appendable semantics: start is inclusive and end exclusive, and bad bounds throw
    // from subSequence.
    return append(csq.subSequence(start, end));
  }

  @Override
  public OOWriter append(char c) throws IOException  {
    // A single character is wrapped as a one-character string and goes through the same
    // end-of-document path.
    return append(new String(new char[] {c}));
  }
}
