/*
 * Reads a semicolon-separated file with a header line and quoted fields into a FileTableModel. A
 * cell is then edited and a row added. The result is saved with the same settings and read back,
 * and must keep the header, the quoted separator, the edit and the new row.
 */
package com.lanrerel.util.table;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A CSV file is read into a FileTableModel, edited and written back.
 */
public class FileTableModelTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEditsAndWritesCsv() throws Exception
	{
		File in = tmp.newFile("in.csv");
		// "Cup; blue" contains the separator inside quotes, so the reader must honour quotes to
		// see two columns, not three.
		Files.write(in.toPath(), "\"name\";\"count\"\n\"Cup; blue\";\"2\"\n\"Knife\";\"4\"\n".getBytes(StandardCharsets.UTF_8));

		// With the flag true the first line gives the column names, leaving 2 data rows.
		FileTableModel model = new FileTableModel(in, ";", true);
		assertEquals(2, model.getRowCount());
		assertEquals("count", model.getColumnName(1));
		assertEquals("Cup; blue", model.getValueAt(0, 0));

		model.setValueAt("5", 1, 1);
		model.addRow(new Object[] { "Pen", "7" });
		File out = tmp.newFile("out.csv");
		// Saved with the same separator and flag, so reading it back gives the same column names.
		model.saveToFile(out, ";", true);

		FileTableModel back = new FileTableModel(out, ";", true);
		assertEquals(3, back.getRowCount());
		assertEquals("name", back.getColumnName(0));
		assertEquals("Cup; blue", back.getValueAt(0, 0));
		assertEquals("5", back.getValueAt(1, 1));
		assertEquals("Pen", back.getValueAt(2, 0));
	}
}
