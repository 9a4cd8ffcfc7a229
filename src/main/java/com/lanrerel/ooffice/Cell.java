/*
 * Wraps an office spreadsheet cell, forwarding every XCell call to the wrapped cell and adding
 * helpers that convert between zero-based row/column indices and A1-style address strings. The
 * nested Format enum turns a number-format category or a format code string into a key from the
 * document's number-format table, then writes that key to a cell or range as its NumberFormat
 * property. The nested Location names a position by sheet or text-table name or index, and by
 * address or row/column. It is resolved to a Cell only when toCell is called with an OOCalc,
 * OOWriter or OOTableWriter. The static formatCellAddressString and parse methods are inverses for
 * zero-based indices, so (4, 27) maps to "AB5" and back.
 */
package com.lanrerel.ooffice;

import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Strings;
import com.lanrerel.util.Wrapped;
import com.sun.star.sheet.XCellRangeAddressable;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.table.CellContentType;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.util.MalformedNumberFormatException;
import com.sun.star.util.XNumberFormatTypes;
import com.sun.star.util.XNumberFormats;
import com.sun.star.util.XNumberFormatsSupplier;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Only toString and toDetailedString add behaviour of their own; getXCell and unwrap both hand
 * back the same office object.
 */
public class Cell
	implements
		XCell,
		Wrapped<XCell>,
		DetailedString
{
	/**
	 * Never null and never itself a Cell, as the constructor ensures, so each forwarded call
	 * reaches the office object in one step.
	 */
	private final XCell cell;
	
	/**
	 * Each constant carries a number-format type code that applyTo passes to
	 * XNumberFormatTypes.getStandardFormat, and fromInt maps a code back to its constant.
	 */
	public enum Format
	{
		ALL (0),
		CURRENCY (8),
		DATE (2),
		DATETIME (6),
		DEFINED (1),
		FRACTION (64),
		LOGICAL (1024),
		NUMBER (16),
		PERCENT (128),
		SCIENTIFIC (32),
		TEXT (256),
		TIME (4),
		UNDEFINED (2048);
		
		/**
		 * Property name written on cells or ranges by both applyTo and applyFormat.
		 */
		public static final String NUMBER_FORMAT_KEY = "NumberFormat";
		
		private final short value;
		
		private Format (int value)
		{
			// The narrowing cast keeps every listed code intact, since the largest, 2048, fits in
			// a short.
			this.value = (short) value;
		}
		
		public short getShortValue ()
		{
			return value;
		}
		
		/**
		 * Linear search over values(); a code that matches no constant, for example 3, raises
		 * IllegalArgumentException carrying the number.
		 */
		public static Format fromInt (int n)
		{
			for (Format f : Format.values ())
			{
				if (f.value == n) return f;
			}
			throw new IllegalArgumentException (String.valueOf (n));
		}
		
		/**
		 * Uses the JVM default locale.
		 */
		public void applyTo (OOCalc calc, Object cellOrRange)
			throws IllegalArgumentException, OfficeException
		{
			applyTo (calc, cellOrRange, Locale.getDefault ());
		}
		
		/**
		 * Asks the document's number-format table for the standard key of this category in the
		 * given locale, then stores that key as the NumberFormat property of cellOrRange.
		 */
		public void applyTo (
			OOCalc calc, Object cellOrRange, Locale locale)
				throws IllegalArgumentException, OfficeException
		{
			XNumberFormatsSupplier supplier =
				OfficeUtils.query
					(XNumberFormatsSupplier.class, calc.getDocument ());
			XNumberFormats nfs = 
				supplier.getNumberFormats ();
			XNumberFormatTypes types = 
				OfficeUtils.query (XNumberFormatTypes.class, nfs);

			int number = types.getStandardFormat 
				(getShortValue (), OfficeUtils.toOfficeLocale (locale));
			
			OfficeUtils.setXPropertyValue
				(cellOrRange, NUMBER_FORMAT_KEY, number);
		}		
		
		/**
		 * Writes a format key that is already known, such as one returned by getNumberFormat, with
		 * no lookup.
		 */
		public static void applyFormat
			(OOCalc calc, Object cellOrRange, int formatNumber)
				throws IllegalArgumentException, OfficeException
		{
			OfficeUtils.setXPropertyValue
			(cellOrRange, NUMBER_FORMAT_KEY, formatNumber);			
		}
		
		public static int getNumberFormat (
			OOCalc calc, String numberFormatString)
		{
			return getNumberFormat (calc, numberFormatString, 
				Locale.getDefault ());
		}
		
		/**
		 * Returns the document's key for a format code string. When queryKey reports -1 the string
		 * is added as a new format, so a later call with the same string and locale finds the key
		 * the first call added.
		 */
		public static int getNumberFormat
			(OOCalc calc, String numberFormatString, Locale locale)
		{
			// A null document, or a null or whitespace-only string, yields 0 without any office
			// call.
			if (calc == null || numberFormatString == null || 
				numberFormatString.trim ().equals (""))
			{
				return 0;
			}

			XNumberFormatsSupplier xNumberFormatsSupplier = 
				OfficeUtils.query (XNumberFormatsSupplier.class, 
					calc.getDocument ());
			XNumberFormats xNumberFormats = 
				xNumberFormatsSupplier.getNumberFormats ();
			com.sun.star.lang.Locale l = 
				OfficeUtils.toOfficeLocale (locale);
			// The scan flag is off, so the code string is looked up as given.
			int numberFormatKey = xNumberFormats.queryKey
				(numberFormatString, l, false);
			if (numberFormatKey == -1)
			{
                try
                {
                	numberFormatKey =
                		xNumberFormats.addNew (numberFormatString, l);
                }
                catch (MalformedNumberFormatException ex)
                {
                	// A malformed code string surfaces as an unchecked IllegalArgumentException
                	// that names the string and carries the office message.
                	throw new IllegalArgumentException
                		("Wrong numberFormat: '" + numberFormatString + 
                			"': " + ex.getMessage ());
                }
			}
			return numberFormatKey;
		}
	}
	
	/**
	 * A sheet is named or indexed, and a cell is given by address or by zero-based row and column.
	 * Unused parts stay null or -1, and each method picks the form in use by testing for those
	 * values.
	 */
	public static class Location
		implements Serializable
	{	
		private static final long serialVersionUID = -4253415950872367926L;
		
		private String sheetName;
		private int sheetIndex = -1;
		private int row = -1;
		private int column = -1;
		private String cellAddress;
		
		/**
		 * Leaves sheetIndex, row and column at -1, so every lookup goes by name and by address.
		 */
		public Location (String sheetOrTableName, String cellAddress)
		{
			this.sheetName = sheetOrTableName;
			this.cellAddress = cellAddress;
		}
		
		/**
		 * The only constructor that rejects negative values.
		 */
		public Location (
			int sheetOrTableIndex, int row, int column)
		{
			if (row < 0 || column < 0 || sheetOrTableIndex < 0)
			{
				throw new IndexOutOfBoundsException ();
			}
			this.sheetIndex = sheetOrTableIndex;
			this.row = row;
			this.column = column;
		}
		
		public Location (
			String sheetName, int row, int column)
		{
			this.sheetName = sheetName;
			this.row = row;
			this.column = column;
		}
		
		/**
		 * range may span several cells; toCell then uses its top-left cell.
		 */
		public Location (int sheetIndex, String range)
		{
			this.sheetIndex = sheetIndex;
			this.cellAddress = range;
		}
		
		/**
		 * Finds the sheet through getSheet, then the cell; an out-of-range position reported by
		 * UNO becomes an IllegalArgumentException.
		 */
		public Cell toCell (OOCalc calc)
			throws IllegalArgumentException, OfficeException
		{
			XSpreadsheet sheet = getSheet (calc);
			try
			{
				// getCellByPosition takes the column first; for an address, position (0, 0) of the
				// named range is its top-left cell.
				return new Cell 
					(cellAddress == null ? 
						sheet.getCellByPosition (column, row) : 
						sheet.getCellRangeByName (cellAddress)
							.getCellByPosition (0, 0));
			}
			catch (com.sun.star.lang.IndexOutOfBoundsException ex)
			{
				throw new IllegalArgumentException (ex);
			}
		}
		
		public Cell toCell (OOWriter writer)
			throws IllegalArgumentException, OfficeException
		{
			// Builds a fresh OOTableWriter on each call.
			return toCell (new OOTableWriter (writer));
		}
		
		public Cell toCell (OOTableWriter tw)
			throws IllegalArgumentException, OfficeException
		{
			// An index is turned into a table name through the writer's table-name array, so an
			// index past its end throws ArrayIndexOutOfBoundsException.
			String table = sheetIndex < 0 ? sheetName : 
				tw.getTableNames () [sheetIndex];
			return cellAddress == null ? tw.getCell (table, row, column) : 
				tw.getCell (table, cellAddress);
		}
		
		/**
		 * Returns a shifted copy and leaves this one unchanged. An address is parsed, shifted and
		 * reformatted: "B2" moved by (1, 1) gives row 2, column 2, which is "C3". A range keeps
		 * only its first cell.
		 */
		public Location relativeMove (int rowDelta, int columnDelta)
		{
			Location l = new Location (sheetName, cellAddress);
			// The name/address constructor leaves the index at -1, so an index-based location has
			// to copy its index back here.
			if (sheetName == null) l.sheetIndex = sheetIndex;
						
			if (cellAddress == null)
			{
				l.row = row + rowDelta;
				l.column = column + columnDelta;
			}
			else
			{
				int r = parseRowNumber (cellAddress);
				int c = parseColumnNumber (cellAddress);	
				l.cellAddress = formatCellAddressString
					(r + rowDelta, c + columnDelta);
			}
			return l;
		}
		
		public String getSheetName ()
		{
			return sheetName;
		}

		public String getTableName ()
		{
			return sheetName;
		}
		
		public int getSheetIndex ()
		{
			return sheetIndex;
		}

		public int getTableIndex ()
		{
			return sheetIndex;
		}
		
		/**
		 * Parses the address when no row was set; for example, "C3" gives 2.
		 */
		public int getRow ()
		{
			return row >= 0 ? row : parseRowNumber (cellAddress);
		}
		
		/**
		 * Parses the address when no column was set; for example, "C3" gives 2.
		 */
		public int getColumn ()
		{
			return column >= 0 ? column : parseColumnNumber (cellAddress);
		}
		
		/**
		 * Formats row and column when no address was given; for example, row 0, column 1 gives
		 * "B1".
		 */
		public String getCellAddress ()
		{
			return cellAddress != null ? cellAddress :
				formatCellAddressString (row, column);
		}
		
		/**
		 * Produces the quoted-sheet form, such as 'Sheet1'.B1, taking the name from calc by index
		 * when only an index is set.
		 */
		public String getFullCellAddress (OOCalc calc)
		{
			StringBuilder sb = new StringBuilder ();
			
			String name = sheetName;
			if (name == null) name = calc.getSheetNames () [sheetIndex];
			sb.append ("'" + name + "'.");
			sb.append (getCellAddress ());
			
			return sb.toString ();
		}
		
		/**
		 * A non-negative index takes precedence over the name.
		 */
		XSpreadsheet getSheet (OOCalc calc)
			throws IllegalArgumentException, OfficeException
		{
			return sheetIndex < 0 ? calc.getSheet (sheetName) : 
				calc.getSheet (sheetIndex);
		}
		
		@Override
		public String toString ()
		{
			StringBuilder sb = new StringBuilder ("sheet ");
			sb.append (sheetIndex < 0 ? sheetName : String.valueOf (sheetIndex));
			
			if (cellAddress == null)
			{
				sb.append (", column: " + column);
				sb.append (", row: " + row);
			}
			else
			{
				sb.append (": " + cellAddress);
			}
			return sb.toString ();
		}
		
		/**
		 * Hashes the raw fields, in the same way that equals compares them.
		 */
		@Override
		public int hashCode ()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + column;
			result =
				prime * result + 
					((cellAddress == null) ? 0 : cellAddress.hashCode ());
			result = prime * result + row;
			result = prime * result + sheetIndex;
			result =
				prime * result +
					((sheetName == null) ? 0 : sheetName.hashCode ());
			return result;
		}
		
		/**
		 * Compares raw fields, so Location("S", "B1") and Location("S", 0, 1) are unequal even
		 * though they denote the same cell.
		 */
		@Override
		public boolean equals (Object obj)
		{
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass () != obj.getClass ()) return false;
			Location other = (Location) obj;
			if (column != other.column) return false;
			if (cellAddress == null)
			{
				if (other.cellAddress != null) return false;
			}
			else if (!cellAddress.equals (other.cellAddress)) return false;
			if (row != other.row) return false;
			if (sheetIndex != other.sheetIndex) return false;
			if (sheetName == null)
			{
				if (other.sheetName != null) return false;
			}
			else if (!sheetName.equals (other.sheetName)) return false;
			return true;
		}
	}
	
	/**
	 * Peels off any number of nested Cell wrappers; a null argument fails at once.
	 */
	Cell (XCell cell)
	{
		if (cell == null) throw new NullPointerException ();
		while (cell instanceof Cell) cell = ((Cell)cell).getXCell ();
		this.cell = cell;
	}
		
	/**
	 * Builds the letters least significant first. After the first letter, one is subtracted before
	 * each further letter because the lettering has no zero: column 25 gives "Z", 26 gives "AA"
	 * and 27 gives "AB". The row is printed one-based, so (4, 27) gives "AB5".
	 */
	public static String formatCellAddressString (int row, int column)
	{
		final int radix = 26;
		StringBuilder sb = new StringBuilder ();
		
		// Column 0 never enters the loop, so its letter is added here.
		if (column == 0) sb.append ("A");
	
		while (column > 0)
		{
			// n is 0 for the lowest letter and 1 for every higher one.
			int n = sb.length () == 0 ? 0 : 1;
			column -= n;
			sb.insert (0, (char)('A' + column % radix));
			column /= radix;
		}
		sb.append (row + 1);
		
		return sb.toString ();
	}
	
	/**
	 * Rejects empty input before matching the whole string against the pattern.
	 */
	public static boolean isValidString (String adr)
	{
		if (Strings.isEmpty (adr)) return false;
		
		return Pattern.matches ("[a-zA-Z]+{1}\\d+", adr);
	}
			
	/**
	 * Gives "A1:B2" for a multi-cell range and just "A1" when start and end coincide.
	 */
	public static String formatCellAddressString (XCellRange range)
	{
		XCellRangeAddressable cra = 
			OfficeUtils.query (XCellRangeAddressable.class, range);
		CellRangeAddress adr = cra.getRangeAddress ();
		
		String begin = formatCellAddressString (adr.StartRow, adr.StartColumn);
		String end = formatCellAddressString (adr.EndRow, adr.EndColumn);
		
		return begin.equals (end) ? begin : begin + ":" + end;
	}
	
	/**
	 * Reads the leading letters, case-insensitively, as a base-26 number with digits A=1 to Z=26,
	 * then subtracts one, which inverts formatCellAddressString: "ab5" gives 1*26 + 2 - 1 = 27.
	 */
	public static int parseColumnNumber (String cellName)
		throws IllegalArgumentException
	{
		cellName = cellName.toUpperCase ();
		
		int len = 0;
		while (len < cellName.length () && 
			cellName.charAt (len) >= 'A' && cellName.charAt (len) <= 'Z')
		{
			++len;
		}
		
		// Rejects a name with no leading letter or with more than three; a null name has already
		// failed in toUpperCase.
		if (len < 1 || len > 3)
		{
			throw new IllegalArgumentException ("not valid: " + cellName);
		}
		
		final int radix = 26;
		// convert the string to an integer
		// a base 26 number where the digits are specified by
		// characters 'A' to 'Z'
		int result = 0;
		for (int i = 0; i < len; i++)
		{
			int value = (cellName.charAt (i) - 'A') + 1;
			int pow = len - i - 1;
			int f = (int)(Math.pow (radix, pow));
			int digit = value * f; 
			result += digit;
		}
		return result - 1;
	}
		
	/**
	 * Takes the first run of digits after any leading non-digits and makes it zero-based, so "AB5"
	 * gives 4 and "A1:B2" gives 0. A name with no digit is rejected, and a run too large for int
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static int parseRowNumber (String cellName)
		throws IllegalArgumentException
	{
		int i = 0;
		while (i < cellName.length () && 
			!Character.isDigit (cellName.charAt (i))) ++i;
		
		if (i >= cellName.length ())
		{
			throw new IllegalArgumentException ("not valid: " + cellName);
		}
		
		int j = i;
		while (j < cellName.length () && 
			Character.isDigit (cellName.charAt (j)))
		{
			++j;
		}
		
		return Integer.parseInt (cellName.substring (i, j)) - 1;			
	}
	
	/**
	 * Zero-based start row of the cell's range address.
	 */
	public int getRow ()
	{
		XCellRangeAddressable arange = OfficeUtils.query (XCellRangeAddressable.class, cell);
		return arange.getRangeAddress ().StartRow;
	}
	
	public int getColumn ()
	{
		XCellRangeAddressable arange = OfficeUtils.query (XCellRangeAddressable.class, cell);
		return arange.getRangeAddress ().StartColumn;
	}
	
	/**
	 * Falls back to Object.toString if the address lookup raises NullPointerException.
	 */
	@Override
    public String toString ()
	{
		try { return formatCellAddressString (getRow (), getColumn ()); }
		catch (NullPointerException ex) { return super.toString (); }
	}
	
	/**
	 * Builds text such as "sheet 0 - B3, formula: ..., value: ...", leaving out the formula part
	 * when it is empty and the value part when the value is exactly 0.0.
	 */
	@Override
    public String toDetailedString ()
	{
		XCellRangeAddressable rang = 
			OfficeUtils.query (XCellRangeAddressable.class, cell);
		CellRangeAddress adr = rang.getRangeAddress ();
		StringBuilder sb = 
			new StringBuilder ("sheet " + adr.Sheet);
		sb.append (" - ");
		sb.append (formatCellAddressString (cell));
		String formula = cell.getFormula ();
		if (!Strings.isEmpty (formula))
		{
			sb.append (", formula: " + formula);
		}
		double value = cell.getValue ();
		if (value != 0.0)
		{
			sb.append (", value: " + value);
		}
		return sb.toString ();
	}
	
	/**
	 * Address of the start cell only, with no range suffix.
	 */
	public static String formatCellAddressString (XCell cell)
	{
		XCellRangeAddressable ca = 
			OfficeUtils.query (XCellRangeAddressable.class, cell);
		CellRangeAddress adr = ca.getRangeAddress ();
		return formatCellAddressString (adr.StartRow, adr.StartColumn);
	}
	
	public XCell getXCell ()
	{
		return cell;
	}

	@Override
	public XCell unwrap ()
	{
		return cell;
	}
	
	@Override
    public String getFormula ()
	{
		return cell.getFormula ();
	}

	@Override
    public void setFormula (String string)
	{
		cell.setFormula (string);
	}

	@Override
    public double getValue ()
	{
		return cell.getValue ();
	}

	@Override
    public void setValue (double d)
	{
		cell.setValue (d);
	}

	@Override
    public CellContentType getType ()
	{
		return cell.getType ();
	}

	@Override
    public int getError ()
	{
		return cell.getError ();
	}
	
}
