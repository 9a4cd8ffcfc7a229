/*
 * Runs Writer, Calc and Draw documents through the office bridge in one test, and a mail merge
 * from a CSV file to the default printer in another. needOffice gives OfficeConnector the program
 * folder before any test builds a document. stopOffice runs after all tests and terminates the
 * office only when OfficeConnector reports a context. The tests check contents through text, HTML
 * and Word exports, and check PDF exports by comparing their first four bytes, taken by head, with
 * "%PDF". Each document is closed before the next kind is opened, and child walks the
 * introspection tree by the labels of its nodes.
 */
package com.lanrerel.ooffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrerel.Settings;
import com.sun.star.text.XBookmarksSupplier;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writer, Calc and Draw documents over UNO with the office at the setting
 * "office.program.path" (default /usr/lib/libreoffice/program); OfficeConnector connects to
 * localhost:8100 and starts the office there if none runs. Skipped without soffice.
 */
public class OfficeTest
{
	/**
	 * Holds the PNG, the PDFs and the merge folder; JUnit makes a fresh folder for each test and
	 * deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Assume makes JUnit skip every test of the class, not fail it, when soffice is missing from
	 * the folder. The path is set on OfficeConnector here, before any document constructor runs.
	 */
	@BeforeClass
	public static void needOffice()
	{
		File program = new File(Settings.getProperty("office.program.path", "/usr/lib/libreoffice/program"));
		Assume.assumeTrue("no office in " + program, new File(program, "soffice").exists());
		OfficeConnector.setOfficeProgramPath(program);
	}

	/**
	 * A class skipped by needOffice never makes a context, so nothing is terminated then.
	 */
	@AfterClass
	public static void stopOffice()
	{
		if (OfficeConnector.isContextAvailable())
		{
			OfficeConnector.terminate();
		}
	}

	/**
	 * Matches the direct child whose label starts with the title followed by " -> ", so
	 * "getCount():int" matches a node printed as "getCount():int -> ...". The cast assumes that
	 * every child is an OfficeElementTreeNode. When no child matches, an AssertionError names the
	 * parent and fails the test.
	 */
	private static OfficeElementTreeNode child(TreeNode node, String title)
	{
		for (TreeNode n : Collections.list(node.children()))
			if (n.toString().startsWith(title + " -> "))
				return (OfficeElementTreeNode) n;
		throw new AssertionError("no child " + title + " in " + node);
	}

	private static String head(byte[] data)
	{
		// ISO-8859-1 maps each byte to one char, so a PDF gives exactly "%PDF"; data shorter than
		// four bytes throws IndexOutOfBoundsException.
		return new String(data, 0, 4, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void writesCalculatesDrawsAndExports() throws Exception
	{
		OOWriter writer = new OOWriter(true);
		writer.writeText("Hello world");
		writer.alignParagraph(ParagraphAlignment.CENTER);
		// Turns "Hello world" into "Hello office", which the text export and the reloaded Word
		// copy are checked for.
		writer.replaceAll("world", "office");
		writer.insertBookmark("end", writer.gotoEnd());
		assertTrue(writer.hasBookmark("end"));
		DefaultTableModel model = new DefaultTableModel(new Object[][] {{"a", "1"}, {"b", "2"}},
				new Object[] {"name", "count"});
		OOTableWriter tables = new OOTableWriter(writer);
		// The two-row model is written as a table and read back by the name returned here; the
		// value at row 1, column 0 must be "b", the second data row.
		String table = tables.insertTableModel(model);
		assertEquals("b", tables.asTableModel(table, true).getValueAt(1, 0));

		File png = tmp.newFile("dot.png");
		// A blank 40x30 image, so the width read back from the embedded "pic" can be checked as
		// 40.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		writer.insertImage(png.toURI().toURL(), null, AnchorType.AS_CHARACTER, true, null, "pic");
		assertTrue(writer.isEmbeddedImage("pic"));
		assertEquals(40, writer.getImage("pic").getWidth());
		writer.setWatermark(ImageIO.read(png));
		// the document model itself names types the 4.1.2 UNO jars lack (XCmisDocument): its text
		assertTrue(Collections.list(new OfficeQueryTreeNode(writer.getDocument().getText()).children()).size() > 3);
		// the element tree calls every getter and reads every property, so it is shown on the bookmarks: most other
		// elements hand back types the 4.1.2 jars lack or read otherwise (BorderLine2, DateTime), which ends the bridge
		OfficeElementTreeNode marks = new OfficeElementTreeNode(
				OfficeUtils.query(XBookmarksSupplier.class, writer.getDocument()).getBookmarks(), "bookmarks", null);
		// The node for getByName(String), which takes an argument, has no children. Under the
		// XIndexAccess node, getCount unwraps to 1, the single bookmark "end".
		assertTrue(child(marks, "getByName(String):Object").isLeaf());
		assertEquals(1, child(child(marks, "XIndexAccess"), "getCount():int").unwrap());

		assertTrue(writer.exportAsString().contains("Hello office"));
		File pdf = writer.exportToPDF(new File(tmp.getRoot(), "w.pdf"));
		assertEquals("%PDF", head(Files.readAllBytes(pdf.toPath())));
		assertTrue(writer.exportAsHTMLString().toLowerCase().contains("<html"));
		// The Word export is kept as bytes and reopened from a stream below, so the round trip
		// must keep the replaced text.
		byte[] word = writer.exportFormat(OOWriter.MSWORD_FILTER);
		assertTrue(writer.getDocumentProperties().containsKey("Title"));
		writer.close();

		OOWriter loaded = new OOWriter(new ByteArrayInputStream(word), true);
		assertTrue(loaded.exportAsString().contains("Hello office"));
		loaded.close();

		OOCalc calc = new OOCalc(true);
		calc.getCell(0, 0, 0).setValue(2);
		calc.getCell(0, 1, 0).setFormula("=A1*21");
		// The second cell multiplies A1, which holds 2, by 21, giving 42 exactly.
		assertEquals(42, calc.getCell(0, 1, 0).getValue(), 0);
		// The header row plus two data rows over two columns fill three rows and two columns;
		// placed from zero-based row 3, they span A4:B6.
		assertEquals("A4:B6", Cell.formatCellAddressString(calc.placeTableModel(model, 0, 3, 0, true)));
		// Column names run A..Z for indexes 0..25 and AA..ZZ for the next 26*26 = 676, so the last
		// two-letter name, ZZ, has index 701.
		assertEquals("ZZ1", Cell.formatCellAddressString(0, 701));
		// The round trip through a date must keep the fraction .25 (a quarter day) within 1e-9.
		assertEquals(45000.25, OOCalc.toNumber(OOCalc.toDate(45000.25)), 1e-9);
		calc.setCellValue(calc.getCell(0, 2, 0), new java.math.BigDecimal("1234.5678"));
		assertEquals(1234.5678, calc.getCell(0, 2, 0).getValue(), 0);
		// Reads the placed block back with its header row as column names, so column 1 is "count"
		// and the cell at row 1, column 1 holds "2".
		TableModel back = calc.asTableModel(0, 3, 0, 3, 2, true, true);
		assertEquals("count", back.getColumnName(1));
		assertEquals("2", back.getValueAt(1, 1).toString());
		assertEquals("%PDF", head(calc.exportPDF()));
		calc.close();

		OODraw draw = new OODraw(true);
		// Even an empty Draw document exports to a PDF.
		assertEquals("%PDF", head(draw.exportPDF()));
		draw.close();
	}

	/**
	 * The merge goes to the default printer: cups-pdf writes its PDF into the folder of the setting
	 * "test.printer.pdf.dir" (default ~/PDF, the Out of /etc/cups/cups-pdf.conf). Debian's -nogui
	 * office is built without CUPS and prints nothing: it needs libreoffice-core and friends.
	 */
	@Test
	public void mergesFromCsv() throws Exception
	{
		// The merge needs the office's database library; without it, or without a default printer,
		// the test is skipped.
		Assume.assumeTrue("no office database support (libreoffice-base)",
				new File(OfficeConnector.getOfficeProgramPath(), "libdbaxmllo.so").exists());
		Assume.assumeNotNull("no printer", PrintServiceLookup.lookupDefaultPrintService());
		File out = new File(Settings.getProperty("test.printer.pdf.dir", System.getProperty("user.home") + "/PDF"));
		// Takes the names of the PDFs already in the folder, so that only a PDF made by this merge
		// counts. A missing folder makes list return null, which is treated as an empty folder.
		Set<String> before = new HashSet<>(Arrays.asList(out.list() == null ? new String[0] : out.list()));
		File dir = tmp.newFolder("merge");
		Files.write(new File(dir, "people.csv").toPath(), "name,city\nAnna,Berlin\nBob,Paris\n".getBytes(StandardCharsets.UTF_8));
		OOWriter writer = new OOWriter(true);
		// The letter is stored first so MailMerger can get its file URL; a random eight-character
		// suffix keeps each data source name apart from earlier runs.
		File doc = writer.storeTo(new File(dir, "letter.odt"), true);
		MailMerger merger = new MailMerger(OfficeUtils.translateUrlToUno(dir.toURI().toURL().toExternalForm()),
				OfficeUtils.translateUrlToUno(doc.toURI().toURL().toExternalForm()),
				"merge" + UUID.randomUUID().toString().substring(0, 8), "people");
		merger.createNewDataSource();
		merger.insertFields(writer.getDocument());
		String text = writer.exportAsString();
		// Each inserted field shows up in the text export as its column name in angle brackets.
		assertTrue(text, text.contains("<name>") && text.contains("<city>"));
		// Stored again after the fields are inserted, so the merge reads the letter with them.
		writer.storeTo(doc, true);
		merger.doMerge();
		writer.close();

		File pdf = null;
		// Polls every half second, 120 rounds or about a minute, until a new PDF has at least four
		// bytes; a file the printer is still writing may be shorter. If several new PDFs appear,
		// the last one listed wins.
		for (int i = 0; i < 120 && (pdf == null || pdf.length() < 4); i++)
		{
			Thread.sleep(500);
			for (String name : out.list() == null ? new String[0] : out.list())
			{
				if (name.endsWith(".pdf") && !before.contains(name))
				{
					pdf = new File(out, name);
				}
			}
		}
		assertTrue("no merge PDF in " + out, pdf != null && pdf.length() >= 4);
		assertEquals("%PDF", head(Files.readAllBytes(pdf.toPath())));
	}
}
