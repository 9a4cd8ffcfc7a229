package com.lanrerel.ooffice;

import com.lanrerel.ThirdParty;
import com.lanrerel.io.MyFile;
import com.sun.star.awt.FontSlant;
import com.sun.star.beans.XPropertySet;
import com.sun.star.document.XDocumentProperties;
import com.sun.star.document.XDocumentPropertiesSupplier;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.view.XPrintable;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Shared implementation for Office documents. Subclasses supply the UNO component and document
 * type. Public mutators synchronize on the instance, so calls on one document are serialized.
 */
@ThirdParty("uses OpenOffice.org libraries")
public abstract class AbstractOfficeDocument implements OfficeDocument {

    @Override
    public synchronized void close() throws IOException {
        OfficeUtils.closeComponent(getXComponent());
    }

    @Override
    public <T> T query(Class<T> requiredReturnType, Object context) {
        return OfficeUtils.query(requiredReturnType, context);
    }

    /**
     * Adds a close listener that calls task.run() just before the document is
     * closed.
     *
     * @param task the task to run.
     */
    @Override
    public void addCloseListener(final Runnable task) {
        // The listener fires on the component's disposing event, so the task runs once the
        // document goes away, whichever call triggers it.
        getXComponent().addEventListener(new XEventListener() {
            @Override
            public void disposing(EventObject ev) {
                task.run();
            }
        });
    }

    /**
     * Sets the component of this document visible/invisible.
     *
     * @param flag visible if true, invisible otherwise
     */
    public synchronized void setComponentVisible(boolean flag) {
        // The component window is the document view inside the frame. The container window is the
        // outer frame window.
        getXFrame().getComponentWindow().setVisible(flag);
    }

    /**
     * Sets the frame of this document visible/invisible.
     *
     * @param flag visible if true, invisible otherwise
     */
    public synchronized void setFrameVisible(boolean flag) {
        getXFrame().getContainerWindow().setVisible(flag);
    }

    /**
     * Set the component of this document enable/disable.
     *
     * @param flag enable if true, disable otherwise
     */
    public synchronized void setEnableComponent(boolean flag) {
        getXFrame().getComponentWindow().setEnable(flag);
    }

    /**
     * Set the frame of this document enable/disable.
     *
     * @param flag enable if true, disable otherwise
     */
    public synchronized void setEnableFrame(boolean flag) {
        getXFrame().getContainerWindow().setEnable(flag);
    }

    public synchronized File storeTo(File file, boolean representNewLocation) throws IOException, OfficeException {
        // The document type's extension is enforced, so the file actually written may differ from
        // the argument; callers must use the returned file.
        file = new MyFile(file).ensureExtension(getDocumentType().getFileExtension());
        storeTo(file.toURI().toURL(), representNewLocation);
        return file;
    }

    @Override
    public synchronized void storeTo(OutputStream out, Map<?, ?> props) throws IOException, OfficeException {
        OfficeUtils.storeComponent(getXComponent(), out, props);
    }

    public synchronized void storeTo(File file, String filterName, boolean representNewLocation)
            throws IOException, OfficeException {
        storeTo(file.toURI().toURL(), filterName, representNewLocation);
    }

    public synchronized void storeTo(URL url, boolean representNewLocation) throws IOException, OfficeException {
        storeTo(url, null, representNewLocation);
    }

    /**
     * Returns the path of this component or null if it has not been saved.
     *
     * @return the (absolute) path
     */
    @Override
    public synchronized File getFile() {
        String location = OfficeUtils.getStoreLocation(getXComponent());
        // An empty store location means the document has never been saved.
        if ((location == null) || (location.length() < 1)) {
            return null;
        }

        try {
            // If translation or URL conversion fails, the catches fall through. The location
            // string as it stands at that point is then used directly as a path.
            location = OfficeUtils.translateUnoToUrl(location);
            return new File(new URL(location).toURI());
        } catch (OfficeException ex) {
        } catch (MalformedURLException ex) {
        } catch (URISyntaxException ex) {
        }
        return new File(location);
    }

    public synchronized void print() throws OfficeException {
        print("");
    }

    @Override
    public synchronized void print(String printerName) throws IllegalArgumentException {
        print(printerName, 1);
    }

    @Override
    public synchronized void print(String printerName, int count) throws IllegalArgumentException {
        print(printerName, null, count);
    }

    public synchronized void print(String printerName, String trayName, int count) throws IllegalArgumentException {
        HashMap<Object, Object> props = new HashMap<>();
        // "Wait" makes the call return only after the job has been handed over, not
        // asynchronously.
        props.put("Wait", Boolean.TRUE);
        props.put("CopyCount", count);
        // Collation only matters when more than one copy is printed.
        if (count > 1) {
            props.put("Collate", Boolean.TRUE);
        }
        OfficeUtils.printComponent(getXComponent(), printerName, trayName, props);
    }

    @Override
    public synchronized void print(Map<?, ?> printerProperties, Map<?, ?> jobProperties)
            throws IllegalArgumentException {
        OfficeUtils.printComponent(getXComponent(), printerProperties, jobProperties);
    }

    public synchronized Properties getDocumentProperties() throws OfficeException {
        // LibreOffice dropped XDocumentInfoSupplier: the user defined properties and the
        // standard ones under their former DocumentInfo names come from XDocumentProperties. The
        // dates are left out: their DateTime struct differs between the UNO jars and the office.
        XDocumentProperties dp = OfficeUtils.query(XDocumentPropertiesSupplier.class, getXComponent()).getDocumentProperties();
        Properties props = OfficeUtils.asProperties(OfficeUtils.query(XPropertySet.class, dp.getUserDefinedProperties()));
        Object[] values = {"Title", dp.getTitle(), "Author", dp.getAuthor(), "Subject", dp.getSubject(),
                "Description", dp.getDescription(), "Keywords", String.join(", ", dp.getKeywords()),
                "Generator", dp.getGenerator(), "ModifiedBy", dp.getModifiedBy(), "Template", dp.getTemplateName()};
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null) {
                props.put(values[i], values[i + 1]);
            }
        }
        return props;
    }

    @Override
    public synchronized void dispose() {
        getXComponent().dispose();
    }

    @Override
    public File exportToPDF(File file) throws OfficeException, IOException {
        String format = getPdfFormat();
        file = new MyFile(file).ensureExtension("pdf");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        storeTo(file, format, false);
        // Moves a file written with the document extension appended back to the requested name. If
        // no such file exists, renameTo simply fails and the file stays as written.
        new File(file.getCanonicalFile() + "." + getDocumentType().getFileExtension()).renameTo(file);
        return file;
    }

    /**
     * Only calc, writer and drawing documents have a PDF filter here; other types throw.
     */
    public String getPdfFormat() {
        switch (getDocumentType()) {
            case CALC:
                return "calc_pdf_Export";
            case WRITER:
                return "writer_pdf_Export";
            case DRAWING:
                return "draw_pdf_Export";
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns the current document in PDF-format.
     *
     * @return the PDF-data
     * @throws OfficeException
     * @throws IOException
     */
    public synchronized byte[] exportPDF() throws OfficeException, IOException {
        return exportFormat(getPdfFormat());
    }

    /**
     * Returns the current document in office-format.
     *
     * @param format the format used for conversion
     * @return the office-data
     * @throws OfficeException
     * @throws IOException
     */
    public synchronized byte[] exportFormat(String format) throws OfficeException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Properties props = new Properties();
        props.put("FilterName", format);
        storeTo(out, props);
        return out.toByteArray();
    }

    protected String getHtmlFormat() {
        switch (getDocumentType()) {
            case CALC:
                return "HTML (StarCalc)";
            case WRITER:
                return "HTML (StarWriter)";
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns the current document in HTML-format.
     *
     * @return the HTML-data
     * @throws OfficeException
     * @throws IOException
     */
    public synchronized byte[] exportHTML() throws OfficeException, IOException {
        return exportFormat(getHtmlFormat());
    }

    /**
     * Exports the current document to HTML-format.
     *
     * @param file the file to export to
     * @throws OfficeException
     * @throws IOException
     */
    public synchronized void exportToHTML(File file) throws OfficeException, IOException {
        storeTo(file, getHtmlFormat(), false);
        new File(file.getCanonicalFile() + "." + getDocumentType().getFileExtension()).renameTo(file);
    }

    /**
     * Returns the current document in HTML-Format.
     *
     * @return the document as String
     * @throws IOException
     * @throws OfficeException
     */
    public synchronized String exportAsHTMLString() throws IOException, OfficeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Properties props = new Properties();
        props.put("FilterName", getHtmlFormat());
        storeTo(out, props);
        // The bytes are decoded with the platform default charset.
        return new String((out.toByteArray()));
    }

    /**
     * Returns the content of the current document as plain text.
     *
     * @return the document as String
     * @throws IOException
     * @throws OfficeException
     */
    public synchronized String exportAsString() throws IOException, OfficeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Properties props = new Properties();
        props.put("FilterName", "Text");
        storeTo(out, props);
        return new String((out.toByteArray()));
    }

    @Override
    public synchronized void storeTo(URL url, String filterName, boolean representNewLocation)
            throws IOException, OfficeException {
        Properties props = new Properties();
        // An existing target is replaced without asking.
        props.put("Overwrite", Boolean.TRUE);
        // Without a filter name no FilterName is passed, and the format is left to Office.
        if (filterName != null) {
            props.put("FilterName", filterName);
        }
        OfficeUtils.storeComponent(getXComponent(), url, props, representNewLocation);
    }

    public synchronized void setPageOrientation(PageOrientation po) {
        XPrintable printable = OfficeUtils.query(XPrintable.class, getXComponent());
        HashMap<Object, Object> props = new HashMap<>();
        props.put("PaperOrientation", po.toOffice());
        try {
            printable.setPrinter(OfficeUtils.makePropertyValues(props));
        } catch (com.sun.star.lang.IllegalArgumentException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    // dispatch methods
    public synchronized Object dispatchCommand(String command) throws OfficeException {
        return dispatchCommand(command, null);
    }

    public synchronized Object dispatchCommand(String command, Map<?, ?> props) throws OfficeException {
        // An empty target frame name is passed when none is given.
        return dispatchCommand(command, "", props);
    }

    public synchronized Object dispatchCommand(String command, OfficeUtils.TargetFrame targetFrame, Map<?, ?> props)
            throws OfficeException {
        String tf = (targetFrame == null) ? "" : targetFrame.toString();
        return dispatchCommand(command, tf, props);
    }

    @Override
    public synchronized Object dispatchCommand(String command, String targetFrame, Map<?, ?> props)
            throws OfficeException {
        try {
            XDispatchProvider xDispatchProvider = OfficeUtils.query(
                    XDispatchProvider.class, getXFrame());
            XMultiServiceFactory xmsf = OfficeUtils.query(XMultiServiceFactory.class,
                    OfficeConnector.getContext().getServiceManager());
            Object oDispatchHelper = xmsf.createInstance("com.sun.star.frame.DispatchHelper");
            XDispatchHelper xDispatchHelper = OfficeUtils.query(
                    XDispatchHelper.class, oDispatchHelper);

            // Callers pass the bare command name, e.g. "Undo" is sent as ".uno:Undo"; the search
            // flags are 0.
            return xDispatchHelper.executeDispatch(xDispatchProvider, ".uno:" + command, targetFrame, 0,
                    OfficeUtils.makePropertyValues(props));
        } catch (OfficeException ex) {
            // Passed through unchanged; any other UNO exception is wrapped.
            throw ex;
        } catch (com.sun.star.uno.Exception ex) {
            throw new OfficeException(ex);
        }
    }

    /**
     * Updates all indexes, tables of contents, etc.
     *
     * @throws OfficeException
     */
    public synchronized void updateAll() throws OfficeException {
        Properties props = new Properties();
        props.put("UpdateAll", Boolean.TRUE);
        dispatchCommand("UpdateAll", OfficeUtils.TargetFrame._self, props);
    }

    /**
     * Dispatchs the undo command.
     *
     * @throws OfficeException
     */
    public synchronized void undo() throws OfficeException {
        dispatchCommand("Undo");
    }

    /**
     * Dispatchs the save command.
     *
     * @throws OfficeException
     */
    public synchronized void save() throws OfficeException {
        dispatchCommand("Save");
    }

    /**
     * Returns the font of the specified office object.
     *
     * @param obj - the Office object
     * @return the font of the specified office object
     * @throws OfficeException
     */
    public synchronized Font getFont(Object obj) throws OfficeException {
        Properties props = OfficeUtils.getProperties(obj);
        int style = Font.PLAIN;
        // Missing or mistyped weight and posture properties are swallowed and leave the style
        // plain. A missing CharHeight is not caught.
        try {
            float weight = ((Number) props.get("CharWeight")).floatValue();
            int slant = ((FontSlant) props.get("CharPosture")).getValue();
            // Only a weight of exactly BOLD counts as bold.
            if (weight == com.sun.star.awt.FontWeight.BOLD) {
                style = Font.BOLD;
            }
            if (slant == FontSlant.ITALIC_value) {
                // Bold and italic add up to Font.BOLD | Font.ITALIC.
                style += Font.ITALIC;
            }
        } catch (RuntimeException ignore) {
        }
        return new Font(props.getProperty("CharFontName"),
                style,
                ((Number) props.get("CharHeight")).intValue());
    }

    /**
     * Sets the color of the specified office object.
     *
     * @param obj - the Office object
     * @param color - the color
     * @throws OfficeException
     */
    public synchronized void formatText(Object obj, Color color) throws OfficeException {
        // getRGB includes the alpha byte, e.g. opaque red gives 0xFFFF0000; Office reads that byte as
        // transparency, so only the RGB bytes are passed.
        OfficeUtils.setXPropertyValue(obj, "CharColor", color.getRGB() & 0xFFFFFF);
    }

    /**
     * Sets the underline-style of the specified office object.
     *
     * @param obj - the Office object
     * @param ul - the type of the underline
     * @throws OfficeException
     */
    public synchronized void formatText(Object obj, Underline ul) throws OfficeException {
        setPropertyValue(obj, "CharUnderline", ul.getValue());
    }

    /**
     * Sets the font of the specified office object.
     *
     * @param obj - the Office object
     * @param font - the font to apply
     * @throws OfficeException
     */
    public synchronized void formatText(Object obj, Font font) throws OfficeException {
        try {
            XPropertySet xp = OfficeUtils.query(XPropertySet.class, obj);
            xp.setPropertyValue("CharFontName", font.getName());
            xp.setPropertyValue("CharHeight", font.getSize());
            // The four cases cover every AWT style combination. The size is set as the integer
            // point size.
            switch (font.getStyle()) {
                case Font.PLAIN:
                    CharacterFormat.NORMAL.applyTo(obj);
                    break;
                case Font.BOLD:
                    CharacterFormat.BOLD.applyTo(obj);
                    break;
                case Font.ITALIC:
                    CharacterFormat.ITALIC.applyTo(obj);
                    break;
                case Font.ITALIC + Font.BOLD:
                    CharacterFormat.BOLD_ITALIC.applyTo(obj);
                    break;
            }
        } catch (com.sun.star.uno.Exception ex) {
            throw new OfficeException(ex);
        }
    }

    /**
     * Sets the font-size of the specified office object.
     *
     * @param obj - the Office object
     * @param size - the font-size to apply
     * @throws OfficeException
     */
    public synchronized void formatText(Object obj, float size) throws OfficeException {
        setPropertyValue(obj, "CharHeight", size);
    }

    public static void setPropertyValue(Object obj, String key, Object value) throws
            IllegalArgumentException, OfficeException {
        OfficeUtils.setXPropertyValue(obj, key, value);
    }

    /**
     * Returns the controller of this component.
     *
     * @return the controller
     */
    public XController getController() {
        // Relies on the current controller, which gives access to the frame used for windows and
        // dispatch.
        XModel xModel = OfficeUtils.query(XModel.class, getXComponent());
        return xModel.getCurrentController();
    }

    /**
     * Returns the frame of this component.
     *
     * @return the frame
     */
    public XFrame getXFrame() {
        return getController().getFrame();
    }
}
