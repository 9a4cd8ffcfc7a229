package com.lanrerel.ooffice;

import com.lanrerel.Todo;
import com.lanrerel.Warning;
import com.lanrerel.calendar.CalendarHelper;
import com.lanrerel.calendar.Stopwatch;
import com.lanrerel.calendar.TimeInDay;
import com.lanrerel.calendar.TimeInterval;
import com.lanrerel.image.ImageUtils;
import com.lanrerel.math.Money;
import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.CancellationWarning;
import com.lanrerel.util.Direction;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.Strings;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.container.XNamed;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPageSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XModel;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.sheet.CellDeleteMode;
import com.sun.star.sheet.CellFlags;
import com.sun.star.sheet.CellInsertMode;
import com.sun.star.sheet.XCellAddressable;
import com.sun.star.sheet.XCellRangeAddressable;
import com.sun.star.sheet.XCellRangeMovement;
import com.sun.star.sheet.XCellRangesQuery;
import com.sun.star.sheet.XNamedRange;
import com.sun.star.sheet.XNamedRanges;
import com.sun.star.sheet.XSheetCellCursor;
import com.sun.star.sheet.XSheetCellRange;
import com.sun.star.sheet.XSheetCellRangeContainer;
import com.sun.star.sheet.XSheetCellRanges;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheetView;
import com.sun.star.sheet.XViewFreezable;
import com.sun.star.table.BorderLine;
import com.sun.star.table.CellAddress;
import com.sun.star.table.CellContentType;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.table.TableBorder;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellCursor;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XColumnRowRange;
import com.sun.star.table.XTableColumns;
import com.sun.star.table.XTableRows;
import com.sun.star.text.XText;
import com.sun.star.util.XNumberFormatTypes;
import com.sun.star.util.XNumberFormatsSupplier;
import com.sun.star.util.XProtectable;
import com.sun.star.util.XReplaceDescriptor;
import com.sun.star.util.XReplaceable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A class to create OpenOffice calc documents and modify them.
 */
public class OOCalc
        extends AbstractOfficeDocument 
{
    /**
     * The file filter to save calc documents in MS Excel 97 format.
     */
    public static final String MS_EXCEL_FILTER = "MS Excel 97";
    
    /**
     * The file filter to write CSV files.
     */
    public static final String CSV_FILTER = "Text - txt - csv (StarCalc)";
    
    /**
     * The time field format for timespans longer than a day.
     */
    public static final String TIME_FORMAT = "[HH]:MM:SS";
    
    /** The maximum number of columns in a sheet */
    public static final int MAX_COLUMNS = 1024;
    
    /** The maximum number of rows in a sheet */
    public static final int MAX_ROWS = 1024 * 1024;

    /** The underlying spreadsheet document */
    private final XSpreadsheetDocument document;

    /**
     * Creates a new blank calc document frame.
     * 
     * @throws OfficeException if no spreadsheet document is available
     */
    public OOCalc() throws OfficeException 
    {
        try {
            // The document type string serves as the URL to load, so a new, empty calc document
            // opens in a new frame.
            String docType = getDocumentType().getTypeString();
            PropertyValue[] pv = new PropertyValue[0];
            XComponent component = OfficeUtils.getComponentLoader()
                                       .loadComponentFromURL(
                                               docType,
                                               OfficeUtils.TargetFrame._blank
                                                   .name(),
                                               0,
                                               pv);

            // query yields null when the loaded component is not a spreadsheet document, and that
            // is turned into an OfficeException.
            document = query(XSpreadsheetDocument.class, component);
            if (document == null)
                throw new OfficeException("no spreadsheet document available");
        }
        catch (Exception ex) {
            // Everything is caught here, including the OfficeException thrown just above. That
            // exception therefore arrives wrapped as the cause of another OfficeException.
            throw new OfficeException(ex);
        }
    }

    /**
     * Creates a new blank calc document frame.
     * 
     * @param hidden Indicates if the document should be hidden
     * @throws OfficeException if no spreadsheet document is available
     */
    public OOCalc(boolean hidden) throws OfficeException 
    {
        try {
            String docType = getDocumentType().getTypeString();
            PropertyValue[] pv = new PropertyValue[1];
            pv[0] = new PropertyValue();
            pv[0].Name = "Hidden";
            // With true the frame stays invisible. With false it is shown as usual.
            pv[0].Value = hidden;
            XComponent component = OfficeUtils.getComponentLoader()
                                       .loadComponentFromURL(
                                               docType,
                                               OfficeUtils.TargetFrame._blank
                                                   .name(),
                                               0,
                                               pv);

            document = query(XSpreadsheetDocument.class, component);
            if (document == null)
                throw new OfficeException("no spreadsheet document available");
        }
        catch (Exception ex) {
            throw new OfficeException(ex);
        }
    }

    /**
     * Creates a new spreadsheet that has imported a spreadsheet template.
     * 
     * @param template The sxc file to import the template from
     * @throws FileNotFoundException if the template couldn't be found
     * @throws OfficeException issues with OpenOffice
     * @throws IOException if the document URL is not valid
     */
    public OOCalc(final File template)
            throws OfficeException, IOException 
    {
        this(false, template);
    }

    /**
     * Creates a new spreadsheet that has imported a spreadsheet template.
     * 
     * @param template The sxc file to import the template from
     * @param previewMode If the document should be opened in the non-default
     * preview mode
     *
     * @throws FileNotFoundException if the template couldn't be found
     * @throws OfficeException issues with OpenOffice
     * @throws IOException if the document URL is not valid
     */
    public OOCalc(boolean previewMode, final File template)
            throws OfficeException, IOException 
    {
        // This is checked first, so a missing file fails with FileNotFoundException before the
        // office is contacted.
        if (!template.exists())
            throw new FileNotFoundException(template.toString());

        Properties props = new Properties();
        // AsTemplate opens the file as a new untitled document, so a later store does not
        // overwrite the template file.
        props.put("AsTemplate", Boolean.TRUE);
        // Preview is passed as given, so false asks for the normal editing mode explicitly.
        props.put("Preview", previewMode);

        document = OfficeUtils.loadDocument(XSpreadsheetDocument.class, 
                                            template,
                                            props,
                                            OfficeUtils.TargetFrame._blank,
                                            0);
        if (document == null)
            throw new OfficeException("template not a text document");
    }

    /**
     * Creates a new spreadsheet that has imported a spreadsheet template.
     * 
     * @param template The sxc file to import the template from
     * @param hidden If the document should be imported as a hidden window
     * @throws FileNotFoundException if the template couldn't be found
     * @throws OfficeException issues with OpenOffice
     * @throws IOException if the document URL is not valid
     */
    public OOCalc(final File template, boolean hidden)
            throws OfficeException, IOException 
    {
        if (!template.exists())
            throw new FileNotFoundException(template.toString());

        Properties props = new Properties();
        props.put("AsTemplate", Boolean.TRUE);
        props.put("Hidden", hidden);

        document = OfficeUtils.loadDocument(XSpreadsheetDocument.class, 
                                            template,
                                            props,
                                            OfficeUtils.TargetFrame._blank,
                                            0);
        if (document == null)
            throw new OfficeException("template not a text document");
    }

    /**
     * Creates a new spreadsheet that has imported a spreadsheet template.
     * 
     * @param templateURL The URL to import a spreadsheet from
     * @param hidden If the document should be imported as a hidden window
     * 
     * @throws OfficeException issues with OpenOffice
     * @throws IOException if an I/O error occurs
     */
    public OOCalc(final URL templateURL, boolean hidden)
            throws OfficeException, IOException 
    {
        Properties props = new Properties();
        // The URL is also opened as a template, so the loaded document is untitled.
        props.put("AsTemplate", Boolean.TRUE);
        props.put("Hidden", hidden);

        document = OfficeUtils.loadDocument(XSpreadsheetDocument.class, 
                                            templateURL,
                                            props,
                                            OfficeUtils.TargetFrame._blank,
                                            0);
        if (document == null)
            throw new OfficeException("template not a text document");
    }

    /**
     * Opens a calc frame from an existing spreadsheet file (e.g. *.ods or
     * *.xls).
     */
    public OOCalc(File file, Map<?,?> props) throws OfficeException, IOException 
    {
        if (!file.exists())
            throw new FileNotFoundException(file.toString());

        document = OfficeUtils.loadDocument(
                XSpreadsheetDocument.class, 
                file,
                props,
                OfficeUtils.TargetFrame._blank,
                0);
        if (document == null)
            throw new OfficeException("file not a spreadsheet");
    }

    /**
     * Opens a calc document from an InputStream
     * 
     * @param in The input stream of a spreadsheet document
     * @param hidden A flag indicating if the document should be hidden
     * @throws OfficeException issues with OpenOffice
     * @throws IOException if an I/O error occurs
     */
    public OOCalc(InputStream in, boolean hidden) throws OfficeException, IOException 
    {
        Properties props = new Properties();
        // A stream is loaded as a template too, so the document has no file location to store back
        // to.
        props.put("AsTemplate", Boolean.TRUE);
        props.put("Hidden", hidden);

        document = OfficeUtils.loadDocument(XSpreadsheetDocument.class, 
                                            in,
                                            props,
                                            OfficeUtils.TargetFrame._blank,
                                            0);

        if (document == null)
            throw new OfficeException("file not a spreadsheet");
    }

    /**
     * Opens a calc document from an InputStream
     * 
     * @param in The input stream of a spreadsheet document
     * @param props The properties need to import the document
     * @throws OfficeException issues with OpenOffice
     * @throws IOException if an I/O error occurs
     */
    public OOCalc(InputStream in, Map<?,?> props) throws OfficeException, IOException 
    {
        document = OfficeUtils.loadDocument(
                XSpreadsheetDocument.class, 
                in,
                props,
                OfficeUtils.TargetFrame._blank,
                0);

        if (document == null)
            throw new OfficeException("file not a spreadsheet");
    }

    /**
     * Creates a new OOCalc documentFrame for an existing UNO document.
     *
     * @param comp The OpenOffice document
     * 
     * @throws OfficeException If the document is not a spreadsheet document or
     * null
     */
    public OOCalc(XComponent comp) throws OfficeException 
    {
        // Null is rejected before the query, since an active component may be absent.
        if (comp == null)
            throw new OfficeException("no active document available");

        this.document = query(XSpreadsheetDocument.class, comp);
        if (document == null)
            throw new OfficeException("no active spreadsheet document available");
    }

    /**
     * Creates a new OOCalc documentFrame for an existing UNO document.
     *
     * @param document The OpenOffice document
     * 
     * @throws NullPointerException if the document is null
     */
    public OOCalc(XSpreadsheetDocument document) 
    {
        if (document == null)
            throw new NullPointerException();

        this.document = document;
    }

    /**
     * Returns the currently active OpenOffice spreadsheet document.
     * 
     * @return The OpenOffice spreadsheet frame
     * @throws OfficeException Exception when creating the document
     */
    public static OOCalc getActiveDocument() 
            throws OfficeException 
    {
        // When the office has no active component, the constructor throws OfficeException.
        return new OOCalc(OfficeUtils.getActiveComponent());
    }

    /**
     * Opens an OpenOffice calc frame for the existing file or URL.
     * 
     * @return The OpenOffice calc frame
     * @throws OfficeException Exception when creating the frame
     * @throws IOException if the file or URL doesn't exist
     */
    public static OOCalc openFile(File file)
            throws OfficeException, IOException 
    {
        // The empty map passes no load properties, so the loader defaults apply.
        return new OOCalc(file, Collections.EMPTY_MAP);
    }

    /**
     * Opens an OpenOffice calc frame for the existing file.
     * 
     * @param file The location of an existing open document
     * @param hidden If the document should be hidden
     * @return The OpenOffice calc frame
     * @throws OfficeException Exception when creating the frame
     * @throws IOException if the file doesn't exist
     */
    public static OOCalc openFile(File file, boolean hidden)
            throws OfficeException, IOException 
    {
        if (!file.exists())
            throw new FileNotFoundException(file.toString());

        Map<Object,Object> map = new HashMap<>(1);
        // Hidden is passed only when true. False leaves the loader's default.
        if (hidden)
            map.put("Hidden", hidden);
        return new OOCalc(file, map);
    }

    /**
     * Opens an OpenOffice calc frame for the existing file in read-only mode.
     * 
     * @param file The location of an existing open document
     * @return The OpenOffice calc frame
     * @throws OfficeException Exception when creating the frame
     * @throws IOException if the file doesn't exist
     */
    public static OOCalc openReadOnly(File file)
            throws OfficeException, IOException 
    {
        if (!file.exists())
            throw new FileNotFoundException(file.toString());

        Map<Object,Object> map = new HashMap<>(1);
        // ReadOnly alone is passed, and no template mode is set, so the file keeps its location.
        map.put("ReadOnly", Boolean.TRUE);
        return new OOCalc(file, map);
    }

    /**
     * Opens an OpenOffice calc frame for the existing file.
     *
     * @param file The location of an existing open document
     * @param readOnly If the document should be opened read-only
     * @param previewMode If the document should be opened in preview mode
     * @return The OpenOffice calc frame
     * @throws OfficeException Exception when creating the frame
     * @throws IOException if the file doesn't exist
     */
    public static OOCalc open(File file, 
                              boolean readOnly, 
                              boolean previewMode)
            throws OfficeException, IOException 
    {
        if (!file.exists())
            throw new FileNotFoundException(file.toString());

        Map<Object,Object> map = new HashMap<>(1);
        map.put("ReadOnly", readOnly);
        map.put("Preview", previewMode);
        return new OOCalc(file, map);
    }

    /**
     * Returns the underlying spreadsheet document.
     * @return The spreadsheet document object
     */
    public XSpreadsheetDocument getDocument() 
    {
        return document;
    }

    @Override
    public XComponent getXComponent() 
    {
        // The component view of the same document is used for frame and print operations.
        return query(XComponent.class, document);
    }

    /**
     * Returns the names of the sheets in this document. The names of the sheets
     * are in the order in which they are displayed in Open Office.
     *
     * @return The names of all the document sheets
     */
    public String[] getSheetNames() 
    {
        return document.getSheets().getElementNames();
    }

    /**
     * Returns the index for the given sheet name.
     * @param sheetName The name of a document sheet
     * @return The index of the sheet in the document or -1
     */
    public int getSheetIndex(String sheetName) 
    {
        // This is a linear search in display order and returns -1 when the name is absent. A null
        // name throws NullPointerException.
        String[] sn = getSheetNames();
        for (int i = 0; i < sn.length; i++) {
            if (sheetName.equals(sn[i]))
                return i;
        }
        return -1;
    }

    /**
     * Sets the protection status for the given sheet.
     * 
     * @param sheet The sheet to protect or unprotect
     * @param password The password to use
     * @param protect If the sheet should be protected or not
     * 
     * @return If the protection status was changed
     * @throws IllegalArgumentException If the password to unprotect the sheet was wrong
     */
    public boolean setProtection(XSpreadsheet sheet, String password, boolean protect)
    	throws IllegalArgumentException
    {
    	XProtectable xp = query(XProtectable.class, sheet);
    	// This acts only when the requested state differs from the current one. Otherwise nothing
    	// is sent, the password is not checked, and false is returned.
    	if (protect ^ xp.isProtected())
    	{
    		if (protect)
    			xp.protect(password);
    		else
    			try {
    				xp.unprotect(password);
    			}
    			catch (com.sun.star.lang.IllegalArgumentException ex)
    			{
    				// A wrong password surfaces as java.lang.IllegalArgumentException, so callers
    				// need no UNO exception type.
    				throw new IllegalArgumentException(ex);
    			}
    		return true; // protection status changed
    	}
    	return false;
    }

    /**
     * Returns the given spreadsheet of the document.
     * @param index 0-based; 0 refers to the leftmost sheet in the Document
     * Window
     * @return The sheet with the given index
     * @throws OfficeException Couldn't extract the document sheet
     */
    public XSpreadsheet getSheet(int index) 
        throws OfficeException 
    {
        // Both overloads share one lookup by going through the name. An index outside 0 .. count-1
        // fails on the array with ArrayIndexOutOfBoundsException, before any UNO call.
        return getSheet(getSheetNames()[index]);
    }

    /**
     * Returns the given spreadsheet of the document.
     * @param name The name of the sheet
     * @return The sheet with the given name
     * @throws OfficeException Couldn't extract the document sheet
     * @throws IllegalArgumentException No sheet with the given name
     */
    public XSpreadsheet getSheet(String name)
            throws OfficeException, IllegalArgumentException 
    {
        XNameAccess na = query(XNameAccess.class, document.getSheets());
        try {
            return query(XSpreadsheet.class, na.getByName(name));
        }
        catch (NoSuchElementException ex) {
            // An unknown sheet name becomes IllegalArgumentException. A failure inside the office
            // becomes OfficeException.
            throw new IllegalArgumentException(ex);
        }
        catch (WrappedTargetException ex) {
            throw new OfficeException(ex);
        }
    }

    /**
     * Returns the index of the active sheet. If no sheet is active (e.g. when 
     * a diagram is selected), then -1 is returned.
     *
     * @return The index of the active sheet or -1
     */
    public int getActiveSheet() 
    {
        XSpreadsheet sheet = 
                query(XSpreadsheetView.class, getController()).getActiveSheet();
        // The active sheet is matched by name, since sheet names within one Calc document are
        // unique.
        String name = query(XNamed.class, sheet).getName();
        String[] names = getSheetNames();
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i]))
                return i;
        }
        return -1;
    }

    /**
     * Returns the first selected cell.
     *
     * @return The first selected cell or null
     */
    public Cell getFirstSelectedCell() 
    {
        Iterator<Cell> it = iterateSelection();
        // The iterator is null when nothing addressable is selected, and then null is returned as
        // well.
        if (it != null && it.hasNext()) {
            return it.next();
        }
        else
            return null;
    }

    /**
     * Returns an iterator for all selected cells.
     *
     * @return An iterator for the selected cells or null if no range is selected
     */
    public Iterator<Cell> iterateSelection() 
    {
        // Every range is resolved by address against the active sheet, so cells always come from
        // the sheet currently shown.
        XSpreadsheet sheet = 
                query(XSpreadsheetView.class, getController()).getActiveSheet();
        Object selection = getController().getModel().getCurrentSelection();
        // A single contiguous selection offers XCellRangeAddressable directly. A multi-range
        // selection does not, and is walked below as a container of ranges.
        XCellRangeAddressable xcra = query(XCellRangeAddressable.class, selection);
        if (xcra != null)
            return iterateSelection(xcra, sheet);
        else {
            XSheetCellRangeContainer container = 
                query(XSheetCellRangeContainer.class, selection);
            ArrayList<Iterator<Cell>> list = new ArrayList<>(); 
            for (int i = 0; i < container.getCount(); i++) {
                try {
                    list.add(iterateSelection(query(
                            XCellRangeAddressable.class, container.getByIndex(i)), sheet));
                }
                catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
                    IndexOutOfBoundsException exx = 
                        new IndexOutOfBoundsException(ex.getMessage());
                    exx.initCause(ex);
                    throw exx;
                }
                catch (WrappedTargetException ex) {
                    throw new RuntimeException(ex);
                }
            }
            // An empty container yields null, the same result as having no cell selection at all.
            if (list.size() < 1)
                return null;

            // Chaining keeps the ranges in container order, and each one is walked row by row.
            Iterator<Cell> it = list.get(0);
            for (int i = 1; i < list.size(); i++) {
                it = AbstractIterator.concat(it, list.get(i));
            }
            return it;
        }
    }

    /**
     * Returns an iterator for all cells of the given range. The iterator
     * propagates exceptions thrown while accessing the cells.
     *
     * @param xcra The addressable cell range to iterate
     * @param sheet The sheet that contains the range
     * @return An iterator for all cells from the upper left to the lower right
     */
    private Iterator<Cell> iterateSelection(XCellRangeAddressable xcra, 
                                            final XSpreadsheet sheet) 
    {
        final CellRangeAddress cra = xcra.getRangeAddress();

        AbstractIterator<Cell> ai = new AbstractIterator<Cell>() {
                                            int column = cra.StartColumn;
                                            int row = cra.StartRow;

                                            // return the cells from left to
                                            // right, top to bottom
                                            @Override
                                            protected Cell getNextElement() 
                                                    throws Exception 
                                            {
                                                // The column advances after each cell. Once it
                                                // passes EndColumn and rows remain, the next branch
                                                // resets it and moves down one row. For B2:C3 the
                                                // cells come as B2, C2, B3, C3.
                                                if (column <= cra.EndColumn &&
                                                    row <= cra.EndRow)
                                                {
                                                    return new Cell(sheet.getCellByPosition(
                                                            column++, row));
                                                }
                                                else if (row < cra.EndRow) {
                                                    column = cra.StartColumn;
                                                    row++;
                                                    // For a well-formed address the recursion is one
                                                    // level deep, because after the reset the first
                                                    // branch always matches.
                                                    return getNextElement();
                                                }
                                                else
                                                    return null;
                                            }
                                        };
        ai.setPropagateException(true);
        return ai;
    }

    /**
     * Converts the given cell range to a lits of cells.
     *
     * @param range The cell range to convert to a list of cells
     * @return A list of cells to represent the given range
     * @throws OfficeException if an unknown error occurs
     */
    public ArrayList<Cell> listCells(XCellRange range)
            throws OfficeException 
    {
        ArrayList<Cell> list = new ArrayList<>();
        XCellRangeAddressable x = query(XCellRangeAddressable.class, range);
        CellRangeAddress a = x.getRangeAddress();
        // getCellByPosition takes positions relative to the range, so both loops run from 0 to the
        // span. A 2-row by 3-column range adds 6 cells, row by row.
        int row = 0;
        while (row <= a.EndRow - a.StartRow) {
            int column = 0;
            while (column <= a.EndColumn - a.StartColumn) {
                try {
                    list.add(new Cell(range.getCellByPosition(column, row)));
                    column++;
                }
                catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
                    IndexOutOfBoundsException exx = 
                        new IndexOutOfBoundsException(ex.getMessage());
                    throw exx;
                }
            }
            row++;
        }
        return list;
    }

    /**
     * Returns the names of named cell range in the current document.
     *
     * @return The uniquely defined names of the document cell ranges
     */
    public String[] getNamedCellRanges()
            throws OfficeException 
    {
        try {
            XPropertySet ps = query(XPropertySet.class, document);
            XNamedRanges ranges = 
                query(XNamedRanges.class, ps.getPropertyValue("NamedRanges"));
            return ranges.getElementNames();
        }
        catch (WrappedTargetException ex) {
            throw new OfficeException(ex);
        }
        catch (UnknownPropertyException ex) {
            throw new OfficeException(ex);
        }
    }

    /**
     * Returns the index of the sheet of the given named range.
     * @param namedRange The name of a document range that must be uniquely
     * defined
     * @return The index of the sheet where the named range exists
     * @throws IllegalArgumentException No cell range found with the given name
     * @throws OfficeException Couldn't extract the location of the cell range
     */
    public int getSheetFor(String namedRange) 
        throws IllegalArgumentException, OfficeException 
    {
        XNamedRanges xnrs = 
            query(XNamedRanges.class, 
            OfficeUtils.getXPropertyValue(getDocument(), "NamedRanges"));
        XNamedRange xnr;
        try {
            xnr = query(XNamedRange.class, xnrs.getByName(namedRange));
        }
        catch (NoSuchElementException ex) {
            throw new IllegalArgumentException(
                    "name not found in sheet: " + namedRange,
                    ex);
        }
        catch (WrappedTargetException ex) {
            throw new OfficeException(ex);
        }
        // The reference position's sheet is the anchor sheet of the named range. getCellRange uses
        // it to resolve the name.
        CellAddress adr = xnr.getReferencePosition();
        return adr.Sheet;
    }

    /**
     * Returns the last cell with some content of the given cell range. In the
     * case the cell range is rectangular, the cell in the lower right corner 
     * is returned.
     * 
     * @param sheetNo The 0-based sheet index
     * @param startRow The 0-based row of the first cell
     * @param startColumn The 0-based column of the first cell
     * @param endRow The 0-based row of the last cell
     * @param endColumn The 0-based column of the last cell
     *
     * @return The last cell of the range
     * @throws IllegalArgumentException Couldn't access the given sheet
     */
    public Cell getLastCellForRange(int sheetNo, 
                                    int startRow,
                                    int startColumn,
                                    int endRow,
                                    int endColumn)
            throws OfficeException 
    {
        try {
            XSpreadsheet sheet = getSheet(sheetNo);
            XCellRange range = 
                sheet.getCellRangeByPosition(startColumn,
                                             startRow,
                                             endColumn,
                                             endRow);
            return getLastCellForRange(sheet, range);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IndexOutOfBoundsException(ex.getMessage());
        }
    }

    /**
     * Returns the last cell with some content of the given cell range. In the
     * case the cell range is rectangular, the cell in the lower right corner 
     * is returned.
     * 
     * @param sheet The spreadsheet to return the last cell for
     * @param range The rectangular range that is on the given sheet
     *
     * @return The last cell of the range
     * @throws IndexOutOfBoundsException
     */
    public Cell getLastCellForRange(XSpreadsheet sheet, XCellRange range)
            throws IndexOutOfBoundsException 
    {
        XSheetCellRange sheetRange = query(XSheetCellRange.class, range);
        XSheetCellCursor sheetCursor = sheet.createCursorByRange(sheetRange);
        XCellCursor cursor = query(XCellCursor.class, sheetCursor);
        // gotoEnd moves the cursor to the last cell of the sheet's used area. The cursor then
        // covers that one cell, which is read at its own position (0, 0).
        cursor.gotoEnd();
        try {
            return new Cell(cursor.getCellByPosition(0, 0));
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IndexOutOfBoundsException(ex.getMessage());
        }
    }
    
    /**
     * Returns an iterator for all cells of the given sheet that contain text
     * and are accepted by the filter. The iterator returned propagates 
     * exceptions that occur while reading.
     *
     * @param sheet The document sheet to search for text cells
     * @param filter The filter for the cells or null to accept all
     * @return A cell iterator for all text cells of the given sheet
     * @throws OfficeException An error occurred while scanning the sheet (see
     * {@link OfficeException#getCause() }
     */
    public Iterator<Cell> findTextCells(int sheet, Filter<? super Cell> filter)
            throws OfficeException 
    {
        XCellRangesQuery query = query(XCellRangesQuery.class, getSheet(sheet));
        final XSheetCellRanges range = query.queryContentCells((short) CellFlags.STRING);
        AbstractIterator<Cell> ai = new AbstractIterator<Cell>() {
                // Starts at -1 because it is pre-incremented before each range is fetched.
                int i = -1;
                LinkedList<Cell> list = new LinkedList<>();

                @Override
                protected Cell getNextElement() 
                        throws Exception 
                {
                    // This loops rather than testing once. A range may contribute no cells that
                    // pass the filter, and then the next range must be tried before anything can
                    // be returned.
                    while (list.isEmpty()) {
                        if (++i < range.getCount()) {
                            XCellRange r = 
                                query(XCellRange.class, range.getByIndex(i));
                            // A range is expanded into the buffer only after the previous one is
                            // used up, so the sheet is read one range at a time as the iterator is
                            // consumed.
                            for (Cell c : listCells(r)) {
                                if (filter == null || filter.accept(c)) {
                                    list.add(c);
                                }
                            }
                        }
                        else
                            return null;
                    }
                    // poll hands out cells in the order listCells produced them.
                    return list.poll();
                }
            };
        ai.setPropagateException(true);
        return ai;
    }

    /**
     * Replaces a string with another string.
     * @param range The range where to search for strings
     * @param search The string to search for
     * @param replace The string to replace search
     */
    public synchronized void replace(XCellRange range, 
                                     String search, 
                                     String replace) 
    {
        XReplaceable xr = query(XReplaceable.class, range);
        XReplaceDescriptor xd = xr.createReplaceDescriptor();
        xd.setSearchString(search);
        xd.setReplaceString(replace);
        // Replaces every match in the range using the descriptor's default search options.
        xr.replaceAll(xd);
    }

    /**
     * Returns the column for the given sheet index and column index.
     * @param sheet The index of the document sheet
     * @param column The 0-based column index
     * @return The given column of the sheet
     * @throws IllegalArgumentException No such page or column
     * @throws OfficeException dunno
     */
    public Object getColumn(int sheet, int column) 
        throws IllegalArgumentException, OfficeException 
    {
        try {
            XColumnRowRange crr = query(XColumnRowRange.class, getSheet(sheet));
            // A column index past the last column becomes IllegalArgumentException.
            return crr.getColumns().getByIndex(column);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex);
        }
        catch (WrappedTargetException ex) {
            throw new OfficeException(ex);
        }
    }
    
    /**
     * Returns the row for the given sheet index and row index.
     * @param sheet The index of the document sheet
     * @param row The 0-based row index
     * @return The given row of the sheet
     * @throws IllegalArgumentException No such page or row
     * @throws OfficeException dunno
     */
    public Object getRow(int sheet, int row)
        throws IllegalArgumentException, OfficeException 
    {
        try {
            XColumnRowRange crr = query(XColumnRowRange.class, getSheet(sheet));
            // A row index past the last row becomes IllegalArgumentException.
            return crr.getRows().getByIndex(row);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex);
        }
        catch (WrappedTargetException ex) {
            throw new OfficeException(ex);
        }
    }
    
    /**
     * Returns the width of a column in 1/100mm.
     *
     * @param sheet The 0-based index of the spreadsheet
     * @param column The 0-based column index
     * @return The width of the column in 1/100mm
     * @throws OfficeException An office exception occurred
     * @throws IllegalArgumentException The sheet does not exist 
     */
    public int getColumnWidth(int sheet, int column) 
        throws IllegalArgumentException, OfficeException 
    {
        // The width is read as a Number and truncated to int, in 1/100 mm.
        return ((Number) OfficeUtils.getXPropertyValue(getColumn(sheet, column),
                "Width")).intValue();
    }

    /**
     * Sets the width of a column in 1/100mm.
     *
     * @param sheet The 0-based index of the spreadsheet
     * @param column The 0-based column index
     * @param width The new column width of the column in 1/100mm
     * @throws IllegalArgumentException The sheet does not exist 
     * @throws OfficeException An office exception occurred
     */
    public void setColumnWidth(int sheet, int column, int width) 
        throws IllegalArgumentException, OfficeException 
    {
        setPropertyValue(getColumn(sheet, column), "Width", width);
    }

    /**
     * Optimizes the width of the column to accommodate the column's content.
     *
     * @param sheet The 0-based index of the spreadsheet
     * @param column The 0-based column index
     * @throws IllegalArgumentException The sheet does not exist 
     * @throws OfficeException An office exception occurred
     */
    public void setOptimalColumnWidth(int sheet, int column) 
        throws OfficeException, IllegalArgumentException 
    {
        setOptimalColumnWidth(getSheet(sheet), column);
    }

    /**
     * Optimizes the width of the column to accommodate the column's content.
     *
     * @param sheet The spreadsheet
     * @param column The 0-based column index
     * @throws IllegalArgumentException The sheet does not exist
     * @throws OfficeException An office exception occurred
     */
    public void setOptimalColumnWidth(XSpreadsheet sheet, int column)
            throws OfficeException, IllegalArgumentException 
    {
        XColumnRowRange rr = query(XColumnRowRange.class, sheet);
        Object c;
        try {
            c = rr.getColumns().getByIndex(column);
            setPropertyValue(c, "OptimalWidth", Boolean.TRUE);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            // Here an out-of-range column becomes IndexOutOfBoundsException, unlike in getColumn.
            throw new IndexOutOfBoundsException(ex.getMessage());
        }
        catch (WrappedTargetException ex) {
            throw new OfficeException(ex);
        }
    }

    /**
     * Returns if the given document column is visible.
     * @param sheet The sheet index of a document
     * @param column The column in question
     * @return If the given sheet column is visible
     * @throws IllegalArgumentException No such page or column
     * @throws OfficeException dunno
     */
    public boolean isColumnVisible(int sheet, int column)
            throws IllegalArgumentException, OfficeException 
    {
        return (Boolean) OfficeUtils.getXPropertyValue(getColumn(sheet, column),
                "IsVisible");
    }

    /**
     * Makes the given document column visible or invisible.
     *
     * @param sheet The sheet index of a document
     * @param column The column in question
     * @param visible If the given sheet column should be visible
     * @throws IllegalArgumentException No such page or column
     * @throws OfficeException dunno
     */
    public void setColumnVisible(int sheet, int column, boolean visible) 
        throws IllegalArgumentException, OfficeException 
    {
        setPropertyValue(getColumn(sheet, column), "IsVisible", visible);
    }

    /**
     * Returns if the given document row is visible.
     *
     * @param sheet The sheet index of a document
     * @param row The row in question
     * @return If the given sheet row is visible
     * @throws IllegalArgumentException No such page or row
     * @throws OfficeException unknown cause
     */
    public boolean isRowVisible(int sheet, int row)
            throws IllegalArgumentException, OfficeException 
    {
        return (Boolean) OfficeUtils.getXPropertyValue(getRow(sheet, row),
                "IsVisible");
    }

    /**
     * Makes the given document row visible or invisible.
     *
     * @param sheet The sheet index of a document
     * @param row The row in question
     * @param visible If the given sheet row should be visible
     * @throws IllegalArgumentException No such page or row
     * @throws OfficeException dunno
     */
    public void setRowVisible(int sheet, int row, boolean visible)
            throws IllegalArgumentException, OfficeException 
    {
        setPropertyValue(getRow(sheet, row), "IsVisible", visible);
    }

    /**
     * Returns the height of a row in 1/100mm.
     *
     * @param sheet The 0-based index of the spreadsheet
     * @param row The 0-based row index
     * @return The height of the row in 1/100mm
     * @throws OfficeException An office exception occurred
     * @throws IllegalArgumentException The sheet does not exist 
     */
    public int getRowHeight(int sheet, int row)
            throws IllegalArgumentException, OfficeException 
    {
        // The height is read as a Number and truncated to int, in 1/100 mm.
        return ((Number) OfficeUtils.getXPropertyValue(getRow(sheet, row),
                "Height")).intValue();
    }

    /**
     * Sets the height of a row in 1/100mm.
     *
     * @param sheet The 0-based index of the spreadsheet
     * @param row The 0-based row index
     * @param width The new height of the row in 1/100mm
     * @throws IllegalArgumentException The sheet does not exist 
     * @throws OfficeException An office exception occurred
     */
    public void setRowHeight(int sheet, int row, int height)
            throws IllegalArgumentException, OfficeException 
    {
        setPropertyValue(getRow(sheet, row), "Height", height);
    }

    /**
     * Returns if the row of the given cell has a page break at its location.
     *
     * @param cell The cell whose row should be examined
     * @return If the row of the cell has a page break
     * @throws OfficeException To forward any other exceptions
     */
    public boolean isManualPageBreak(XCell cell) 
        throws OfficeException 
    {
        XColumnRowRange crr = query(XColumnRowRange.class, cell);
        // A cell's rows collection holds just its own row, so the flag read belongs to that row.
        XTableRows row = crr.getRows();
        return (Boolean) OfficeUtils.getXPropertyValue(row, "IsManualPageBreak");
    }

    /**
     * Sets or clears a manual page break at the row of the cell.
     *
     * @param cell The cell whose row gets the page break
     * @param flag If the row should have a manual page break
     * @throws OfficeException An office exception occurred
     */
    public void setManualPageBreak(XCell cell, boolean flag) 
        throws OfficeException 
    {
        XColumnRowRange crr = query(XColumnRowRange.class, cell);
        XTableRows row = crr.getRows();
        // As in isManualPageBreak, the flag is set on the single row that holds the cell.
        OfficeUtils.setXPropertyValue(row, "IsManualPageBreak", flag);
    }

    /**
     * Returns the cell at the given column and row of the given sheet.
     *
     * @param sheetNo The sheet number to return the cell for
     * @param row The 0-based row position on the sheet
     * @param column The 0-based column number on the sheet
     * @return The cell at the given location on the given sheet
     * @throws OfficeException An unpredicted exception while extracting the cell
     */
    public Cell getCell(int sheetNo, int row, int column)
            throws OfficeException, IllegalArgumentException 
    {
        try {
            return new Cell(getSheet(sheetNo).getCellByPosition(column, row));
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the cell at the given column and row of the given sheet.
     *
     * @param sheet The sheet name to search for the given cell
     * @param row The 0-based row position on the sheet
     * @param column The 0-based column number on the sheet
     * @return The cell at the given location on the given sheet
     * @throws IllegalArgumentException The sheet name does not exist or the
     * position is invalid
     */
    public Cell getCell(String sheet, int row, int column)
            throws OfficeException, IllegalArgumentException 
    {
        try {
            return new Cell(getSheet(sheet).getCellByPosition(column, row));
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the first cell of the given name range appearing on the given 
     * sheet.
     *
     * @param sheet The sheet to act on
     * @param name The name of the document cell range
     * @return The first cell of the given cell range at the sheet
     * @throws IllegalArgumentException The name does not exist on the document cells
     */
    public Cell getCell(int sheet, String name)
            throws OfficeException, IllegalArgumentException 
    {
        try {
            // Position (0, 0) is relative to the named range, that is, its upper left cell.
            return new Cell(getSheet(sheet).getCellRangeByName(name)
                    .getCellByPosition(0, 0));
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the first cell of the given name range.
     *
     * @param namedRange The name range to search for
     * @return The first cell of the given cell range
     * @throws IllegalArgumentException The name does not exist in the document
     */
    public Cell getCell(String namedRange)
            throws OfficeException, IllegalArgumentException 
    {
        try {
            // The named range is resolved on its own anchor sheet, then its upper left cell is
            // taken.
            return new Cell(getCellRange(namedRange).getCellByPosition(0, 0));
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the first cell of the given name range appearing on the given 
     * sheet.
     *
     * @param sheet The sheet to act on
     * @param name The name of the document cell range
     * @return The first cell of the given cell range at the sheet
     * @throws IllegalArgumentException The name does not exist on the given sheet
     */
    public Cell getCell(String sheet, String name)
            throws OfficeException, IllegalArgumentException 
    {
        try {
            return new Cell(getSheet(sheet).getCellRangeByName(name)
                    .getCellByPosition(0, 0));
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the given document cell range.
     *
     * @param namedRange The name of the cell range to return
     * @return The document cell range
     * @throws IllegalArgumentException No cell range with the given name found
     * @throws OfficeException dunno
     */
    public XCellRange getCellRange(String namedRange)
            throws IllegalArgumentException, OfficeException 
    {
        // The anchor sheet of the named range is looked up first, then the name is resolved on
        // that sheet.
        return getSheet(getSheetFor(namedRange))
                .getCellRangeByName(namedRange);
    }
    
    /**
     * Returns the given document cell range.
     *
     * @param cellRangeName The name of the cell range to return
     * @param sheet The sheet index
     * @return The document cell range
     * @throws IllegalArgumentException The sheet name does not exist or the cell range was not found
     * @throws OfficeException A non-specific error occurred
     */
    public XCellRange getCellRange(int sheet, String cellRangeName)
            throws OfficeException, IllegalArgumentException 
    {
        // The sheet index is mapped through the current sheet names.
        return getCellRange(document.getSheets().getElementNames()[sheet], 
                            cellRangeName);
    }

    /**
     * Returns the given document cell range.
     *
     * @param cellRangeName The name of the cell range to return
     * @param sheet The sheet name
     * @return The document cell range
     * @throws IllegalArgumentException The sheet name does not exist or the cell range was not found
     * @throws OfficeException A non-specific error occurred
     */
    public XCellRange getCellRange(String sheet, String cellRangeName)
            throws OfficeException, IllegalArgumentException 
    {
        return getSheet(sheet).getCellRangeByName(cellRangeName);
    }

    /**
     * Returns the given document cell range.
     *
     * @param sheet The sheet index
     * @param cellRange The document cell range to return
     * @return The document cell range
     * @throws IndexOutOfBoundsException The given cell range was not found
     * @throws OfficeException A non-specific error occurred
     */
    public XCellRange getCellRange(int sheet, Rectangle cellRange)
            throws OfficeException, IndexOutOfBoundsException 
    {
        try {
            return getSheet(sheet).getCellRangeByPosition(
                    cellRange.x,
                    cellRange.y,
                    cellRange.x + cellRange.width,
                    cellRange.y + cellRange.height);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            IndexOutOfBoundsException exx =
                new IndexOutOfBoundsException(ex.getMessage());
            exx.initCause(ex);
            throw exx;
        }
    }

    /**
     * Returns the first cell of a cell range. The first cell is from the 
     * upper left corner.
     *
     * @param sheet The document sheet where to search for cell ranges
     * @param cellRangeName The name of the cell range to search for
     * @return The first cell of the given cell range
     * @throws IllegalArgumentException If the name of the cell range was not found
     * @throws OfficeException dunno
     */
    public Cell getFirstCell(String sheet, String cellRangeName) 
        throws OfficeException, IllegalArgumentException 
    {
        try {
            XSpreadsheet sh = getSheet(sheet);
            XCellRange range = sh.getCellRangeByName(cellRangeName);
            XCell xcell = range.getCellByPosition(0, 0);
            return new Cell(xcell);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the first cell of a cell range. The first cell is from the 
     * upper left corner.
     *
     * @param sheetNo The document sheet index where to search for cell ranges
     * @param cellRangeName The name of the cell range to search for
     * @return The first cell of the given cell range
     * @throws IllegalArgumentException If the name was not found or the sheet does not exist
     * @throws OfficeException dunno
     */
    public Cell getFirstCell(int sheetNo, String cellRangeName) 
        throws OfficeException, IllegalArgumentException 
    {
        try {
            XSpreadsheet sh = getSheet(sheetNo);
            XCellRange range = sh.getCellRangeByName(cellRangeName);
            XCell xcell = range.getCellByPosition(0, 0);
            return new Cell(xcell);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the currently selected cell range.
     *
     * @return The currently selected cell range of the controller
     */
    public XCellRange getSelectedRange() 
    {
        XModel model = query(XModel.class, getXComponent());
        Object selection = model.getCurrentSelection();
        // Null when the current selection does not offer XCellRange, for instance a selected
        // shape.
        return query(XCellRange.class, selection);
    }

    /**
     * Sets the currently selected cell.
     *
     * @param range The range to select
     * @throws OfficeException An office exception occurred
     */
    public void setSelectedRange(String range)
            throws OfficeException 
    {
        Properties props = new Properties();
        // ToPoint takes a cell or range address string. The dispatched GoToCell command moves the
        // view's selection there.
        props.put("ToPoint", range);
        dispatchCommand("GoToCell", props);
    }

    /**
     * Goes to the last row of the used area that has content.
     *
     * @throws OfficeException
     */
    public void gotoEnd() throws OfficeException
    {
        dispatchCommand("GoToEndOfData");
    }

    /**
     * All arguments are 0-based; Insert a row into the given cell range starting
     * at the first position.
     *
     * @param range
     * @param count The number of rows to insert
     */
    public synchronized void insertRow(XCellRange range, int count) 
    {
        XColumnRowRange crrange = query(XColumnRowRange.class, range);
        XTableRows xts = crrange.getRows();
        // Index 0 is relative to the range, so count rows are inserted above its first row in one
        // call.
        xts.insertByIndex(0, count);
    }

    /**
     * All arguments are 0-based; Insert a column into the given cell range starting
     * at the first position.
     *
     * @param range
     * @param count The number of columns to insert
     */
    public synchronized void insertColumn(XCellRange range, int count) 
    {
        XColumnRowRange crrange = query(XColumnRowRange.class, range);
        XTableColumns xts = crrange.getColumns();
        // Index 0 is relative to the range, so count columns are inserted left of its first
        // column.
        xts.insertByIndex(0, count);
    }

    /**
     * Deletes a row in the given cell range starting at the first position.
     *
     * @param range
     * @param count The number of rows to remove
     */
    public synchronized void deleteRow(XCellRange range, int count) 
    {
        XColumnRowRange crrange = query(XColumnRowRange.class, range);
        XTableRows xts = crrange.getRows();
        // Removes count rows starting at the range's first row.
        xts.removeByIndex(0, count);
    }

    /**
     * Deletes a column in the given cell range starting at the first position.
     *
     * @param range
     * @param count The number of columns to remove
     */
    public synchronized void deleteColumn(XCellRange range, int count) 
    {
        XColumnRowRange crrange = query(XColumnRowRange.class, range);
        XTableColumns xts = crrange.getColumns();
        // Removes count columns starting at the range's first column.
        xts.removeByIndex(0, count);
    }

    /**
     * Copies the source range to the target range. This operation cannot be undone.
     *
     * @param source The source of the copy operation
     * @param target The target of the copy operation
     * @throws OfficeException An office exception occurred
     */
    public synchronized void copy(XCellRange source, XCell target) 
        throws OfficeException 
    {
        // The movement interface comes from the target's sheet. The source address carries its own
        // sheet index, so source and target may be on different sheets.
        XCellRangeMovement xrm = query(XCellRangeMovement.class, 
                getSheet(getSheetFor(target)));
        CellRangeAddress ra = query(XCellRangeAddressable.class, source)
                .getRangeAddress();
        CellAddress ca = query(XCellAddressable.class, target).getCellAddress();
        xrm.copyRange(ca, ra);
    }

    /**
     * Moves the source range to the target range. This operation cannot be undone.
     *
     * @param source The source of the move operation
     * @param target The target of the move operation
     * @throws OfficeException An office exception occurred
     */
    public synchronized void move(XCellRange source, XCell target) 
        throws OfficeException 
    {
        // As in copy, the source keeps its own sheet index in the address, and the target cell
        // decides which sheet performs the move.
        XCellRangeMovement xrm = query(XCellRangeMovement.class, 
                getSheet(getSheetFor(target)));
        CellRangeAddress ra = query(XCellRangeAddressable.class, source)
                .getRangeAddress();
        CellAddress ca = query(XCellAddressable.class, target).getCellAddress();
        xrm.moveRange(ca, ra);
    }

    /**
     * Remove all entries in the cell rangeusing the given direction of movement.
     * This operation cannot be undone.
     *
     * @param sheet
     * @param cellRange The cell range with coordinates relative to the given sheet
     * @param moveDirection LEFT OR UP are supported
     * @throws OfficeException An unknown office exception occurred
     */
    public synchronized void remove(int sheet,
                                    Rectangle cellRange,
                                    Direction moveDirection)
            throws OfficeException 
    {
        try {
            remove(getSheet(sheet)
                    .getCellRangeByPosition(cellRange.x,
                cellRange.y,
                cellRange.x + cellRange.width,
                cellRange.y + cellRange.height),
                    moveDirection);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            IndexOutOfBoundsException exx =
                new IndexOutOfBoundsException(ex.getMessage());
            exx.initCause(ex);
            throw exx;
        }
    }
    

    /**
     * Remove all entries in the cell rangeusing the given direction of movement.
     * This operation cannot be undone.
     *
     * @param range
     * @param moveDirection LEFT OR UP are supported
     * @throws OfficeException An unknown office exception occurred
     */
    public synchronized void remove(XCellRange range, Direction moveDirection) 
        throws OfficeException 
    {
        // The sheet comes from the range's own address, so the range may lie on any sheet of this
        // document.
        CellRangeAddress ra = query(XCellRangeAddressable.class, range).getRangeAddress();
        XCellRangeMovement xrm = query(XCellRangeMovement.class, 
                getSheet(ra.Sheet));
        CellDeleteMode direction;
        // Only UP and LEFT map to delete modes. Any other direction throws before any cell is
        // changed.
        switch (moveDirection) {
            case UP:
                direction = CellDeleteMode.UP;
                break;

            case LEFT:
                direction = CellDeleteMode.LEFT;
                break;

            default:
                throw new IllegalArgumentException(
                        "not a supported direction: " + moveDirection);
        }
        xrm.removeRange(ra, direction);
    }

    /**
     * Add new entries in the cell range moving existing entries in the
     * given direction. This operation cannot be undone.
     * The given cell range is the target where to start moving.
     *
     * @param sheet The target sheet of the insert operation
     * @param cellRange The cell range to insert with coordinates relative to
     * the given sheet
     * @param moveDirection DOWN OR RIGHT are supported
     * @throws OfficeException A non-specific office error occurred
     */
    public synchronized void insert(int sheet, 
                                    Rectangle cellRange,
                                    Direction moveDirection)
            throws OfficeException 
    {
        try {
            insert(getSheet(sheet)
                    .getCellRangeByPosition(cellRange.x,
                cellRange.y,
                cellRange.x + cellRange.width,
                cellRange.y + cellRange.height), moveDirection);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            IndexOutOfBoundsException exx =
                new IndexOutOfBoundsException(ex.getMessage());
            exx.initCause(ex);
            throw exx;
        }
    }

    /**
     * Add new entries in the given cell range. This operation cannot be undone.
     * All cells in the interval are moved in the selected direction.
     *
     * @param range The cell range to insert cells to
     * @param moveDirection DOWN OR RIGHT are supported
     * @throws OfficeException An unknown office exception occurred
     */
    public synchronized void insert(XCellRange range, Direction moveDirection) 
        throws OfficeException 
    {
        CellRangeAddress ra = query(XCellRangeAddressable.class, range).getRangeAddress();
        XCellRangeMovement xrm = query(XCellRangeMovement.class, 
                getSheet(ra.Sheet));
        CellInsertMode direction;
        // Only DOWN and RIGHT map to insert modes. Any other direction throws before any cell is
        // changed.
        switch (moveDirection) {
            case DOWN:
                direction = CellInsertMode.DOWN;
                break;

            case RIGHT:
                direction = CellInsertMode.RIGHT;
                break;

            default:
                throw new IllegalArgumentException(
                        "not a supported direction: " + moveDirection);
        }
        xrm.insertCells(ra, direction);
    }

    /**
     * Sets the calculated value of the given cell.
     *
     * @param cell The cell to set the calculated value for
     * @param value The cell value
     */
    public synchronized void setCellValue(XCell cell, double value) 
    {
        cell.setValue(value);
    }

    /**
     * Sets the given formula to the given cell.
     *
     * @param cell The cell to set the formula for
     * @param formula The Open Office formula to set for the cell
     */
    public synchronized void setCellFormula(XCell cell, String formula) 
    {
        cell.setFormula(formula);
    }

    /**
     * Sets the cell content as the given date.
     * @param cell The cell to set the content for
     * @param date The date to put into a cell
     * @throws OfficeException Something strange happened
     * during formating the date
     * @throws IllegalArgumentException dunno
     */
    public void setCellDate(XCell cell, Date date) 
        throws OfficeException, IllegalArgumentException 
    {
        // Uses the US short pattern regardless of the default locale, so the string handed to Calc
        // always has the same shape.
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
        setCellValue(cell, formatter.format(date), Cell.Format.DATE);
    }

    /**
     * Sets the cell content as the given time.
     * @param cell The cell to set the content for
     * @param millis The time span in milliseconds to put into a cell
     * @throws OfficeException Something strange happened
     * during formating the time
     */
    public void setCellTime(XCell cell, long millis) 
        throws OfficeException 
    {
        // A duration is stored as a fraction of a day, the unit Calc uses for time values. 36
        // hours of milliseconds becomes 1.5.
        setCellValue(cell,
                     Long.valueOf(millis).doubleValue() /
                     TimeInterval.DAY.milliseconds());
        // TIME_FORMAT keeps the hours counting past 24, so 1.5 shows as 36:00:00 instead of
        // wrapping to 12:00:00.
        setNumberFormat(cell, TIME_FORMAT);
    }

    /**
     * Sets the cell content as the given time.
     * @param cell The cell to set the content for
     * @param time The time to put into a cell
     * @throws OfficeException Something strange happened
     * during formating the date
     * @throws IllegalArgumentException dunno
     */
    public void setCellTime(XCell cell, TimeInDay time)
            throws OfficeException, IllegalArgumentException 
    {
        // The time of day is placed on today's date, and the Date overload then writes only the
        // time part.
        setCellTime(cell, time.getDate(new Date()));
    }

    /**
     * Sets the cell content as the given time.
     * @param cell The cell to set the content for
     * @param date The date to put into a cell
     * @throws OfficeException Something strange happened
     * during formating the date
     * @throws IllegalArgumentException dunno
     */
    public void setCellTime(XCell cell, Date date)
            throws OfficeException, IllegalArgumentException 
    {
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
        // Uses the US short time pattern regardless of the default locale, and applies the TIME
        // standard format.
        setCellValue(cell, formatter.format(date), Cell.Format.TIME);
    }

    /**
     * Sets the cell content as the given date/time.
     *
     * @param cell The cell to set the content for
     * @param date The date to put into a cell
     * @throws OfficeException Something strange happened
     * during formating the date
     * @throws IllegalArgumentException dunno
     */
    public void setCellDateTime(XCell cell, Date date)
            throws OfficeException, IllegalArgumentException 
    {
        // Date and time are both in the US short pattern, applied with the DATETIME standard
        // format.
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, Locale.US);
        setCellValue(cell, formatter.format(date), Cell.Format.DATETIME);
    }

    /**
     * Sets the text of the given cell.
     *
     * @param cell The cell to set some text for
     * @param text The non-null text value to set for the cell
     * @throws OfficeException if an unknown error occurred
     */
    public void setCellText(XCell cell, String text) 
        throws OfficeException 
    {
        XText xt = query(XText.class, cell);
        // TODO does this add a previous content as well?
        xt.insertString(xt.createTextCursor(), text, true);
    }

    /**
     * Returns the display value of the given cell (the actual text that is in the cell
     * and shown). If the cell only contains formulas, then they are shown
     * too (with the formatting of the format).
     *
     * @param cell The cell to return the display value from
     * @return The value of the cell as presented in OpenOffice or the empty
     * string if the cell is empty.
     */
    public String getDisplayValue(XCell cell) 
    {
        XText txt = query(XText.class, cell);
        return txt.getString();
    }

    /**
     * Returns if the given cell is empty.
     * @param cell The cell to check for emptyness.
     */
    public boolean isEmpty(XCell cell) 
    {
        String str = getCellText(cell);
        // This is based on the formula string, so a cell holding only a formula counts as
        // non-empty even when its result shows nothing.
        return str == null || str.length() == 0;
    }

    /**
     * Returns the text of the given cell. For formula cells, the formula
     * is returned.
     *
     * @param cell The cell to return the content for
     * @return The non-formatted cell content as text
     */
    public String getCellText(XCell cell) 
    {
        String str = getCellFormula(cell);
        // Calc reports text that would otherwise read as a number with a leading apostrophe. One
        // apostrophe is removed, so "'123" yields "123".
        if (str.startsWith("'")) // text in (disabled?) formula
            str = str.substring(1);
        return str;
    }

    /**
     * Returns the content of a cell as a number.
     *
     * @param cell
     * @return The numeric value the cell or 0 if the cell does not contain a numeric value.
     */
    public double getCellValue(XCell cell) 
    {
        return cell.getValue();
    }

    /**
     * Returns the content of the given cell either as double or string. If the
     * cell is empty, then null is returned.
     *
     * @param cell
     * @return The cell text, its numeric value or null
     */
    public Object getCellContent(XCell cell) 
    {
        CellContentType type = cell.getType();
        // Formula cells return the formula string, not the computed result. Text cells go through
        // getCellText and lose one leading apostrophe. Numbers come back as a boxed Double.
        switch (type.getValue()) {
            case CellContentType.EMPTY_value:
                return null;

            case CellContentType.VALUE_value:
                return cell.getValue();

            case CellContentType.TEXT_value:
                return getCellText(cell);

            case CellContentType.FORMULA_value:
                return cell.getFormula();

            default:
                // Unreachable for the four content types handled above.
                throw new AssertionError();
        }
    }

    /**
     * Returns the cell formula if one exists or the empty string if the cell is
     * empty or the numeric or string content of the cell.
     *
     * @param cell The cell to return the formula for
     * @return The formula or content of the cell
     */
    public String getCellFormula(XCell cell) 
    {
        return cell.getFormula();
    }

    /**
     * Returns if the cell contains a formula. In this case, evaluating the cell
     * returns some value of the formula.
     *
     * @param cell The cell to check
     * @return If the cell contains a formula
     */
    public boolean isFormula(XCell cell) 
    {
        return cell.getType().getValue() == CellContentType.FORMULA_value;
    }

    /**
     * Sets a new value for a cell using the default format. If the value is null,
     * then the content of the cell is deleted. If the value is a number,
     * then its value is set to the cell.
     *
     * @param cell The cell whose content should be set
     * @param value The value to set to the cell
     * @throws OfficeException Something strange happened
     * during formating the value
     */
    public void setCellValue(XCell cell, Object value) 
        throws OfficeException 
    {
        // The wrapper is unwrapped first, so every later query works on the office cell.
        if (cell instanceof Cell)
            cell = ((Cell) cell).getXCell();
        if (value == null)
            setCellValue(cell, null, Cell.Format.ALL); // clears the cell
        else if (value instanceof Double) {
            setCellValue(cell, ((Double) value).doubleValue());
        }
        else if (value instanceof Money)
            setCellValue(cell, ((Money) value).getValue()
                                              .toPlainString(),
                         Cell.Format.CURRENCY);
        else if (value instanceof Number) {
            // A US formatter fixes the decimal separator as '.' whatever the JVM's default locale
            // is.
            NumberFormat formatter = NumberFormat.getInstance(Locale.US);
            formatter.setGroupingUsed(false);
            formatter.setMaximumFractionDigits(Integer.MAX_VALUE);
            setCellValue(cell, formatter.format(value), Cell.Format.NUMBER);
        }
        else if (value instanceof Boolean)
            setCellValue(cell, value.toString(), Cell.Format.LOGICAL);
        else if (value instanceof String)
            setCellText(cell, (String) value);
        else if (value instanceof Date) {
            // A date whose time of day is exactly zero is written as a date only. Any other time
            // keeps its time part.
            if (new CalendarHelper().timeInDay((Date) value) == 0)
                setCellDate(cell, (Date) value);
            else
                setCellDateTime(cell, (Date) value);
        }
        else if (value instanceof TimeInDay)
            setCellTime(cell, (TimeInDay) value);
        else if (value instanceof Stopwatch)
            setCellTime(cell, ((Stopwatch) value).elapsed());
        else if (value instanceof String) {
            setCellText(cell, (String) value);
        }
        else
            setCellValue(cell, value.toString(), Cell.Format.ALL);
    }

    /**
     * Takes the given Open Office type an returns the standard format associated
     * with it.
     *
     * @param format One of the declared formates defined
     * com.sun.star.util.NumberFormat interface (e.g. LOGICAL)
     * @return The standard format for the number format of the document
     */
    int getStandardFormat(Cell.Format format) 
    {
        XNumberFormatsSupplier fs = query(XNumberFormatsSupplier.class,
                document);
        XNumberFormatTypes ft = query(XNumberFormatTypes.class,
                fs.getNumberFormats());
        // The standard format id is looked up in this document's own number formats, so ids belong
        // to this document.
        return ft.getStandardFormat(format.getShortValue(),
                new com.sun.star.lang.Locale());
    }

    /**
     * Sets the cell content with the given value using the given format
     * string. If the string does not exist yet in the document, then the
     * method tries to add the given string.
     */
    public synchronized void setCellValue(XCell cell, 
                                          Number value, 
                                          String format)
            throws OfficeException 
    {
        if (cell instanceof Cell)
            cell = ((Cell) cell).getXCell();
        // The value is stored first and the format second. The format string is resolved against
        // this document by Cell.Format.getNumberFormat.
        cell.setValue(value.doubleValue());
        setNumberFormat(cell, format);
    }

    /**
     * Sets the given value as formula of the cell and applies the standard
     * number format for the given format.
     *
     * @param cell The cell to return a format for
     * @param value The value to insert into the cell
     * @param format The format to use for the value
     * @throws OfficeException An unknown error occurred
     */
    public synchronized void setCellValue(XCell cell, 
                                          String value,
                                          Cell.Format format)
            throws OfficeException 
    {
        if (cell instanceof Cell)
            cell = ((Cell) cell).getXCell();
        // The text goes in through setFormula, so Calc reads it as it would read typed input. The
        // standard format for the given type is then applied to the same cell.
        cell.setFormula(value);
        setCellProperty(cell, "NumberFormat", getStandardFormat(format));
    }

    /**
     * Formats some text in a given cell. This is done by setting the text color
     * of the cell.
     *
     * @param cell The cell to set the color for
     * @param color The text color of the cell
     * @throws OfficeException An unknown error occurred
     */
    public void setCellTextColor(XCell cell, Color color) 
        throws OfficeException 
    {
        if (cell instanceof Cell)
            cell = ((Cell) cell).getXCell();
        // The wrapper is unwrapped so the text formatting reaches the office cell.
        formatText(cell, color);
    }

    /**
     * Formats the cell by setting the appropriate values for the font size,
     * color, bold, text style and type family.
     *
     * @param cell The cell to set the font for
     * @param font The new font of the cell content
     * @throws OfficeException An unknown error occurred
     */
    public void formatCell(XCell cell, Font font) 
        throws OfficeException 
    {
        super.formatText(cell, font);
    }

    /**
     * Formats the cells of the range by setting the appropriate values for the 
     * font size, color, bold, text style and type family.
     *
     * @param range The cell range to set the font for
     * @param font The new font of the cells
     * @throws OfficeException An unknown error occurred
     */
    public void formatCell(XCellRange range, Font font) 
        throws OfficeException 
    {
        super.formatText(range, font);
    }

    /**
     * Formats a cell with the given format.
     *
     * @param cell The cell to format
     * @param format The format to use for the cell
     * @throws OfficeException An unknown error occurred
     */
    public void setCellFormat(XCell cell, Cell.Format format) 
        throws OfficeException 
    {
        format.applyTo(this, cell);
    }

    /**
     * Formats a cell range with the given format.
     *
     * @param range The cell range to format
     * @param format The format to use for the cell range
     * @throws OfficeException An unknown error occurred
     */
    public void setCellFormat(XCellRange range, Cell.Format format) 
        throws OfficeException 
    {
        format.applyTo(this, range);
    }

    /**
     * Formats a cell range by setting the appropriate format for the
     * formatted value of the cell.
     *
     * @param range The cell range to set the format of
     * @param numberFormatString The OpenOffice number format string
     * @throws OfficeException An unknown error occurred
     */
    // FIXME, add checks for setting the format twice
    public void setNumberFormat(XCellRange range, String numberFormatString) 
        throws OfficeException 
    {
        setCellProperty(range, 
                        "NumberFormat",
                        Cell.Format.getNumberFormat(this, numberFormatString));
    }

    /**
     * Formats a cell by setting the appropriate format for the formatted value of the 
     * cell.
     *
     * @param cell The cell to set the format of
     * @param numberFormatString The OpenOffice number format string
     * @throws OfficeException An unknown error occurred
     */
    public void setNumberFormat(XCell cell, String numberFormatString) 
        throws OfficeException 
    {
        setCellProperty(cell, 
                        "NumberFormat",
                        Cell.Format.getNumberFormat(this, numberFormatString));
    }

    /**
     * Sets the background color of the given cell.
     *
     * @param cell The cell to set the color for
     * @param color The new background color for the cell
     * @throws OfficeException An unknown error occurred
     */
    public void setCellBackground(XCell cell, Color color) 
        throws OfficeException 
    {
        // The AWT color is converted to the office's numeric color before it is set.
        setCellProperty(cell, "CellBackColor", OfficeUtils.getColorNumber(color));
    }

    /**
     * Selects the paragraph alignment.
     *
     * @param cell The cell to align the content of
     * @param alignment The new paragraph alignment
     * @throws OfficeException An unknown error occurred
     */
    public void setCellAligment(XCell cell, ParagraphAlignment alignment) 
        throws OfficeException 
    {
        alignment.applyTo(cell);
    }

    /**
     * Selects the underline of a cell text.
     *
     * @param cell The cell to set the underline mode for
     * @param option The new way the text of the cell is underlined
     * @throws OfficeException An unknown error occurred
     */
    public void setCellFormat(XCell cell, Underline option) 
        throws OfficeException 
    {
        option.applyTo(cell);
    }

    /**
     * Adds a new writing mode to the cell content.
     *
     * @param cell The cell to write in the given format
     * @param option The style of the written text
     * @throws OfficeException An unknown error occurred
     */
    public void setCellFormat(XCell cell, CharacterFormat option) 
        throws OfficeException 
    {
        option.applyTo(cell);
    }

    /**
     * Adds a border to the cell range according to the given border ocnfiguration.
     *
     * @param range The cell range to set the border of
     * @param border The new cell border
     * @throws OfficeException An unknown error occurred
     */
    public void setCellBorder(XCellRange range, CellBorder border) 
        throws OfficeException 
    {
        setCellProperty(range, "TableBorder", createBorder(border));
    }

    /**
     * Adds a border to the cell according to the given border ocnfiguration.
     *
     * @param cell The cell to set the border of
     * @param border The new cell border
     * @throws OfficeException An unknown error occurred
     */
    public void setCellBorder(XCell cell, CellBorder border) 
        throws OfficeException 
    {
        setCellProperty(cell, "TableBorder", createBorder(border));
    }

    /**
     * Creates a new border with the data from the border.
     * @param border The border data
     * @return An Open Office datatype for all four borders
     */
    protected TableBorder createBorder(CellBorder border)
    {
        TableBorder tb = new TableBorder();
        // Each side is written only when present. A null side sets its valid flag to false, which
        // tells Calc to leave that line unchanged. A null color on a present side becomes 0.
        if (border.top != null) {
            tb.TopLine = new BorderLine(
                border.top.color == null? 0 :
                OfficeUtils.getColorNumber(border.top.color),
                border.top.innerLineWidth,
                border.top.outerLineWidth,
                border.top.lineDistance);
            tb.IsTopLineValid = true;
        }
        else
            tb.IsTopLineValid = false;
        if (border.bottom != null)
        {
            tb.BottomLine = new BorderLine(
                border.bottom.color == null? 0 :
                OfficeUtils.getColorNumber(border.bottom.color),
                border.bottom.innerLineWidth,
                border.bottom.outerLineWidth,
                border.bottom.lineDistance);
            tb.IsBottomLineValid = true;
        }
        else
            tb.IsBottomLineValid = false;

        if (border.left != null)
        {
            tb.LeftLine = new BorderLine(
                border.left.color == null? 0 :
                OfficeUtils.getColorNumber(border.left.color),
                border.left.innerLineWidth,
                border.left.outerLineWidth,
                border.left.lineDistance);
            tb.IsLeftLineValid = true;
        }
        else
            tb.IsLeftLineValid = false;
        if (border.right != null)
        {
            tb.RightLine = new BorderLine(
                border.right.color == null? 0 :
                OfficeUtils.getColorNumber(border.right.color),
                border.right.innerLineWidth,
                border.right.outerLineWidth,
                border.right.lineDistance);
            tb.IsRightLineValid = true;
        }
        else
            tb.IsRightLineValid = false;
        return tb;
    }

    /**
     * Sets a cell property value for the given cell.
     *
     * @param cell The cell to set the property for
     * @param key The property key for the property
     * @param value The new property value for the property
     * @throws OfficeException An unknown error occurred
     */
    public void setCellProperty(XCell cell, String key, Object value) 
        throws OfficeException 
    {
        if (cell instanceof Cell)
            cell = ((Cell) cell).getXCell();
        // A single cell is also a one-cell range, so both overloads share the property-set path.
        XCellRange range = query(XCellRange.class, cell);
        setCellProperty(range, key, value);
    }

    /**
     * Sets a cell property value for the given cell range.
     *
     * @param range The cell range to set the property for
     * @param key The property key for the property
     * @param value The new property value for the property
     * @throws OfficeException An unknown error occurred
     */
    public void setCellProperty(XCellRange range, String key, Object value) 
        throws OfficeException 
    {
        // All four checked UNO exceptions from setPropertyValue are wrapped alike. An unknown key
        // and a value of the wrong type both end as OfficeException.
        try {
            XPropertySet pset = query(XPropertySet.class, range);
            pset.setPropertyValue(key, value);
        }
        catch (WrappedTargetException ex) {
            throw new OfficeException(ex);
        }
        catch (PropertyVetoException ex) {
            throw new OfficeException(ex);
        }
        catch (UnknownPropertyException ex) {
            throw new OfficeException(ex);
        }
        catch (com.sun.star.lang.IllegalArgumentException ex) {
            throw new OfficeException(ex);
        }
    }

    /**
     * Returns the date from a cell that contains either a number, date or time 
     * value. If a string is assigned to the cell, its display value is parsed
     * as a date. An empty cell returns null.
     *
     * @param cell
     * @return null or the date of the cell
     * @throws RuntimeException If the display value cannot be parsed as a date
     */
    public Date getCellDate(Cell cell) 
    {
        switch (cell.getType().getValue()) {
            case CellContentType.EMPTY_value:
                return null;

            case CellContentType.VALUE_value:
                // Numbers are read as Calc day counts, see toDate.
                return toDate(getCellValue(cell));

            // TEXT falls through to FORMULA. Both parse the shown string with the default-locale
            // date format, so a formula result is read as it is displayed.
            case CellContentType.TEXT_value:

            case CellContentType.FORMULA_value:
                try {
                    return DateFormat.getDateInstance().parse(getDisplayValue(
                        cell));
                }
                catch (ParseException ex) {
                    // An unparsable display value aborts with an unchecked exception instead of
                    // returning null.
                    throw new RuntimeException(ex);
                }

            default:
                throw new AssertionError();
        }
    }

    /**
     * Converts the given Open Office number value to a date.
     * @param n The number of days, with times as fractions of days
     * @return The date for the number
     */
    public static Date toDate(Number n)
    {
        long dm = 86400000L;
        // The integer part counts days on Calc's scale, where day 0 is 30 December 1899 (see
        // toNumber). Subtracting 25569 moves it onto the Java epoch before multiplying by the
        // 86400000 ms of a day, so n = 25570 gives d = 86400000.
        long d = ((n.longValue() - 25569) * dm);
        // dayBegin snaps the whole-day instant to the start of its day in CalendarHelper's
        // calendar. The time of day is then added on its own below.
        Date date = new CalendarHelper().dayBegin(new Date(d));
        // The fraction is the time of day. For n = 25570.25 this adds round(0.25 * 86400000) =
        // 21600000 ms, which is six hours. Rounding to the nearest millisecond absorbs
        // floating-point error in the fraction.
        long t = Math.round((n.doubleValue() - n.longValue()) * dm);
        return new Date(date.getTime() + t);
    }

    /**
     * Converts a date to an Open Office number value. The inverse operation of 
     * toDate(Number).
     * 
     * @param date
     * @return The date as the number of days where e.g. day 0 is the
     * 30th December 1899. Times are fractions of days.
     * @see #toDate(java.lang.Number) 
     */
    public static double toNumber(Date date)
    {
        CalendarHelper ch = new CalendarHelper();
        Date day = ch.dayBegin(date);
        long dm = 86400000L;
        // Whole days since the Java epoch are shifted by 25569 onto Calc's day count. The division
        // rounds up to the first UTC midnight within the local day, as toDate maps it.
        double d = (Math.floorDiv(day.getTime() + dm - 1, dm) + 25569);
        // The time of day becomes a fraction of the 86400000 ms in a day, so a timeInDay of
        // 21600000 adds 0.25.
        double t = ch.timeInDay(date) / (double)dm;
        return d + t;
    }

    /**
     * Returns the name of the sheet that the given cell is placed on.
     *
     * @param cell
     * @return The name of the cell's sheet
     */
    public String getSheetNameFor(XCell cell) 
    {
        if (cell instanceof Cell)
            cell = ((Cell) cell).getXCell();
        XCellRangeAddressable arange = query(XCellRangeAddressable.class, cell);
        // The sheet index from the cell's address is mapped through the current name list.
        short s = arange.getRangeAddress().Sheet;
        return getSheetNames()[s];
    }
    
    /**
     * Returns the cell that is the result of the given relative move
     * starting at the given cell.
     *
     * @param cell The start cell
     * @param direction The direction to go to
     * @param count The number of cells towards the given direction
     * @return The relative neighbor of the given cell
     * @throws OfficeException An unpredicted error occurred.
     */
    public Cell relativeMove(XCell cell, Direction direction, int count)
            throws OfficeException 
    {
        switch (direction) {
            case UP:
                // UP and LEFT negate count, so a negative count moves the other way.
                return relativeMove(cell, 0, -count);

            case LEFT:
                return relativeMove(cell, -count, 0);

            case DOWN:
                return relativeMove(cell, 0, count);

            case RIGHT:
                return relativeMove(cell, count, 0);

            default:
                throw new IllegalArgumentException("unsupportedDirection: " + 
                    direction);
        }
    }

    /**
     * Returns the cell that is the result of the given relative move
     * starting at the given cell.
     *
     * @param cell The start cell
     * @param xOffset The column offset
     * @param yOffset The row offset
     *
     * @return The relative neighbor of the given cell
     * @throws OfficeException An unpredicted error occurred.
     */
    public Cell relativeMove(XCell cell, int xOffset, int yOffset)
            throws OfficeException 
    {
        // A zero offset returns at once and skips the sheet lookup and cursor. A plain XCell is
        // wrapped so the return type holds.
        if (xOffset == 0 && yOffset == 0)
            return cell instanceof Cell ? (Cell) cell : new Cell(cell);
        try {
            if(cell instanceof Cell)
                cell = ((Cell)cell).getXCell();
            XSpreadsheet xsheet =
                getSheet(getSheetNameFor(cell));
            XSheetCellRange range = query(XSheetCellRange.class, cell);
            // A cursor created on the single start cell is shifted by gotoOffset. Afterwards,
            // position (0, 0) of the cursor is the target cell. Positive x moves right and
            // positive y moves down.
            XSheetCellCursor cursor = xsheet.createCursorByRange(range);
            XCellCursor xc = query(XCellCursor.class, cursor);
            xc.gotoOffset(xOffset, yOffset);
            return new Cell(cursor.getCellByPosition(0, 0));
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            // A failure to read the cell at the cursor is reported as IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Inserts the contents of the given table model into a cell range. The 
     * header row is optionally inserted as well.
     *
     * @param model The table model to add
     * @param sheet The sheet index where the TableModel is put
     * @param row The 0-based row of the upper left corner
     * @param column The 0-based column of the upper left corner
     * @param includeHeader If the headers of the columns should also be put
     * @return The selected cell range
     * 
     * @throws OfficeException An unknown error occurred
     */
    public XCellRange placeTableModel(TableModel model, 
                                      int sheet, 
                                      int row,
                                      int column,
                                      boolean includeHeader)
            throws OfficeException 
    {
        return placeTableModel(model,
                               getSheetNames()[sheet],
                               row,
                               column,
                               includeHeader,
                               null);
    }

    /**
     * Inserts the contents of the given table model into a cell range. The 
     * header row is optionally inserted as well.
     *
     * @param model The table model to add
     * @param sheet The sheet name where the TableModel is put
     * @param row The 0-based row of the upper left corner
     * @param column The 0-based column of the upper left corner
     * @param includeHeader If the headers of the columns should also be put
     * @return The selected cell range
     * 
     * @throws OfficeException An unknown error occurred
     */
    public XCellRange placeTableModel(TableModel model, 
                                      String sheet, 
                                      int row,
                                      int column,
                                      boolean includeHeader)
            throws OfficeException 
    {
        return placeTableModel(model, sheet, row, column, includeHeader, null);
    }
    
    /**
     * Inserts the contents of the given table model into a cell range. The 
     * header row is optionally inserted as well.
     *
     * @param model The table model to add
     * @param sheet The sheet name where the TableModel is put
     * @param range The cell range starting at the first cell
     * @param includeHeader If the headers of the columns should also be put
     * @return The selected cell range
     * 
     * @throws OfficeException An unknown error occurred
     * 
     * @throws IllegalArgumentException If the sheet or range doesn't exist
     */
    public XCellRange placeTableModel(TableModel model, 
                                      String sheet, 
                                      String range,
                                      boolean includeHeader)
            throws OfficeException
    {
        Cell cell = getFirstCell(sheet, range);
        return placeTableModel(model, 
                               sheet, 
                               getRowFor(cell),
                               getColumnFor(cell),
                               includeHeader);
    }

    /**
     * Inserts the contents of the given table model into a cell range. The 
     * header row is optionally inserted as well.
     *
     * @param model The table model to add
     * @param sheet The sheet index where the TableModel is put
     * @param range The cell range starting at the first cell
     * @param includeHeader If the headers of the columns should also be put
     * @return The selected cell range
     * 
     * @throws OfficeException An unknown error occurred
     * 
     * @throws IllegalArgumentException If the sheet or range doesn't exist
     */
    public XCellRange placeTableModel(TableModel model, 
                                      int sheet, 
                                      String range,
                                      boolean includeHeader)
            throws OfficeException 
    {
        Cell cell = getFirstCell(sheet, range);
        return placeTableModel(model, 
                               sheet, 
                               getRowFor(cell),
                               getColumnFor(cell),
                               includeHeader);
    }

    /**
     * Inserts the contents of the given table model into a cell range. The 
     * header row is optionally inserted as well.
     *
     * @param model The table model to add
     * @param sheet The sheet name where the TableModel is put
     * @param row The 0-based row of the upper left corner
     * @param column The 0-based column of the upper left corner
     * @param includeHeader If the headers of the columns should also be put
     * @param monitor The progress monitor or null
     * @return The selected cell range
     * 
     * @throws OfficeException An unknown error occurred
     */
    public synchronized XCellRange placeTableModel(TableModel model, 
                                                   String sheet, 
                                                   int row,
                                                   int column,
                                                   boolean includeHeader,
                                                   Monitor monitor)
            throws OfficeException 
    {
        // Sheet, row and column are bundled into a location, which the next overload turns into a
        // cell.
        final Cell.Location loc = new Cell.Location(sheet, row, column);
        return placeTableModel(model, loc, includeHeader, monitor);
    }

    public XCellRange placeTableModel(TableModel model,
                                      Cell.Location upperLeftCorner,
                                      boolean includeHeader,
                                      Monitor mon)
            throws OfficeException, CancellationWarning 
    {
        return placeTableModel(model, 
                               upperLeftCorner.toCell(this), 
                               includeHeader,
                               mon);
    }

    public XCellRange placeTableModel(TableModel model,
                                      XCell upperLeftCorner,
                                      boolean includeHeader,
                                      Monitor mon)
            throws OfficeException, CancellationWarning 
    {
        // A throw-away monitor lets the loops below call it without null checks.
        if (mon == null)
            mon = new Monitor();
        mon.setMin(0);
        // There is one step per cell plus one per header cell. 3 columns by 10 rows with a header
        // gives 30 + 3 = 33.
        int max = model.getColumnCount() * model.getRowCount();
        if (includeHeader)
            max += model.getColumnCount();
        mon.setMax(max);
        // Sheet, row and column are read back from the corner cell, so every overload ends here
        // with absolute coordinates.
        String sheet = getSheetNameFor(upperLeftCorner);
        int row = getRowFor(upperLeftCorner);
        int column = getColumnFor(upperLeftCorner);
        // Header names are written as TEXT in the first row, and the data then starts one row
        // lower.
        if (includeHeader) {
            for (int c = 0; c < model.getColumnCount(); c++) {
                setCellValue(getCell(sheet, row, c + column),
                             model.getColumnName(c),
                             Cell.Format.TEXT);
                mon.increment();
                // Cancellation is checked after each cell. Cells already written stay in the
                // sheet.
                if (mon.disabled())
                    throw new CancellationWarning();
            }
            row++;
        }
        // The sheet is fetched once for the data loop instead of being looked up by name for every
        // cell.
        XSpreadsheet s = getSheet(sheet);

        for (int r = 0; r < model.getRowCount(); r++) {
            for (int c = 0; c < model.getColumnCount(); c++) {
                Object value = model.getValueAt(r, c);
                try {
                    // Positions are absolute. Model cell (r, c) lands at column c + column and row
                    // r + row, with row already moved past the header.
                    XCell cell = s.getCellByPosition(c + column, r + row);
                    setCellValue(cell, value);
                    if (value instanceof Number) {
                        // Numbers are right-aligned after the value is set, whatever format
                        // setCellValue chose.
                        setCellAligment(cell, ParagraphAlignment.RIGHT);
                    }
                }
                catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
                    throw new IllegalArgumentException(ex);
                }
                mon.increment();
                if (mon.disabled())
                    throw new CancellationWarning();
            }
        }
        mon.done();
        try {
            return s.getCellRangeByPosition(
                    getColumnFor(upperLeftCorner),
                    getRowFor(upperLeftCorner),
                    getColumnFor(upperLeftCorner) + model.getColumnCount() - 1,
                    getRowFor(upperLeftCorner) + model.getRowCount() +
                    (includeHeader ? 1 : 0) - 1);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
            throw new IndexOutOfBoundsException(ex.getMessage());
        }
    }

    /**
     * Split document view by freezing the given position.
     *
     * @param location The split position
     * @throws OfficeException An unknown error occurred
     */
    public void freezePosition(Cell.Location location)
            throws IllegalArgumentException, OfficeException 
    {
        XSpreadsheetView view = query(XSpreadsheetView.class, getController());
        XSpreadsheet current = view.getActiveSheet();
        // Freezing acts on the active sheet. The target sheet is therefore activated first, and
        // the previously active one is restored afterwards.
        view.setActiveSheet(location.getSheet(this));
        XViewFreezable freeze = query(XViewFreezable.class, getController());
        // Column comes before row, as freezeAtPosition expects.
        freeze.freezeAtPosition(location.getColumn(), location.getRow());
        view.setActiveSheet(current);
    }
    
    /**
     * Returns the 0-based row for the given cell.
     *
     * @param cell The cell to return the row for.
     */
    public int getRowFor(XCell cell) 
    {
        if (cell instanceof Cell)
            cell = ((Cell) cell).getXCell();
        XCellRangeAddressable adr =
            query(XCellRangeAddressable.class, cell);
        // For a single cell the range address starts and ends at that cell, so StartRow is its
        // row.
        return adr.getRangeAddress().StartRow;
    }
    
    /**
     * Returns the 0-based column for the given cell.
     *
     * @param cell The cell to return the column for.
     */
    public int getColumnFor(XCell cell) 
    {
        if (cell instanceof Cell)
            cell = ((Cell) cell).getXCell();
        XCellRangeAddressable adr =
            query(XCellRangeAddressable.class, cell);
        // StartColumn of a one-cell address is the cell's column.
        return adr.getRangeAddress().StartColumn;
    }
    
    /**
     * Returns the sheet for the given cell.
     *
     * @param cell The cell to return the sheet for.
     */
    public int getSheetFor(XCell cell) 
    {
        if (cell instanceof Cell)
            cell = ((Cell) cell).getXCell();
        XCellRangeAddressable adr =
            query(XCellRangeAddressable.class, cell);
        // The sheet index is read from the cell's own address, not from any name.
        return adr.getRangeAddress().Sheet;
    }
    
    //
    // TABLE MODEL
    //
    
    /**
     * Extracts the cells of the given range as a table model. If the range is 
     * empty, then the table model is empty.
     *
     * @param sheet The index of the source sheet
     * @param namedRange The name of the cell rang to convert.
     * @param firstRowIsHeaderRow If the first row of the given range should be the
     * headers of the columns
     * @param useDisplayValue If the display format should be used instead of the
     * formula value
     * @return A table model for the original cell ranges
     * @throws IllegalArgumentException If there is no cell range with the given name
     * @throws OfficeException An internal error occurred like during the creation
     * of a cell iterator
     * 
     * @see com.sun.star.table.CellContentType
     * @see #getDisplayValue(com.sun.star.table.XCell) 
     * @see #getCellValue(com.sun.star.table.XCell) 
     */
    public TableModel asTableModel(int sheet, 
                                   String namedRange, 
                                   boolean firstRowIsHeaderRow,
                                   boolean useDisplayValue)
            throws IllegalArgumentException, OfficeException 
    {
        return asTableModel(getSheetNames()[sheet],
                            namedRange,
                            firstRowIsHeaderRow,
                            useDisplayValue);
    }
    
    /**
     * Extracts the cells of the given range as a table model. If the range is 
     * empty, then the table model is empty.
     *
     * @param sheet The name of the source sheet
     * @param namedRange The name of the cell rang to convert.
     * @param firstRowIsHeaderRow If the first row of the given range should be the
     * headers of the columns
     * @param useDisplayValue If the display format should be used instead of the
     * formula value
     * @return A table model for the original cell ranges
     * @throws IllegalArgumentException If there is no cell range with the given name
     * @throws OfficeException An internal error occurred like during the creation
     * of a cell iterator
     * 
     * @see com.sun.star.table.CellContentType
     * @see #getDisplayValue(com.sun.star.table.XCell) 
     * @see #getCellValue(com.sun.star.table.XCell) 
     */
    public TableModel asTableModel(String sheet, 
                                   String namedRange, 
                                   boolean firstRowIsHeaderRow,
                                   boolean useDisplayValue)
            throws IllegalArgumentException, OfficeException 
    {
        return asTableModel(sheet,
                            getSheet(sheet).getCellRangeByName(namedRange),
                            firstRowIsHeaderRow,
                            useDisplayValue);
    }
    
    /**
     * Extracts the cells of the given range as a table model. If the range is 
     * empty, then the table model is empty.
     *
     * @param sheet The index of the source sheet
     * @param range The cell rang to convert.
     * @param firstRowIsHeaderRow If the first row of the given range should be the
     * headers of the columns
     * @param useDisplayValue If the display format should be used instead of the
     * formula value
     * @return A table model for the original cell ranges
     * @throws IllegalArgumentException If there is no cell range with the given name
     * @throws OfficeException An internal error occurred like during the creation
     * of a cell iterator
     * 
     * @see com.sun.star.table.CellContentType
     * @see #getDisplayValue(com.sun.star.table.XCell) 
     * @see #getCellValue(com.sun.star.table.XCell) 
     */
    public TableModel asTableModel(int sheet, 
                                   XCellRange range, 
                                   boolean firstRowIsHeaderRow,
                                   boolean useDisplayValue)
            throws IllegalArgumentException, OfficeException 
    {
        return asTableModel(getSheetNames()[sheet],
                            range,
                            firstRowIsHeaderRow,
                            useDisplayValue);
    }
    
    /**
     * Extracts the cells of the given range as a table model. If the range is 
     * empty, then the table model is empty.
     *
     * @param sheet The name of the source sheet
     * @param range The cell rang to convert.
     * @param firstRowIsHeaderRow If the first row of the given range should be the
     * headers of the columns
     * @param useDisplayValue If the display format should be used instead of the
     * formula value
     * @return A table model for the original cell ranges
     * @throws IllegalArgumentException If there is no cell range with the given name
     * @throws OfficeException An internal error occurred like during the creation
     * of a cell iterator
     * 
     * @see com.sun.star.table.CellContentType
     * @see #getDisplayValue(com.sun.star.table.XCell) 
     * @see #getCellValue(com.sun.star.table.XCell) 
     */
    public TableModel asTableModel(String sheet,
                                   XCellRange range,
                                   boolean firstRowIsHeaderRow,
                                   boolean useDisplayValue)
            throws IllegalArgumentException, OfficeException 
    {
        try {
            XColumnRowRange cr = query(XColumnRowRange.class, range);
            // The size is taken from the range's rows and columns, and the start from the absolute
            // address of its first cell. The model then reads the sheet directly by position.
            int rowCount = cr.getRows().getCount();
            int columnCount = cr.getColumns().getCount();
            XCell cell = range.getCellByPosition(0,0);
            int rowStart = getRowFor(cell);
            int columnStart = getColumnFor(cell);
            return asTableModel(sheet,
                                rowStart,
                                columnStart,
                                rowCount,
                                columnCount,
                                firstRowIsHeaderRow,
                                useDisplayValue);
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex)
        {
            throw new OfficeException(ex);
        }
    }
    
    /**
     * Extracts the cells of the given range as a table model. If the range is 
     * empty, then the table model is empty.
     *
     * @param sheet The index of the source sheet
     * @param rowStart The 0-based row position of the first cell
     * @param columnStart The 0-based column position of the first cell
     * @param rowCount The number of rows of the cell range
     * @param columnCount The number of columns of the cell range
     * @param firstRowIsHeaderRow If the first row of the given range should be the
     * headers of the columns
     * @param useDisplayValue If the display format should be used instead of the
     * formula value
     * @return A table model for the original cell ranges
     * 
     * @see com.sun.star.table.CellContentType
     * @see #getDisplayValue(com.sun.star.table.XCell) 
     * @see #getCellValue(com.sun.star.table.XCell) 
     */
    public TableModel asTableModel(int sheet, 
                                   int rowStart,
                                   int columnStart,
                                   int rowCount,
                                   int columnCount,
                                   boolean firstRowIsHeaderRow,
                                   boolean useDisplayValue) 
    {
        return asTableModel(getSheetNames()[sheet],
                            rowStart,
                            columnStart,
                            rowCount,
                            columnCount,
                            firstRowIsHeaderRow,
                            useDisplayValue);
    }
    
    /**
     * Extracts the cells of the given range as a table model. If the range is 
     * empty, then the table model is empty.
     *
     * @param sheet The name of the source sheet
     * @param rowStart The 0-based row position of the first cell
     * @param columnStart The 0-based column position of the first cell
     * @param rowCount The number of rows of the cell range
     * @param columnCount The number of columns of the cell range
     * @param firstRowIsHeaderRow If the first row of the given range should be the
     * headers of the columns
     * @param useDisplayValue If the display format should be used instead of the
     * formula value
     * @return A table model for the original cell ranges
     * 
     * @see com.sun.star.table.CellContentType
     * @see #getDisplayValue(com.sun.star.table.XCell) 
     * @see #getCellValue(com.sun.star.table.XCell) 
     */
    public TableModel asTableModel(final String sheet,
                                   final int rowStart,
                                   final int columnStart, 
                                   int rowCount,
                                   final int columnCount,
                                   final boolean firstRowIsHeaderRow,
                                   final boolean useDisplayValue) 
    {    
        // The model keeps no copy of the data. Every get and set goes to the document, so it
        // reflects later edits, and each call costs an office round trip.
        return new AbstractTableModel() {

            private static final long serialVersionUID = -2498789481146042946L;

            @Override
            public void setValueAt(Object value, int row, int column) {
                // With a header row, model row 0 is sheet row rowStart + 1. For example, rowStart
                // 4 maps model row 2 to sheet row 7.
                int r = rowStart + (firstRowIsHeaderRow?row + 1 : row);
                try {
                    Cell cell = getCell(sheet, r, columnStart + column);
                    setCellValue(cell, value);
                    // Listeners are told only after the write to the document succeeded.
                    fireTableCellUpdated(row, column);
                }
                catch (OfficeException ex) {
                    // TableModel methods cannot throw checked exceptions, so office failures are
                    // rethrown unchecked.
                    throw new RuntimeException(ex);
                }
            }

            // JTable won't show the cell editor without this
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return true;
            }

            @Override
            public Object getValueAt(int row, int column) 
            {
                int r = rowStart + (firstRowIsHeaderRow? row+1 : row);
                try {
                    Cell cell = getCell(sheet,
                            r,
                            columnStart + column);
                    // The display value gives the shown string. Otherwise getCellContent returns a
                    // Double, text, the formula string or null.
                    return useDisplayValue?
                        getDisplayValue(cell) : getCellContent(cell);
                }
                catch (OfficeException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public int getRowCount()
            {
                // The header row is left out of the count, so a one-row range with a header gives
                // 0 rows.
                return firstRowIsHeaderRow? rowCount -1 : rowCount;
            }

            @Override
            public String getColumnName(int column)
            {
                if(!firstRowIsHeaderRow)
                    return super.getColumnName(column);
                try {
                    // Header names come from the range's first row, read as cell text with one
                    // leading apostrophe removed.
                    return getCellText(getCell(sheet,
                                               rowStart,
                                               columnStart + column));
                }
                catch(OfficeException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public int getColumnCount() {
                return columnCount;
            }
        };
    }
    
    /**
     * Returns the pixel coordinates and size of the given cell range.
     *
     * @param range The cell range to convert into a rectangle
     * @return The rectangle with pixel as its unit
     */
    public Rectangle getPosition(XCellRange range) 
        throws OfficeException 
    {
        CellRangeAddress ra = query(XCellRangeAddressable.class, range).getRangeAddress();
        int x = 0, width = 0, y = 0, height = 0;
        int sheet;
        try {
            sheet = getSheetFor(range.getCellByPosition(0, 0));
            // Offsets in 1/100 mm are summed over every column before the range, with one property
            // read each, and converted to pixels only at the end. For C5, x = width(A) + width(B).
            for (int column = 0; column < ra.StartColumn; column++) {
                x += getColumnWidth(sheet, column);
            }
            // End bounds are inclusive, so a one-column range adds exactly one width.
            for (int column = ra.StartColumn; column <= ra.EndColumn; column++) {
                width += getColumnWidth(sheet, column);
            }

            for (int row = 0; row < ra.StartRow; row++) {
                y += getRowHeight(sheet, row);
            }

            for (int row = ra.StartRow; row <= ra.EndRow; row++) {
                height += getRowHeight(sheet, row);
            }
        }
        catch (com.sun.star.lang.IndexOutOfBoundsException ex)
        {
            throw new RuntimeException(ex);
        }
        // The conversion is applied once to each total rather than to every column or row.
        return new Rectangle(OfficeUtils.translateToPixel(x),
                             OfficeUtils.translateToPixel(y),
                             OfficeUtils.translateToPixel(width),
                             OfficeUtils.translateToPixel(height));
    }

    /**
     * Returns the pixel position and size of the given cell.
     *
     * @param cell The cell to convert into a rectangle
     * @return The rectangle with pixel as its unit
     */
    public Rectangle getPosition(XCell cell) 
        throws OfficeException 
    {
        CellAddress ca = query(XCellAddressable.class, cell).getCellAddress();
        int sheet = getSheetFor(cell);
        int x = 0;
        // As for ranges, the x offset is the sum of all preceding column widths, so cells far to
        // the right cost one read per column.
        for (int column = 0; column < ca.Column; column++) {
            x += getColumnWidth(sheet, column);
        }

        int y = 0;
        for (int row = 0; row < ca.Row; row++) {
            y += getRowHeight(sheet, row);
        }
        
        return new Rectangle(OfficeUtils.translateToPixel(x),
                             OfficeUtils.translateToPixel(y),
                             OfficeUtils.translateToPixel(getColumnWidth(sheet, ca.Column)),
                             OfficeUtils.translateToPixel(getRowHeight(sheet, ca.Row)));
    }

    /**
     * Inserts an image into a spreadsheet.
     * @see #insertImage(com.sun.star.sheet.XSpreadsheet, java.net.URL, java.awt.Rectangle)
     */
    @Warning("a temporary file that is created here cannot be deleted until "
      + "OpenOffice has shut down, unfortunately")
    public synchronized String insertImage(int sheet, Image image, Point point) 
        throws IOException, OfficeException 
    {
        // The image is rendered to a temporary PNG because the insertion below works from a URL.
        File file = File.createTempFile("java", "tmp.png");
        file.deleteOnExit();
        ImageIO.write(ImageUtils.renderImage(image), "png", file);
        URL url = file.toURI().toURL();
        // The point is the upper left corner in pixels, and the size is the image's own pixel
        // size.
        Rectangle rectangle = new Rectangle(point.x,
                                            point.y,
                                            image.getWidth(null),
                                            image.getHeight(null));
        String name = insertImage(sheet, url, rectangle);
        file.delete(); // may fail while OpenOffice still holds the file
        return name;
    }

    /**
     * Inserts an image into a spreadsheet.
     * @see #insertImage(com.sun.star.sheet.XSpreadsheet, java.net.URL, java.awt.Rectangle)
     */
    public synchronized String insertImage(int sheet, URL url, Rectangle rectangle) 
        throws IOException, OfficeException 
    {
        return insertImage(getSheet(sheet), url, rectangle);
    }

    /**
     * Inserts an image into a spreadsheet.
     *
     * @param url The image location
     * @param sheet The document sheet of the document
     * @param rectangle The position of the image on the document
     * @return The name of the image in the document
     * @throws IOException An I/O exception occurred (e.g. the given image 
     * doesn't exist)
     * @throws OfficeException An office exception occurred
     */
    public synchronized String insertImage(XSpreadsheet sheet, 
                                           URL url, 
                                           Rectangle rectangle)
            throws IOException, OfficeException 
    {
        return insertImage(sheet, url, rectangle, null);
    }

    /**
     * Inserts an image into a spreadsheet. It is possible but unfortunate that
     * two images with the same name can appear on a document. Thus, the
     * user should make sure that each image has a unique name.
     *
     * @param url The image location
     * @param sheet The document sheet of the document
     * @param rectangle The position of the image on the document
     * @param name A name of the image to set (it should be unique) or null
     * @return The name of the image in the document
     * @throws IOException An I/O exception occurred (e.g. the given image 
     * doesn't exist)
     * @throws OfficeException An office exception occurred
     */
    public synchronized String insertImage(XSpreadsheet sheet,
                                           URL url,
                                           Rectangle rectangle,
                                           String name)
            throws IOException, OfficeException 
    {

        try {
            XMultiServiceFactory msf = OfficeUtils.query(XMultiServiceFactory.class, getDocument());
            
            // add the graphics to the collection
            Object oBitmaps = msf.createInstance("com.sun.star.drawing.BitmapTable");
            XNameContainer xBitmaps = OfficeUtils.query(XNameContainer.class, oBitmaps);
        
            // A random 4-character prefix keeps the bitmap table key distinct when the same URL is
            // inserted more than once.
            String id = Strings.randomString(4) + '|' + url.toExternalForm();        
            xBitmaps.insertByName(id, OfficeUtils.translateUrlToUno(url.toExternalForm()));

            // The value stored under the key is read back and used as the shape's GraphicURL, so
            // the shape refers to the table entry.
            Object iurl = xBitmaps.getByName(id);

            // create the image and set the position
            Object oshape = msf.createInstance("com.sun.star.drawing.GraphicObjectShape");
            XShape shape = query(XShape.class, oshape);
            OfficeUtils.setXPropertyValue(shape, "GraphicURL", iurl);
            // Pixel values are converted with translateToMM before they reach the shape.
            shape.setPosition(new com.sun.star.awt.Point(
                    OfficeUtils.translateToMM(rectangle.x),
                    OfficeUtils.translateToMM(rectangle.y)));

            shape.setSize(new Size(OfficeUtils.translateToMM(rectangle.width), 
                    OfficeUtils.translateToMM(rectangle.height)));

            XDrawPageSupplier dps = query(XDrawPageSupplier.class, sheet);
            // The shape appears on the sheet only once it is added to the sheet's draw page.
            dps.getDrawPage().add(shape);
            
            // Without a name the shape keeps whatever name the office gave it. The name is read
            // back and returned either way.
            if(name != null)
                query(XNamed.class, shape).setName(name);
            return query(XNamed.class, shape).getName();
        }
        catch (OfficeException ex) {
            // Rethrown as it is, so it is not wrapped a second time by the catch below.
            throw ex;
        }
        catch (Exception ex) {
            throw new OfficeException(ex);
        }
    }

    /**
     * Returns the names of all images on the given sheet.
     *
     * @param sheet The sheet of the document
     * @return The names of all images on the given document sheet
     * @throws OfficeException Something went wrong during the selection process
     */
    public synchronized String[] getImageNames(XSpreadsheet sheet)
            throws OfficeException 
    {
        XDrawPageSupplier dps = query(XDrawPageSupplier.class, sheet);
        XDrawPage dp = dps.getDrawPage();
        ArrayList<String> list = new ArrayList<>();
        // Every shape on the draw page is listed in page order, not only images.
        for (int i = 0; i < dp.getCount(); i++) {
            try {
                list.add(query(XNamed.class, dp.getByIndex(i)).getName());
            }
            catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
                throw new RuntimeException(ex);
            }
            catch (WrappedTargetException ex) {
                throw new OfficeException(ex);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public synchronized Object getImageByName(XSpreadsheet sheet,
                                              String name)
            throws OfficeException 
    {
        XDrawPageSupplier dps = query(XDrawPageSupplier.class, sheet);
        XDrawPage dp = dps.getDrawPage();
        for (int i = 0; i < dp.getCount(); i++) {
            try {
                Object img = dp.getByIndex(i);
                // The first match wins. Names need not be unique, so later shapes with the same
                // name are never reached. Null is returned when nothing matches.
                if (!query(XNamed.class, img).getName().equals(name))
                    continue;
                return img;
            }
            catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
                throw new RuntimeException(ex);
            }
            catch (WrappedTargetException ex) {
                throw new OfficeException(ex);
            }
        }
        return null;
    }

    public synchronized void deleteImage(XSpreadsheet sheet,
                                         String name)
            throws OfficeException, IllegalArgumentException 
    {
        XDrawPageSupplier dps = query(XDrawPageSupplier.class, sheet);
        XDrawPage dp = dps.getDrawPage();
        // Only the first shape with that name is removed. A missing name throws
        // IllegalArgumentException.
        Object img = getImageByName(sheet, name);
        if (img == null)
            throw new IllegalArgumentException(name +
                                               " not found as " +
                                               "graphic in sheet");
        else
            dp.remove(query(XShape.class, img));
    }

    /**
     * Renames a document sheet.
     *
     * @param index 0-based index of the sheet to rename
     * @param newName New name of the sheet
     * @throws java.lang.IllegalArgumentException No such sheet
     */
    public synchronized void renameSheet(int index, String newName) 
        throws IllegalArgumentException, OfficeException 
    {
        XSpreadsheet sheet = getSheet(index);
        XNamed xnamed = query(XNamed.class, sheet);
        xnamed.setName(newName);
    }

    /**
     * Renames a document sheet.
     *
     * @param oldName The original sheet name
     * @param newName New name of the sheet
     * @throws java.lang.IllegalArgumentException No such sheet
     */
    public synchronized void renameSheet(String oldName, String newName) 
        throws IllegalArgumentException, OfficeException 
    {
        XSpreadsheet sheet = getSheet(oldName);
        XNamed xnamed = query(XNamed.class, sheet);
        xnamed.setName(newName);
    }

    /**
     * Copies the origin sheet and places the copy at the given location.
     *
     * @param index The new index of the sheet copy
     */
    public synchronized void copySheet(String origin, String target, int index) 
    {
        // UNO takes a short index, so the int is narrowed here without a range check.
        document.getSheets().copyByName(origin, target, (short) index);
    }

    /**
     * Moves the origin sheet to the given location.
     *
     * @param name
     * @param index The new index of the sheet
     */
    public synchronized void moveSheetToIndex(String name, int index)
    {
        // The index is narrowed to short for UNO, as in copySheet.
        document.getSheets().moveByName(name, (short) index);
    }

    /**
     * Creates a new sheet.
     *
     * @param name
     * @param index
     */
    public synchronized void insertNewSheet(String name, int index) 
    {
        // The index is narrowed to short for UNO, as in copySheet.
        document.getSheets().insertNewByName(name, (short) index);
    }

    /**
     * Removes the given sheet. Cannot be undone.
     *
     * @param index The 0-based index of the sheet to remove
     * @throws java.lang.IllegalArgumentException The given sheet to remove has
     * not been found
     */
    public synchronized void removeSheet(int index)
            throws OfficeException 
    {
        // The index goes through the current name list, so it refers to display order at the
        // moment of the call.
        removeSheet(getSheetNames()[index]);
    }

    /**
     * Removes the given sheet. Cannot be undone.
     *
     * @param name The name of the sheet to remove
     * @throws java.lang.IllegalArgumentException The given sheet to remove has
     * not been found
     */
    public synchronized void removeSheet(String name)
            throws OfficeException 
    {
        try {
            document.getSheets().removeByName(name);
        }
        catch (NoSuchElementException ex) {
            // An unknown name becomes IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
        catch (WrappedTargetException ex) {
            throw new OfficeException(ex);
        }
    }

    @Override
    public OODocType getDocumentType()
    {
        // The no-argument constructors use this type to choose what to load.
        return OODocType.CALC;
    }

    @Override
    @Todo("doesn't work for new documents that are hidden")
    public synchronized void print(Map<?, ?> printerProperties, 
                                   Map<?, ?> jobProperties) 
            throws IllegalArgumentException 
    {
        super.print(printerProperties, jobProperties);
    }
}
