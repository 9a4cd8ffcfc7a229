package com.lanrerel.ooffice;

import com.sun.star.beans.PropertyValue;
import com.sun.star.lang.XComponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

/**
 * An office Draw document.
 *
 */
public class OODraw extends AbstractOfficeDocument {
  private XComponent component;

  /**
   * Create a new office Draw document from an XComponent
   *
   * @param component
   */
  public OODraw(XComponent component) {
    this.component = component;
  }

  /**
   * Create a new office Draw document from scratch that is visible
   *
   * @throws com.lanrerel.ooffice.OfficeException
   */
  public OODraw() throws OfficeException {
    this(false);
  }

  /**
   * Create a new empty draw document from scratch
   *
   * @param hidden Whether to hide the document
   * @throws com.lanrerel.ooffice.OfficeException
   */
  public OODraw(boolean hidden) throws OfficeException {
    try {
      PropertyValue[] pv = new PropertyValue[1];
      pv[0] = new PropertyValue();
      pv[0].Name = "Hidden";
      pv[0].Value = (hidden);

      // getDocumentType is called while the object is being constructed, so a subclass override
      // decides which kind of document is created. Its type string serves as the load URL for a
      // new, empty document.
      String docType = getDocumentType().getTypeString();
      // Search flags 0 and the "_blank" frame open the document in a new window rather than
      // reusing one. Any failure, including runtime exceptions, surfaces as OfficeException.
      this.component = OfficeUtils.getComponentLoader().loadComponentFromURL(
          docType, OfficeUtils.TargetFrame._blank.name(), 
          0, pv);
    } catch (Exception ex) {
      throw new OfficeException(ex);
    }
  }

  /**
   * Load a draw document from a URL as a template
   *
   * @param url The URL to the document
   * @param hidden not used
   * @throws OfficeException, IOException
   */
  public OODraw(URL url, boolean hidden) throws OfficeException, IOException {
    // The hidden argument has no effect here. The document opens as a template, so it becomes an
    // untitled copy rather than the file itself.
    Properties props = new Properties();
    props.put("AsTemplate", Boolean.TRUE);
    this.component = OfficeUtils.loadDocument(XComponent.class, url, props, OfficeUtils.TargetFrame._blank, 0);
  }

  /**
   * Load a document from an InputStream
   * 
   * @param in the InputStream
   * @param props the load properties
   * @throws com.lanrerel.ooffice.OfficeException
   * @throws IOException
   */
  public OODraw(InputStream in, Map<?, ?> props) throws OfficeException, IOException {
    this.component = OfficeUtils.loadDocument(XComponent.class, in,
        props, OfficeUtils.TargetFrame._blank, 0);
  }

  /**
   * Load a document from a file
   * 
   * @param file the file to load
   * @param props the load properties
   * @throws com.lanrerel.ooffice.OfficeException
   * @throws IOException
   */
  public OODraw(File file, Map<?, ?> props) throws OfficeException, IOException {
    // A file is loaded through its file URL, so it takes the same path as any other URL.
    this(file.toURI().toURL(), props);
  }

  /**
   * Load a document from a URL
   * 
   * @param url the document URL
   * @param props the load properties
   * @throws com.lanrerel.ooffice.OfficeException
   * @throws IOException
   */
  public OODraw(URL url, Map<?, ?> props) throws OfficeException, IOException {
    this.component = OfficeUtils.loadDocument(XComponent.class, url,
        props, OfficeUtils.TargetFrame._blank, 0);
  }
  
  /**
   * Return the current active draw document
   *
   * @return the currently active OODraw
   * @throws OfficeException
   */
  public static OODraw getActiveDocument() throws OfficeException {
    // No type check is made here: whatever component is active gets wrapped as a drawing.
    XComponent comp = OfficeUtils.query(XComponent.class,
            OfficeUtils.getActiveComponent());
    return new OODraw(comp);
  }

  /**
   * Load a draw document
   *
   * @param file the file to load
   * @param hidden Whether to hide the document
   * @return the document
   * @throws com.lanrerel.ooffice.OfficeException
   * @throws IOException
   */
  public static OODraw load(File file, boolean hidden) throws OfficeException, IOException {
    return load(file.toURI().toURL(), hidden);
  }

  /**
   * Load a draw document
   *
   * @param url the document URL
   * @param hidden Whether to hide the document
   * @return the document
   * @throws com.lanrerel.ooffice.OfficeException
   * @throws IOException
   */
  public static OODraw load(URL url, boolean hidden) throws OfficeException, IOException {
    Properties props = new Properties();
    // "Hidden" is only set when true, so a visible load passes empty properties.
    if (hidden) {
      props.put("Hidden", hidden);
    }
    // Properties is a Map, so this resolves to the (URL, Map) constructor, not the (URL, boolean)
    // template one.
    return new OODraw(url, props);
  }

  /**
   * @return the type of document
   */
  @Override
  public OODocType getDocumentType() {
    return OODocType.DRAWING;
  }

  /**
   * @return the base XComponent
   */
  @Override
  public XComponent getXComponent() {
    return this.component;
  }
}
