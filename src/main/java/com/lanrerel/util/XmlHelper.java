/*
 * Wraps one DOM element and provides tag lookups, text and binary content edits, subtree copying
 * between documents, and string or stream output through a JAXP transformer. Most parsing here
 * goes through getDocumentBuilderFactory, which turns off external entity and DTD loading where
 * the parser supports it. The constructor that takes its own DocumentBuilder is an exception.
 * XMLSerializable objects move in and out by exporting to a byte buffer and reparsing it, so
 * append, readIntoXMLSerializable and toXmlString all exchange UTF-8 XML bytes. The other half
 * wraps the java.beans XMLEncoder and XMLDecoder for bean XML, using a process-wide table of
 * persistence delegates and a checker that vets bean XML against allowed classes, properties and
 * methods.
 */
package com.lanrerel.util;

import com.lanrerel.Warning;
import com.lanrerel.io.Data;
import com.lanrerel.io.XMLSerializable;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Expression;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PersistenceDelegate;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlHelper implements DetailedString, Serializable, Wrapped<Element>, XMLSerializable {

  private static final long serialVersionUID = 7559019827044463576L;
  /**
   * Shared by every caller in the JVM. getPersistenceDelegates returns this table itself, and
   * serializeXML(Object) and serializeXML(Object, boolean) install whatever it holds on each new
   * encoder for objects that are not XMLSerializable.
   */
  private static final Hashtable<Class<?>, PersistenceDelegate> defaultDelegates = new Hashtable<Class<?>, PersistenceDelegate>();
  /**
   * Not final because importXML replaces it with the root of newly parsed XML, so an Element
   * obtained earlier from getElement keeps pointing at the old tree.
   */
  private Element element;

  public XmlHelper(URL url) throws SAXException, IOException, ParserConfigurationException { this(new InputSource(url.openStream())); }
  
  public XmlHelper(String sourceXml) throws SAXException, IOException, ParserConfigurationException { this(new InputSource(new StringReader(sourceXml))); }

  /**
   * Every parsing constructor ends in the Element constructor, so a parse failure throws before
   * any wrapper exists.
   */
  public XmlHelper(InputSource source) throws SAXException, IOException, ParserConfigurationException {
    this(createElement(source));
  }

  /**
   * Uses the given builder exactly as the caller configured it, so the entity and DTD settings of
   * getDocumentBuilderFactory apply only if the caller built it that way.
   */
  public XmlHelper(DocumentBuilder builder, InputSource source) throws SAXException, IOException, ParserConfigurationException {
    this(builder.parse(source).getDocumentElement());
  }

  public XmlHelper(Element element) { this.element = element; }

  /**
   * Sets a JVM-wide system property that DocumentBuilderFactory.newInstance consults, so it
   * changes the parser chosen by every later factory lookup in the process, not just by this
   * class.
   */
  public static void setBuilderFactory(Class<?> factoryClass) {
    System.setProperty("javax.xml.parsers.DocumentBuilderFactory", factoryClass.getName());
  }
  
  public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    return getDocumentBuilderFactory().newDocumentBuilder();
  }

  /**
   * Creates a fresh factory on each call. Each feature the implementation rejects is skipped
   * rather than failing, so the returned factory may carry none, some or all three settings.
   */
  public static DocumentBuilderFactory getDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // keep the parser from resolving external entities and DTDs
    setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
    setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
    setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory;
  }

  private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
    try {
      factory.setFeature(feature, value);
    }
    catch (ParserConfigurationException ex) {
      // the configured factory does not know this feature
    }
  }

  public static Element createElement(String source) throws SAXException, IOException, ParserConfigurationException {
    return createElement(new InputSource(new StringReader(source)));
  }
  
  public static Element createElement(InputSource source) throws SAXException, IOException, ParserConfigurationException {
    return getDocumentBuilder().parse(source).getDocumentElement();
  }

  /**
   * The document creates the element but never appends it, so the element has an owner document
   * for addElement and importNode, while its parent node is null and getParent returns null.
   */
  public static XmlHelper createDocument(String documentElementName) throws ParserConfigurationException {
    Document document = getDocumentBuilder().newDocument();
    return new XmlHelper(document.createElement(documentElementName));
  }
  
  /**
   * A document root's parent is the Document node, which is not an Element, so this returns null
   * there as well as for a detached element; each call makes a new wrapper.
   */
  public XmlHelper getParent() { 
    final Node n = element.getParentNode();
    if (!(n instanceof Element)) {
      return null;
    }
    return new XmlHelper((Element)n);
  }
  
  public ArrayList<Element> getChildElements(boolean all) { return getChildElements("*", all); }
  
  /**
   * getElementsByTagName returns descendants at every depth in document order, and with all false
   * only those whose parent is this element are kept. For <r><a><a/></a></r> wrapped at r, tag a
   * gives two elements with all true and one with all false.
   */
  public ArrayList<Element> getChildElements(String tagName, boolean all) {
    final NodeList nl = element.getElementsByTagName(tagName);
    final ArrayList<Element> list = new ArrayList<Element>();
    for (int i = 0; i < nl.getLength(); i++) {
      final Element e = (Element)nl.item(i);
      if (all || e.getParentNode().equals(element)) {
        list.add(e);
      }
    }
    return list;
  }
  
  /**
   * Applies the same filter as getChildElements but stops at the first match in document order. It
   * returns null when nothing matches, or when all is false and only deeper descendants match.
   */
  public Element getFirstChild(String tagName, boolean all) {
    final NodeList nl = element.getElementsByTagName(tagName);
    for (int i = 0; i < nl.getLength(); i++) {
      final Element e = (Element)nl.item(i);
      if (all || e.getParentNode().equals(element)) {
        return e;
      }
    }
    return null;
  }
  
  /**
   * Uses each element's full text content, including the text of nested elements, and trims it;
   * the array has one entry per matching descendant at any depth.
   */
  public String[] getAllTagText(String tagName) {
    final ArrayList<Element> list = getChildElements(tagName, true);
    final String[] array = new String[list.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = list.get(i).getTextContent();
      if (array[i] != null) {
        array[i] = array[i].trim();
      }
    }
    return array;
  }
  
  /**
   * Unlike getAllTagText, this reads only the first child node of the first matching descendant.
   * For <t> x <b/></t> it returns "x", and an element whose first child is an element yields null
   * because elements have no node value.
   */
  public String getTagText(String tagName) {
    final NodeList list = element.getElementsByTagName(tagName);
    if (list.getLength() < 1) {
      return null;
    }
    final Node node = list.item(0).getFirstChild();
    if (node == null) {
      return null;
    }
    final String s = node.getNodeValue();
    return s == null ? null : s.trim();
  }
  
  public String getTagText(String tag, String defaultValue) {
    final String value = getTagText(tag);
    return value == null ? defaultValue : value;
  }
  
  /**
   * Overwrites the content of the first matching descendant at any depth, dropping its child
   * nodes, or appends a new direct child when none exists.
   */
  public void setTagText(String tagName, String value) {
    final NodeList list = this.element.getElementsByTagName(tagName);
    if (list.getLength() < 1) {
      addElement(tagName, value);
    } 
    else {
      list.item(0).setTextContent(value);
    }
  }
  
  public void addBinaryElement(String tagName, InputStream in) throws IOException { addElement(tagName, Data.encodeBase64(Data.toByteArray(in))); }
  
  /**
   * Returns null when the tag is missing or has no child node; getTagText trims the text before it
   * is decoded.
   */
  public byte[] getBinaryTagData(String tagName) throws IOException {
    final String data = getTagText(tagName);
    if (data == null) {
      return null;
    }
    return Data.decodeBase64(data);
  }
  
  /**
   * A null value becomes empty text; the new element is appended after the existing children and
   * returned for further editing.
   */
  public Element addElement(String tagName, String value){
    final Element e = element.getOwnerDocument().createElement(tagName);
    e.setTextContent(value == null ? "" : value);
    element.appendChild(e);
    return e;
  }
  
  public Node append(XMLSerializable xs) throws IOException, SAXException, ParserConfigurationException{ return append(xs, getDocumentBuilder()); }
  
  public Node append(XMLSerializable xs, DocumentBuilder builder) throws IOException, SAXException { return append(element, xs, builder); }
  
  public Node append(Element node, XMLSerializable xs) throws IOException, SAXException, ParserConfigurationException{ return append(node, xs, getDocumentBuilder()); }
  
  /**
   * The object is written to a byte buffer and reparsed with the given builder, which yields a
   * node in a separate document. importNode deep-copies it into the target's document because DOM
   * refuses to append a node owned by another document.
   */
  public static Node append(Element node, XMLSerializable xs, DocumentBuilder builder) throws IOException, SAXException {
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    xs.exportXML(bout);
    bout.close();
    Node newNode = builder.parse(new ByteArrayInputStream(bout.toByteArray())).getDocumentElement();
    newNode = node.getOwnerDocument().importNode(newNode, true);
    node.appendChild(newNode);
    return newNode;
  }
  
  /**
   * Round-trips the element through its serialized bytes so the target reads it through its own
   * importXML, with this element as the root of that XML.
   */
  public static void readIntoXMLSerializable(Element node, XMLSerializable xs) throws IOException, ClassCastException, SAXException {
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    new XmlHelper(node).exportXML(bout);
    bout.close();
    xs.importXML(new ByteArrayInputStream(bout.toByteArray()));
  }

  /**
   * Decodes as UTF-8, which matches the output only if the object's exportXML writes UTF-8, as
   * this class's does.
   */
  public static String toXmlString(XMLSerializable xs) throws IOException {
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    xs.exportXML(bout);
    return bout.toString("UTF-8");
  }

  public int countTags(String tagName) { return element.getElementsByTagName(tagName).getLength(); }
  
  /**
   * Takes the first match in document order at any depth and removes it from its actual parent,
   * which need not be this element.
   */
  public boolean removeFirstTag(String tagName) {
    final NodeList list = element.getElementsByTagName(tagName);
    if (list.getLength() < 1) {
      return false;
    }
    final Node n = list.item(0);
    n.getParentNode().removeChild(n);
    return true;
  }
  
  public int removeTags(String tagName, boolean all) {
    final NodeList list = element.getElementsByTagName(tagName);
    int count = 0;
    // The node list is live and shrinks as nodes are removed, so walking from the end keeps the
    // remaining indices valid. A nested match comes later in document order, so it is removed
    // before its ancestor.
    for (int i = list.getLength() - 1; i >= 0; i--) {
      final Node n = list.item(i);
      final Node p = n.getParentNode();
      if (all || p.equals(element)) {
        p.removeChild(n);
        count++;
      }
    }
    return count;
  }
  
  public boolean containsTag(String name) { return element.getElementsByTagName(name).getLength() > 0; }
  
  public InputSource getInputSource(){ return new InputSource(new StringReader(toDetailedString())); }

  /**
   * Writing to a StringWriter means the ENCODING property only sets the XML declaration, not how
   * characters are produced; transformer errors surface as unchecked exceptions.
   */
  @Override
  public String toDetailedString() {
    try {
      final Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      final StringWriter writer = new StringWriter();
      final PrintWriter out = new PrintWriter(writer);
      transformer.transform(new DOMSource(element), new StreamResult(out));
      out.flush();
      out.close();
      
      return writer.toString();
    }
    catch (TransformerException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Encodes the string as UTF-8 so the bytes match the encoding named in its declaration.
   */
  public InputStream getInputStream() {
    try {
      return new ByteArrayInputStream(toDetailedString().getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Closes the caller's stream after writing, unlike exportXML, which leaves it open.
   */
  public void storeTo(OutputStream out) throws IOException{
    exportXML(out);
    out.flush();
    out.close();
  }
  
  public final Element getElement() { return element; } 

  @Override
  public final Element unwrap() { return element; }
  
  /**
   * Writes bytes straight to the stream in UTF-8 with a declaration and indentation, and wraps
   * TransformerException so callers see only IOException.
   */
  @Override
  public void exportXML(OutputStream out) throws IOException {
    try {
      final Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(element), new StreamResult(out));
    }
    catch (TransformerException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Synchronized while it swaps the wrapped element, parsing with the settings from
   * getDocumentBuilderFactory; configuration failures are reported as SAXException.
   */
  @Override
  public synchronized void importXML(InputStream source) throws SAXException, IOException {
    try {
      element = createElement(new InputSource(source));
    }
    catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
  }

  /**
   * The encoder recreates each instance by calling a public constructor with the instance's
   * toString result, so a class given this delegate needs such a constructor. mutatesTo treats
   * equal objects as already matching.
   */
  public static PersistenceDelegate getToStringDelegator() {
    return new DefaultPersistenceDelegate() {
      @Override
      @SuppressWarnings( {"unchecked", "rawtypes"})
      protected Expression instantiate(Object oldInstance, Encoder out) {
        return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[] { oldInstance.toString() });
      }

      @Override
      protected boolean mutatesTo(Object oldInstance, Object newInstance) { return oldInstance.equals(newInstance); }
    };
  }

  public static Hashtable<Class<?>, PersistenceDelegate> getPersistenceDelegates() { return defaultDelegates; }
  
  /**
   * Defaults to throwing on encoder exceptions, while deserializeXML(String) defaults to not
   * throwing.
   */
  public static String serializeXML(Object object) {
    return serializeXML(object, true);
  }
  
  /**
   * XMLSerializable objects take their own exportXML path, which ignores both the delegate table
   * and throwExceptions.
   */
  public static String serializeXML(Object object, boolean throwExceptions){
    if (object instanceof XMLSerializable) {
      return serializeXML((XMLSerializable)object);
    }
    return serializeXML(object, defaultDelegates, throwExceptions);
  }

  public static String serializeXML(XMLSerializable object){
    try {
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      object.exportXML(bout);
      bout.close();
      return bout.toString("UTF-8");
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public static String serializeXML(Object object, Map<Class<?>, PersistenceDelegate> delegates) {
    return serializeXML(object, delegates, true);
  }
    
  public static String serializeXML(Object object, Map<Class<?>, PersistenceDelegate> delegates, boolean throwExceptions) {
    // A null object gives null rather than an encoded null.
    if (object == null) {
      return null;
    }
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    final XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(bout));
    // Delegates must be installed before writeObject, since the encoder picks a delegate per class
    // while writing.
    if (delegates != null) {
      for (final Class<?> objClass : delegates.keySet()) {
        encoder.setPersistenceDelegate(objClass, delegates.get(objClass));
      }
    }
    // With this listener each reported exception is rethrown as a RuntimeException; otherwise the
    // encoder keeps its default listener.
    if (throwExceptions) {
      encoder.setExceptionListener(new ExceptionListener() {
        @Override
        public void exceptionThrown(Exception e) { 
          throw new RuntimeException(e);
        }
      });
    }
    encoder.writeObject(object);
    // close must come before reading the buffer, because it writes the closing root tag and
    // flushes the BufferedOutputStream; XMLEncoder writes UTF-8, matching the decoding below.
    encoder.flush();
    encoder.close();
    try {
      return new String(bout.toByteArray(), "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static <T> T deserializeXML(String xml) {
    return deserializeXML(xml, false);
  }
  
  /**
   * The tags the bean encoder writes; any other element name makes checkBeanXML reject the
   * document.
   */
  private static final List<String> BEAN_XML_ELEMENTS = Arrays.asList("java", "object", "void", "array", "class", "null",
      "string", "boolean", "byte", "char", "short", "int", "long", "float", "double");
  /**
   * These attributes are accepted without checking their values, while class, property and method
   * are checked separately against the allowed sets.
   */
  private static final List<String> BEAN_XML_ATTRIBUTES = Arrays.asList("version", "id", "idref", "index", "length", "code");

  /**
   * Reads bean XML for an XMLDecoder and refuses it where it names a class other than the given ones, a
   * property that none of them has, or a method other than the given ones: the decoder would create
   * or call whatever the XML names.
   * @return the XML read, for the decoder
   */
  public static InputStream checkBeanXML(InputStream source, Collection<Class<?>> classes, String... methods)
      throws SAXException, IOException {
    // The whole stream is read into memory so it can be parsed for checking and still be handed
    // back intact as a new stream, since the source is consumed.
    final byte[] data = Data.toByteArray(source);
    final Set<String> classNames = new HashSet<String>();
    final Set<String> properties = new HashSet<String>();
    try {
      for (Class<?> c : classes) {
        classNames.add(c.getName());
        // Stopping introspection at Object leaves out the class property every object has. With an
        // empty collection, no class or property attribute passes apart from the root's class.
        for (PropertyDescriptor pd : Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors()) properties.add(pd.getName());
      }
      final DocumentBuilderFactory factory = getDocumentBuilderFactory();
      // the encoder writes no DTD, and the decoder would resolve the entities of one
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // For a Document, getElementsByTagName("*") lists the root first and then every other
      // element in document order, which is why index 0 below is the root.
      final NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getElementsByTagName("*");
      for (int i = 0; i < nodes.getLength(); i++) {
        final Element e = (Element) nodes.item(i);
        final NamedNodeMap attrs = e.getAttributes();
        boolean ok = BEAN_XML_ELEMENTS.contains(e.getTagName());
        for (int j = 0; ok && j < attrs.getLength(); j++) {
          final String name = attrs.item(j).getNodeName();
          final String value = attrs.item(j).getNodeValue();
          // The root's class attribute must name the decoder, as the encoder writes it, and every
          // other class attribute must be one of the given classes. For <object
          // class="p.Foo"><void property="name">, p.Foo must be given and Foo must have a name
          // property. With no methods given, any method attribute fails.
          if (name.equals("class")) ok = i == 0 ? value.equals(XMLDecoder.class.getName()) : classNames.contains(value);
          else if (name.equals("property")) ok = properties.contains(value);
          else if (name.equals("method")) ok = Arrays.asList(methods).contains(value);
          else ok = BEAN_XML_ATTRIBUTES.contains(name);
        }
        // An unknown tag leaves ok false before any attribute is checked, and the first failing
        // attribute stops the loop, so the error names the first offending element in document
        // order.
        if (!ok) throw new SAXException("unsupported content in bean XML: " + e.getTagName());
      }
    }
    catch (IntrospectionException | ParserConfigurationException ex) {
      // Also covers a parser that does not support disallowing DOCTYPE declarations, since
      // setFeature then throws ParserConfigurationException.
      throw new IOException(ex);
    }
    return new ByteArrayInputStream(data);
  }

  /**
   * Returns null for null input. The string is encoded as UTF-8 for the decoder, and only the
   * first object in the XML is read. Without throwExceptions the decoder's default listener
   * handles errors; with it, each reported exception is rethrown as RuntimeException. The cast to
   * T is not checked here, so a mismatch shows up where the caller uses the result.
   */
  @Warning("the return value may be unsavely casted if generics are involved")
  public static <T> T deserializeXML(String xml, boolean throwExceptions){
    if (xml == null) {
      return null; 
    }
    final ByteArrayInputStream bin;
    try {
      bin = new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
    final XMLDecoder decoder = new XMLDecoder(bin);
    if (throwExceptions) {
      decoder.setExceptionListener(new ExceptionListener() {
        @Override
        public void exceptionThrown(Exception e) { 
          throw new RuntimeException(e);
        }
      });
    }
    @SuppressWarnings( {"unchecked", "rawtypes"})
    final T object = (T)decoder.readObject();
    decoder.close();
    return object;
  }

}
