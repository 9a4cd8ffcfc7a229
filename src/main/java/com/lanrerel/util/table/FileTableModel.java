package com.lanrerel.util.table;

import com.lanrerel.Todo;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * A table model that holds its own cells. It is filled from another model or from CSV text and can
 * be written back as CSV.
 */
public class FileTableModel extends DefaultTableModel implements
		PatternExtractor<Object, Object> {

	private static final long serialVersionUID = -626726082690271183L;

	/**
	 * Copies headers and cell references once. Later changes to the source model are not seen
	 * here.
	 */
	public FileTableModel(TableModel model) {
		// *** initialize header ***
		Object[] header = new String[model.getColumnCount()];
		for (int i = 0; i < header.length; i++) {
			header[i] = model.getColumnName(i);
		}
		// *** initialize data ***
		Object[][] data = new Object[model.getRowCount()][model.getColumnCount()];
		for (int row = 0; row < model.getRowCount(); row++) {
			for (int column = 0; column < model.getColumnCount(); column++) {
				data[row][column] = model.getValueAt(row, column);
			}
		}
		setDataVector(data, header);
	}

	/**
	 * This form always takes the first line as the header.
	 */
	public FileTableModel(File file, String fieldSeparator, boolean usesQuotes)
			throws IOException {
		this(file, true, fieldSeparator, usesQuotes);
	}

	/**
	 * Creates a FileTableModel from a csv file. Opens the file using a default
	 * FileReader.
	 * 
	 * @param file
	 *            the csv file
	 * @param firstLineContainsHeader
	 *            if true then then the first line of the csv file is taken as
	 *            the column headers of the new file table model. Otherwise,
	 *            "1", "2", ... will be the column headers.
	 * @param fieldSeparator
	 *            the field separator within a line of comma-separated values.
	 * @param usesQuotes
	 *            if true then all fields enclosed in quotes and thus quotes are
	 *            removed from fields If false then no such processing is
	 *            applied and field are just split according to fieldSeparator.
	 * @throws IOException
	 *             in case of any problems including security constraints
	 */
	public FileTableModel(File file, boolean firstLineContainsHeader,
			String fieldSeparator, boolean usesQuotes) throws IOException {
		this(file, firstLineContainsHeader, fieldSeparator, usesQuotes, null);
	}

	/**
	 * @param file
	 *            the csv file
	 * @param firstLineContainsHeader
	 *            if true then then the first line of the csv file is taken as
	 *            the column headers of the new file table model. Otherwise,
	 *            "1", "2", ... will be the column headers.
	 * @param fieldSeparator
	 *            the field separator within a line of comma-separated values.
	 * @param usesQuotes
	 *            if true then all fields enclosed in quotes and thus quotes are
	 *            removed from fields If false then no such processing is
	 *            applied and field are just split according to fieldSeparator.
	 * @param charSet
	 *            the character set to be used to read the file
	 */
	public FileTableModel(File file, boolean firstLineContainsHeader,
			String fieldSeparator, boolean usesQuotes, String charSet)
			throws IOException {
		// Without a charset, FileReader reads with the platform default encoding.
		this(charSet == null ? new FileReader(file) : new InputStreamReader(
				new FileInputStream(file), charSet), firstLineContainsHeader,
				fieldSeparator, usesQuotes);
	}

    /**
     * 
     * @param input
     *            the input stream to read from
     * @param firstLineContainsHeader
     *            if true then then the first line of the csv file is taken as
     *            the column headers of the new file table model. Otherwise,
     *            "1", "2", ... will be the column headers.
     * @param fieldSeparator
     *            the field separator within a line of comma-separated values.
     * @param usesQuotes
     *            if true then all fields enclosed in quotes and thus quotes are
     *            removed from fields If false then no such processing is
     *            applied and field are just split according to fieldSeparator.
     * @throws IOException
     *             in case of any problems including security constraints
     */
    @Todo("doesn't yet support csv files that contain quoted line breaks")
    public FileTableModel(Reader input, boolean firstLineContainsHeader,
            String fieldSeparator, boolean usesQuotes) throws IOException {

		BufferedReader reader = new BufferedReader(input);
		try {
		// The first line is read before branching. With headers it is consumed as the header.
		// Without headers it only sets the column count and is still added as the first data row.
		String line = reader.readLine();
		ArrayList<String> headers = new ArrayList<String>();
		// initialize headers
		if (firstLineContainsHeader) { // take first line as column headers
			for (String column : Strings.getFields(line, fieldSeparator,
					usesQuotes)) {
				headers.add(column);
			}
			// Skips past the header so it is not added again as data.
			line = reader.readLine();
		} else {
			// The column count comes from the first line only. DefaultTableModel pads or cuts each
			// later row to that count, so extra fields are dropped and missing ones become null.
			int len = Strings.getFields(line, fieldSeparator, usesQuotes).length;
			for (int i = 1; i <= len; i++) {
				headers.add(String.valueOf(i));
			}
		}
		for (String h : headers) { // initialize column headers
			addColumn(h);
		}

		// Each physical line becomes one row, so a quoted field containing a line break is split
		// across rows.
		while (line != null) { // read all data lines
			Vector<Object> rowData = new Vector<Object>();
			for (String field : Strings.getFields(line, fieldSeparator, usesQuotes)) {
				rowData.add(field);
			}
			addRow(rowData);
			line = reader.readLine();
		}
		} finally {
		// Closing the buffered reader also closes the Reader passed in.
		reader.close();
		}
	}

	/**
	 * This method can be overridden. The current implementation returns numbers
	 * unchanged, formats dates and calls toString on any other cellValue; null
	 * is treated as the empty String.
	 */
	@Override
	public Object extractPattern(Object cellValue) {
		// Null is turned into "" so it falls through to the toString branch.
		if (cellValue == null) {
			cellValue = "";
		}
		if (cellValue instanceof Number) {
			return cellValue;
		} else if (cellValue instanceof Date) {
			// Uses the default locale's short date/time style, so the text written depends on the
			// machine running it.
			return DateFormat.getInstance().format((Date) cellValue); // current
																		// locale
		} else {
			return cellValue.toString();
		}
	}

	/**
	 * @return the quoted value of cellValue or the empty string if cellValue is
	 *         null.
	 */
	protected String quote(Object cellValue) {
		return quoteValue(cellValue);
	}

	/**
	 * 
	 * @param value
	 *            the value to be used
	 * @return the quoted value of cellValue or the empty string if value is
	 *         null.
	 */
	public static String quoteValue(Object value) {
		if (value == null) {
			return "";
		} else if (!(value instanceof String)) {
			// Only Strings are quoted. Numbers and other objects are written as plain toString
			// text.
			return value.toString();
		}
		// Quotes inside the value are doubled, e.g. He said "hi" becomes "He said ""hi""".
		return "\"" + value.toString().replace("\"", "\"\"") + "\"";
	}

	/**
	 * This method can be overridden. The current implementation prints a CSV
	 * file to file.
	 * 
	 * @param file
	 *            the target file for the CSV dump
	 * @param fieldSeparator
	 *            the field separator to be used
	 * @param usesQuotes
	 *            if true then string values are quoted; otherwise, field
	 *            separators in the headers are just replaced by space and no
	 *            quoting is applied
	 * @throws IOException
	 *             in case there is a problem with the file
	 */
	public void saveToFile(File file, String fieldSeparator,
			boolean usesQuotes) throws IOException {
		saveToFile(file, fieldSeparator, usesQuotes, this);
	}

	public void saveToFile(File file, String fieldSeparator,
			boolean usesQuotes, PatternExtractor<Object, Object> extractor)
			throws IOException {
		// FileWriter uses the platform default encoding. saveToWriter closes it.
		saveToWriter(new FileWriter(file), fieldSeparator, usesQuotes,
				extractor);
	}

	/**
	 * Writes CSV to writer. Both column and data values are extracted using the
	 * extractor. Closes writer at the end.
	 * 
	 * @param writer
	 *            the writer to write the CSV format into.
	 * @param fieldSeparator
	 *            the field separator to be used
	 * @param usesQuotes
	 *            if true then string values are quoted; otherwise, field
	 *            separators in the headers are just replaced by space and no
	 *            quoting is applied.
	 * @param extractor
	 *            if null is passed then this model's extractPattern method will
	 *            be used.
	 * @throws IOException
	 *             in case of any IO problem
	 */
	public void saveToWriter(Writer writer, String fieldSeparator,
			boolean usesQuotes, PatternExtractor<Object, Object> extractor)
			throws IOException {
		// A null extractor falls back to this model's extractPattern.
		if (extractor == null) {
			extractor = this;
		}
		try {
		// *** headers ***
		for (int i = 0; i < columnIdentifiers.size(); i++) {
            Object h = extractor.extractPattern(columnIdentifiers.get(i));
            if (usesQuotes) {
                h = quote(h);
			} else if (h == null) {
                h = "";
			} else {
                // Without quoting, a header is flattened to one line and separators are replaced
                // by spaces, so reading the file back yields the same column count. Data values
                // get no such cleanup.
                h = Strings.asSingleLine(h.toString(), " ").replace(fieldSeparator, " "); // replace possible fieldSeparator
			}
			writer.write(h.toString());
			// The separator goes only between fields, never after the last one.
			if (i < columnIdentifiers.size() - 1) {
				writer.write(fieldSeparator);
			}
		}
		// Each record, including the header record, ends with Strings.lb.
		writer.write(Strings.lb);

		// *** data ***
		for (int row = 0; row < getRowCount(); row++) {
			for (int column = 0; column < getColumnCount(); column++) {
                Object value = extractor.extractPattern(getValueAt(row, column));
                if (usesQuotes) {
                    // Quoting applies to the extracted value. With the default extractor, numbers
                    // stay unquoted while dates and other values become quoted strings.
                    value = quote(value);
				} else if (value == null) {
					value = "";
				}
                writer.write(value.toString());
				if (column < getColumnCount() - 1) {
					writer.write(fieldSeparator);
				}
			}
			writer.write(Strings.lb);
		}

		writer.flush();
		} finally {
		// The writer is closed here even when the caller supplied it.
		writer.close();
		}
	}
}
