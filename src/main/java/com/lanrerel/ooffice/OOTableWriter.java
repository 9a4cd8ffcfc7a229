/*
 * Wraps one OOWriter document and edits the text tables inside it through the UNO API. Most
 * operations find a table by name via the document's XTextTablesSupplier, then read or change
 * rows, cells, text or properties. Cells are passed around as XCell, and Cell wrappers are peeled
 * off before any UNO query. Lookup failures of an unknown name become IllegalArgumentException,
 * and UNO wrapped-target or property errors become OfficeException. The TableModel methods link
 * these table operations to Swing, both to view a table as a model and to copy a model into a
 * table.
 */
package com.lanrerel.ooffice;

import com.lanrerel.ThirdParty;
import com.lanrerel.util.Direction;
import com.lanrerel.util.Wrapped;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTableCursor;
import com.sun.star.text.XTextTablesSupplier;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Most public methods synchronize on this instance, so calls made through one writer run one at a
 * time against the shared document.
 */
@ThirdParty ( "uses OpenOffice.org libraries" )  
public class OOTableWriter implements Wrapped<OOWriter>  {
	// The document every lookup and edit goes through; the constructor ensures it is never null.
	OOWriter doc;
	
	public OOTableWriter(OOWriter doc) {
		if (doc == null) throw new NullPointerException();
		this.doc = doc;
	}
	
	public OOWriter getOOWriter() {
		return doc;
	}
	
	public OOWriter unwrap() {
		return doc;
	}
	
	// Places the new table at the current view cursor of the document.
	public String insertTable(int rows, int columns) throws OfficeException {
		return insertTable(rows, columns, doc.getViewCursor());
	}

	// Creates the table through the document's service factory, sizes it, inserts it at position,
	// and returns its LinkDisplayName. insertTableModel passes that value straight to methods that
	// look tables up with getByName, so it serves as the table's name.
	public synchronized String insertTable(int rows, int columns, XTextRange position) throws OfficeException {
		try {
			XMultiServiceFactory factory =
				OfficeUtils.query(XMultiServiceFactory.class, doc.getDocument());
			XTextTable table = OfficeUtils.query(XTextTable.class,
				factory.createInstance("com.sun.star.text.TextTable"));
			// The row and column counts are set here, before the table is placed into the text.
			table.initialize(rows, columns);
			// With absorb set to false, the table is inserted at the range and the text the range
			// covers is not replaced.
			position.getText().insertTextContent(position, table, false);
			XPropertySet ps = OfficeUtils.query(XPropertySet.class, table);

			return (String)ps.getPropertyValue("LinkDisplayName");
		} catch (com.sun.star.uno.Exception ex) {
			throw new OfficeException(ex);
		}
	}

	// Removes the named table from the document by disposing it; an unknown name becomes
	// IllegalArgumentException.
	public synchronized void deleteTable(String tableName) throws OfficeException, IllegalArgumentException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			XTextTable table = OfficeUtils.query(XTextTable.class,
					ts.getTextTables().getByName(tableName));
			table.dispose();
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException("table doesn't exist: " + tableName);
		}
	}

	public synchronized int deleteRows(String tableName, int atRow, int count)
		throws OfficeException, IllegalArgumentException {
		try {
			// An atRow of -1 means the last row; for a 5-row table it becomes index 4, so a count
			// of 1 removes just that row.
			if (atRow == -1) atRow = getNumberOfRows(tableName) - 1;

			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			XTextTable table = OfficeUtils.query(XTextTable.class,
					ts.getTextTables().getByName(tableName));
			table.getRows().removeByIndex(atRow, count);
			// Returns the row count after removal, so callers can check the result without a
			// second lookup.
			return table.getRows().getCount();
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException("table doesn't exist: " + tableName);
		}
	}

	public synchronized int insertRows(String tableName, int atRow, int count)
		throws OfficeException, IllegalArgumentException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			XTextTable table = OfficeUtils.query(XTextTable.class,
					ts.getTextTables().getByName(tableName));
			// Rows are inserted at index atRow, and the new row count is returned.
			table.getRows().insertByIndex(atRow, count);
			return table.getRows().getCount();
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException("table doesn't exist: " + tableName);
		}
	}

	public synchronized int appendRows(String tableName, int count)
		throws OfficeException, IllegalArgumentException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			XTextTable table = OfficeUtils.query(XTextTable.class,
					ts.getTextTables().getByName(tableName));
			// A count of zero or less changes nothing and just reports the current row count.
			if (count < 1) return table.getRows().getCount();
			// Inserting at index getCount() puts the new rows after the last existing row.
			table.getRows().insertByIndex(table.getRows().getCount(), count);
			return table.getRows().getCount();
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException("table doesn't exist: " + tableName);
		}
	}

	public synchronized int getNumberOfRows(String tableName) throws OfficeException, IllegalArgumentException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			XTextTable table = OfficeUtils.query(XTextTable.class,
					ts.getTextTables().getByName(tableName));

			return table.getRows().getCount();
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		}
	}

	public synchronized int getNumberOfColumns(String tableName) throws OfficeException, IllegalArgumentException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			XTextTable table = OfficeUtils.query(XTextTable.class,
					ts.getTextTables().getByName(tableName));

			return table.getColumns().getCount();
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		}
	}

	// Reads the cell's full text through a cursor from getCursorForCell that spans the whole cell.
	public synchronized String getCellText(XCell cell) throws OfficeException {
		XTextCursor cursor = getCursorForCell(cell);
		return cursor.getString();
	}

	// Returns the cell names the table reports through getCellNames.
	public synchronized String[] getCellNamesFor(String tableName) throws OfficeException, IllegalArgumentException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			Object t = ts.getTextTables().getByName(tableName);

			XTextTable table = OfficeUtils.query(XTextTable.class, t);
			return table.getCellNames();
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	// Unwraps nested Cell wrappers, then reads the UNO CellName property of the underlying cell.
	public synchronized String getCellNameFor(XCell cell) throws OfficeException {
		// Cells can be wrapped more than once (mergeWithRightCell wraps a Cell in another Cell),
		// so the loop keeps peeling until it reaches a plain XCell.
		while (cell instanceof Cell) {
			Cell cellWrapper = (Cell)cell;
			cell = cellWrapper.getXCell();
		}

		return (String)OfficeUtils.getXPropertyValue(cell, "CellName");
	}

	// Finds the table that holds a cell by creating a text cursor inside the cell and reading that
	// cursor's TextTable property.
	public synchronized XTextTable getTableFor(XCell cell) throws OfficeException {
		try {
			while (cell instanceof Cell) {
				Cell cellWrapper = (Cell)cell;
				cell = cellWrapper.getXCell();
			}

			XText text = OfficeUtils.query(XText.class, cell);
			XPropertySet ps =
				OfficeUtils.query(XPropertySet.class, text.createTextCursor());
			return OfficeUtils.query(XTextTable.class, ps.getPropertyValue("TextTable"));
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (UnknownPropertyException ex) {
			throw new OfficeException(ex);
		}
	}

	// Returns the LinkDisplayName of the table that holds the cell, which is the same kind of name
	// insertTable returns.
	public synchronized String getTableNameFor(XCell cell) throws OfficeException {
		return (String)OfficeUtils.getXPropertyValue(getTableFor(cell), "LinkDisplayName");
	}

	// Returns the element names of the document's table collection; no checked exception can arise
	// here.
	public synchronized String[] getTableNames() {
		XTextTablesSupplier ts =
			OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
		return ts.getTextTables().getElementNames();
	}

	// Delegates the row part of a cell name to Cell.parseRowNumber.
	public static int getRowForCellName(String cellName)  {
		return Cell.parseRowNumber(cellName);
	}

	// Turns the leading letters of a cell name into a zero-based column index. The letters are
	// read as a base-26 number in which A is 1. For example, "B3" gives 2 - 1 = 1, and "aa12"
	// gives 1*26 + 1 - 1 = 26.
	public static int getColumnForCellName(String cellName) {
		// Only the leading run of letters is collected, upper-cased, and collection stops at the
		// first character that is not a letter.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cellName.length(); i++)
			if (!Character.isLetter(cellName.charAt(i))) break;
			else sb.append(String.valueOf(cellName.charAt(i)).toUpperCase());
		// The compound += narrows each double term from Math.pow back to int.
		int sum = 0;
		for (int n = 0; n < sb.length(); n++)
			sum += (sb.charAt(n) - 'A' + 1) * Math.pow(26, sb.length() - n - 1);

		// A name with no leading letters leaves sum at 0, so the result is -1.
		return sum - 1;
	}

	// Resolves the bookmark to its cell, then to that cell's table and row. It inserts count rows
	// at the row parsed from the cell name.
	public synchronized int insertRowsAtBookmark(String bookmark, int count)
		throws OfficeException {
		return insertRows(getTableNameFor(bookmark),
					getRowForCellName(getCellNameFor(bookmark)), count);
	}

	public synchronized String getTableNameFor(String bookmark) throws OfficeException, IllegalArgumentException {
		return getTableNameFor(getCellForBookmark(bookmark));
	}

	public synchronized String getCellNameFor(String bookmark) throws OfficeException, IllegalArgumentException {
		return getCellNameFor(getCellForBookmark(bookmark));
	}

	// Finds the bookmark's range and reads the Cell property of that range. A missing bookmark, a
	// null cell, or a value that fails the cast all become IllegalArgumentException.
	public synchronized Cell getCellForBookmark(String bookmark) throws OfficeException, IllegalArgumentException {
		try {
			XTextRange bm = doc.getBookmarkRange(bookmark);
			if (bm == null)
				throw new IllegalArgumentException("Bookmark not found: " + bookmark);

			XPropertySet ps = OfficeUtils.query(XPropertySet.class, bm);
			XCell cell = OfficeUtils.query(XCell.class, ps.getPropertyValue("Cell"));
			if (cell == null)
				throw new IllegalArgumentException("bookmark not in a cell: " + bookmark);

			// The found cell is returned in a Cell wrapper; the other methods here unwrap it again
			// before use.
			return new Cell(cell);
		} catch (ClassCastException ex) {
			throw new IllegalArgumentException("bookmark not in a cell: " + bookmark);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (UnknownPropertyException ex) {
			throw new OfficeException(ex);
		}
	}

	// Returns, in a Cell wrapper, the table cell at the start of the cursor, read from the Cell
	// property of the cursor's start range.
	public synchronized Cell getCellForCursor(XTextCursor cursor) throws OfficeException {
		try {
			XPropertySet ps = OfficeUtils.query(XPropertySet.class, cursor.getStart());
			XCell cell = OfficeUtils.query(XCell.class, ps.getPropertyValue("Cell"));

			return new Cell(cell);
		} catch (UnknownPropertyException ex) {
			throw new OfficeException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		}

	}

	// Creates a cursor at the start of the cell's text and expands it to the end, selecting the
	// whole cell content.
	public synchronized XTextCursor getCursorForCell(XCell cell) throws OfficeException {
		while (cell instanceof Cell) {
			Cell cellWrapper = (Cell)cell;
			cell = cellWrapper.getXCell();
		}

		XText text = OfficeUtils.query(XText.class, cell);
		XTextCursor cursor = text.createTextCursor();
		// Passing true extends the selection instead of moving, which is why getString on the
		// result returns all of the cell's text.
		cursor.gotoEnd(true);

		return cursor;
	}

	// Moves the document's visible view cursor to the start of the cell's text, with nothing
	// selected.
	public synchronized void gotoCell(XCell cell) {
		while (cell instanceof Cell) {
			Cell cellWrapper = (Cell)cell;
			cell = cellWrapper.getXCell();
		}

		XText text = OfficeUtils.query(XText.class, cell);
		XTextRange range = text.getStart();
		doc.getViewCursor().gotoRange(range, false);
	}

	public synchronized XText setCellText(String tableName, String cellName, String text)
		throws OfficeException, IllegalArgumentException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			XTextTable table = OfficeUtils.query(XTextTable.class,
					ts.getTextTables().getByName(tableName));

			XText cellText = OfficeUtils.query(XText.class, table.getCellByName(cellName));
			cellText.setString(text);
			return cellText;
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException("table doesn't exist: " + tableName);
		}
	}

	// Finds the cell by zero-based row and column, then writes the text with the XCell overload.
	public synchronized XText setCellText(String tableName, int row, int column, String text)
		throws OfficeException, IllegalArgumentException {
		return setCellText(getCell(tableName, row, column), text);
	}

	// Replaces the whole text of the cell with the given string and returns the cell's XText.
	public synchronized XText setCellText(XCell cell, String text) {
		while (cell instanceof Cell) {
			Cell cellWrapper = (Cell)cell;
			cell = cellWrapper.getXCell();
		}

		XText cellText = OfficeUtils.query(XText.class, cell);
		cellText.setString(text);

		return cellText;
	}

	// Looks up a cell by zero-based row and column. Note that getCellByPosition takes the column
	// first. An out-of-range position becomes IllegalArgumentException.
	public synchronized Cell getCell(String tableName, int row, int column)
		throws OfficeException, IllegalArgumentException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			XCellRange cellRange = OfficeUtils.query(XCellRange.class,
					ts.getTextTables().getByName(tableName));
			return new Cell(cellRange.getCellByPosition(column, row));
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (com.sun.star.lang.IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	// The cell name is upper-cased first, so "b3" and "B3" select the same cell.
	public synchronized Cell getCell(String tableName, String cellName) throws OfficeException, IllegalArgumentException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());
			XTextTable table = OfficeUtils.query(XTextTable.class,
				ts.getTextTables().getByName(tableName));
			return new Cell(table.getCellByName(cellName.toUpperCase()));
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	// Finds the cell that lies amount steps away in one direction by moving a table cursor that
	// starts at the given cell. Only directions for which is2Dimensional is true are accepted.
	public synchronized Cell relativeMove(XCell cell, Direction direction, int amount)
		throws OfficeException, IllegalArgumentException {
		if (!direction.is2Dimensional())
			throw new IllegalArgumentException(direction + " not supported");

		try {
			while (cell instanceof Cell) {
				Cell cellWrapper = (Cell)cell;
				cell = cellWrapper.getXCell();
			}

			XText text = OfficeUtils.query(XText.class, cell);
			XPropertySet ps = OfficeUtils.query(XPropertySet.class, text.createTextCursor());
			XTextTable table = OfficeUtils.query(XTextTable.class, ps.getPropertyValue("TextTable"));

			// A table cursor is created at the cell's own name, so each move is measured from that
			// cell.
			XTextTableCursor tc = table.createCursorByCellName(getCellNameFor(cell));

			// Each amount is narrowed to short, so only values within a short's range move as
			// asked. Passing false moves the cursor without extending a selection.
			switch (direction) {
				case UP:
					tc.goUp((short)amount, false);
					break;
				case DOWN:
					tc.goDown((short)amount, false);
					break;
				case LEFT:
					tc.goLeft((short)amount, false);
					break;
				case RIGHT:
					tc.goRight((short)amount, false);
					break;
				default:
					throw new OfficeException("unknown direction: " + direction);
			}

			// After the move the cursor covers a single cell, so its range name can be used as a
			// cell name.
			return new Cell(table.getCellByName(tc.getRangeName()));
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (UnknownPropertyException ex) {
			throw new OfficeException(ex);
		}
	}

	// Copies only the plain string of the origin cell into the target, replacing the target's
	// text; formatting is not carried over.
	public synchronized void copyCellText(XCell origin, XCell target) throws OfficeException {
		while (origin instanceof Cell) {
			Cell cell = (Cell)origin;
			origin = cell.getXCell();
		}
		while (target instanceof Cell) {
			Cell cell = (Cell)target;
			target = cell.getXCell();
		}

		XText text = OfficeUtils.query(XText.class, origin);
		String content = text.getString();

		text = OfficeUtils.query(XText.class, target);
		text.setString(content);
	}

	// Merges a cell with the cell to its right and returns the merged cell, or null when the merge
	// is refused. The table name is taken before the merge, so it can be used to look up the
	// result afterwards.
	public synchronized Cell mergeWithRightCell(XCell cell) throws OfficeException {
		try {
			while (cell instanceof Cell) {
				Cell cellWrapper = (Cell)cell;
				cell = cellWrapper.getXCell();
			}

			XText text = OfficeUtils.query(XText.class, cell);
			XPropertySet ps = OfficeUtils.query(XPropertySet.class, text.createTextCursor());
			XTextTable table = OfficeUtils.query(XTextTable.class, ps.getPropertyValue("TextTable"));
			String tableName = getTableNameFor(cell);

			String cellName = getCellNameFor(cell);
			XTextTableCursor tc = table.createCursorByCellName(cellName);

			// The right neighbour is found with relativeMove, and its name is the end point of the
			// selection.
			Cell nextCell = relativeMove(cell, Direction.RIGHT, 1);
			// Passing true extends the cursor from the original cell to the neighbour, so the
			// cursor covers both cells.
			tc.gotoCellByName(getCellNameFor(nextCell), true);

			// mergeRange reports with a boolean whether the merge happened.
			boolean flag = tc.mergeRange();
			if (!flag) return null;

			// getCell already returns a Cell, so the result is wrapped twice; the unwrapping loops
			// in the other methods handle this.
			return new Cell(getCell(tableName, tc.getRangeName()));
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (UnknownPropertyException ex) {
			throw new OfficeException(ex);
		}
	}

	// Sets the cell's BackColor property to OfficeUtils' numeric form of the AWT color. Every UNO
	// failure is turned into OfficeException.
	public synchronized void setCellBackground(XCell cell, Color color)
		throws OfficeException {
		while (cell instanceof Cell) {
			Cell cellWrapper = (Cell)cell;
			cell = cellWrapper.getXCell();
		}

		XPropertySet ps = OfficeUtils.query(XPropertySet.class, cell);
		try {
			ps.setPropertyValue("BackColor", OfficeUtils.getColorNumber(color));
		} catch (UnknownPropertyException ex) {
			throw new OfficeException(ex);
		} catch (PropertyVetoException ex) {
			throw new OfficeException(ex);
		} catch (com.sun.star.lang.IllegalArgumentException ex) {
			throw new OfficeException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		}
	}

	// Sets the cell's BackGraphicURL property to the given image URL string.
	public synchronized void setCellBackground(XCell cell, String imageURL) throws OfficeException {
		try {
			while (cell instanceof Cell) {
				Cell cellWrapper = (Cell)cell;
				cell = cellWrapper.getXCell();
			}

			XPropertySet ps = OfficeUtils.query(XPropertySet.class, cell);
			ps.setPropertyValue("BackGraphicURL", imageURL);
		} catch (com.sun.star.lang.IllegalArgumentException ex) {
			throw new OfficeException(ex);
		} catch (UnknownPropertyException ex) {
			throw new OfficeException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (PropertyVetoException ex) {
			throw new OfficeException(ex);
		}
	}

	// Passes the cell and border to the wrapped OOWriter's setBorder.
	public void setCellBorder(XCell cell, CellBorder border) throws OfficeException {
		unwrap().setBorder(cell, border);
	}

	// Returns the named table, turning an unknown name into IllegalArgumentException.
	public XTextTable getTable(String tableName) throws OfficeException {
		try {
			XTextTablesSupplier ts =
				OfficeUtils.query(XTextTablesSupplier.class, doc.getDocument());

			return OfficeUtils.query(XTextTable.class, ts.getTextTables().getByName(tableName));
		} catch (NoSuchElementException ex) {
			throw new IllegalArgumentException("no such table: " + tableName);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		}
	}

	// Sets the table's RepeatHeadline property through setTableProperty.
	public synchronized void setRepeatHeaderline(String tableName, boolean flag)
			throws OfficeException, IllegalArgumentException {
		setTableProperty(tableName, "RepeatHeadline", flag);
	}

	public synchronized void setKeepTogether(String tableName, boolean flag)
			throws OfficeException, IllegalArgumentException {
		// Sets the table's KeepTogether property through setTableProperty.
		setTableProperty(tableName, "KeepTogether", flag);
	}

	// Writes any named property on the table. A UNO IllegalArgumentException, such as a value of
	// the wrong kind, becomes a Java IllegalArgumentException; other UNO errors become
	// OfficeException.
	public synchronized void setTableProperty(String tableName, String key, Object value)
			throws OfficeException, IllegalArgumentException {
		try {
			XPropertySet ps =
				OfficeUtils.query(XPropertySet.class, getTable(tableName));
			ps.setPropertyValue(key, value);
		} catch (com.sun.star.lang.IllegalArgumentException ex) {
			throw new IllegalArgumentException(ex);
		} catch (UnknownPropertyException ex) {
			throw new OfficeException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (PropertyVetoException ex) {
			throw new OfficeException(ex);
		}
	}

        public TableModel asTableModel(final String table, final boolean firstRowIsHeader)
			throws IllegalArgumentException, OfficeException {
                // The size is read once here. Rows or columns added to the table later are not
                // seen by the model's row and column counts.
                final int rows = getNumberOfRows(table);
                final int columns = getNumberOfColumns(table);

                // Every cell access goes straight to the document. Checked OfficeExceptions are
                // rethrown as RuntimeException, because TableModel methods cannot declare them.
                return new AbstractTableModel() {
						private static final long serialVersionUID = -5805856425853134106L;

						public void setValueAt(Object value, int row, int column) {
                                try {
                                	// With a header row, model row 0 is table row 1, so the header
                                	// is never overwritten.
                                	Cell cell = getCell(table, (firstRowIsHeader ? row + 1 : row), column);
                                	setCellText(cell, value == null ? null : value.toString());
                                } catch (OfficeException ex) {
									throw new RuntimeException(ex);
                                }
                        }

                        // All cells report as editable, so any edit in a Swing view is written
                        // into the document at once.
                        public boolean isCellEditable(int row, int column) {
                                return true;
                        }

                        public Object getValueAt(int row, int column) {
                                try {
                                	Cell cell = getCell(table, (firstRowIsHeader ? row + 1 : row), column);
                                	return getCellText(cell);
                                } catch (OfficeException ex) {
                                	throw new RuntimeException(ex);
                                }
                        }

                        public int getRowCount() {
							// With 5 table rows and a header row, the model shows 4 data rows.
							return firstRowIsHeader ? (rows - 1) : rows;
                        }

                        public String getColumnName(int i) {
                        	// Without a header row, the names from AbstractTableModel are used;
                        	// with one, row 0 of the table supplies them.
                        	if (!firstRowIsHeader) return super.getColumnName(i);

                            try {
								return getCellText(getCell(table, 0, i));
							} catch (OfficeException ex) {
								throw new RuntimeException(ex);
							}
                        }

						public int getColumnCount() {
                                return columns;
                        	}

						public Class<?> getColumnClass(int i) {
                                return String.class;
                        }
                };
        }

        // Inserts the model at the document's current view cursor.
        public String insertTableModel(TableModel model) throws OfficeException {
        	return insertTableModel(model, doc.getViewCursor());
        }

        public synchronized String insertTableModel(TableModel model, XTextRange position) throws OfficeException {
			// One extra row holds the column headers, so a model with 3 rows gives a 4-row table.
			String tableName = insertTable(model.getRowCount() + 1, model.getColumnCount(), position);

			// copy column headers
            for (int hc = 0; hc < model.getColumnCount(); hc++)
				setCellText(tableName, 0, hc, model.getColumnName(hc));

            // copy the table cells
			for (int row = 0; row < model.getRowCount(); row++) {
                for (int column = 0; column < model.getColumnCount(); column++) {
                    // Model row r is written to table row r + 1, below the header. Null values are
                    // skipped and leave the cell empty.
                    Object value = model.getValueAt(row, column);
                    if (value != null)
                		setCellText(tableName, row + 1, column, value.toString());
				}
            }

			// The header row is set to repeat, so it shows again on each page the table spans.
			setRepeatHeaderline(tableName, true);
            return tableName;
        }

        // Writes a model into an existing table at an offset, optionally with a header row first,
        // and appends rows when the data would run past the end. For example, with a header at
        // startingRow 2 in a 5-row table, a 4-row model has its data start at row 3. Since 5 - 3 =
        // 2 is less than 4, 4 + 3 - 5 = 2 rows are appended, and the data fills rows 3 to 6.
        public synchronized void placeTableModel(TableModel model, String table,
					int startingRow, int startingColumn, boolean withHeader)
					throws OfficeException {
			if (withHeader) {
	            for (int hc = 0; hc < model.getColumnCount(); hc++)
					setCellText(table, startingRow, hc + startingColumn, model.getColumnName(hc));

				// The header takes up startingRow, so data starts one row lower.
				startingRow++;
			}

			int totalRows = getNumberOfRows(table);
			// Only rows are added when needed; columns are never added, so startingColumn plus the
			// model's column count must fit within the table.
			if (totalRows - startingRow < model.getRowCount())
				appendRows(table, model.getRowCount() + startingRow - totalRows);

			for (int row = 0; row < model.getRowCount(); row++) {
                for (int column = 0; column < model.getColumnCount(); column++) {
                    Object value = model.getValueAt(row, column);
                    if (value != null)
                		setCellText(table, row + startingRow, column + startingColumn, value.toString());
				}
            }
        }
}
