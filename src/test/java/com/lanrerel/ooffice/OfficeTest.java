package com.lanrerel.ooffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrerel.Settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J62: Writer, Calc and Draw documents over UNO with the office at the setting
 * "office.program.path" (default /usr/lib/libreoffice/program); OfficeConnector connects to
 * localhost:8100 and starts the office there if none runs. Skipped without soffice.
 */
public class OfficeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void needOffice()
	{
		File program = new File(Settings.getProperty("office.program.path", "/usr/lib/libreoffice/program"));
		Assume.assumeTrue("no office in " + program, new File(program, "soffice").exists());
		OfficeConnector.setOfficeProgramPath(program);
	}

	@AfterClass
	public static void stopOffice()
	{
		if (OfficeConnector.isContextAvailable())
		{
			OfficeConnector.terminate();
		}
	}

	private static String head(byte[] data)
	{
		return new String(data, 0, 4, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void writesCalculatesDrawsAndExports() throws Exception
	{
		OOWriter writer = new OOWriter(true);
		writer.writeText("Hello world");
		writer.alignParagraph(ParagraphAlignment.CENTER);
		writer.replaceAll("world", "office");
		writer.insertBookmark("end", writer.gotoEnd());
		assertTrue(writer.hasBookmark("end"));
		DefaultTableModel model = new DefaultTableModel(new Object[][] {{"a", "1"}, {"b", "2"}},
				new Object[] {"name", "count"});
		OOTableWriter tables = new OOTableWriter(writer);
		String table = tables.insertTableModel(model);
		assertEquals("b", tables.asTableModel(table, true).getValueAt(1, 0));

		File png = tmp.newFile("dot.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		writer.insertImage(png.toURI().toURL(), null, AnchorType.AS_CHARACTER, true, null, "pic");
		assertTrue(writer.isEmbeddedImage("pic"));
		assertEquals(40, writer.getImage("pic").getWidth());

		assertTrue(writer.exportAsString().contains("Hello office"));
		File pdf = writer.exportToPDF(new File(tmp.getRoot(), "w.pdf"));
		assertEquals("%PDF", head(Files.readAllBytes(pdf.toPath())));
		assertTrue(writer.exportAsHTMLString().toLowerCase().contains("<html"));
		byte[] word = writer.exportFormat(OOWriter.MSWORD_FILTER);
		assertTrue(writer.getDocumentProperties().containsKey("Title"));
		writer.close();

		OOWriter loaded = new OOWriter(new ByteArrayInputStream(word), true);
		assertTrue(loaded.exportAsString().contains("Hello office"));
		loaded.close();

		OOCalc calc = new OOCalc(true);
		calc.getCell(0, 0, 0).setValue(2);
		calc.getCell(0, 1, 0).setFormula("=A1*21");
		assertEquals(42, calc.getCell(0, 1, 0).getValue(), 0);
		calc.placeTableModel(model, 0, 3, 0, true);
		TableModel back = calc.asTableModel(0, 3, 0, 3, 2, true, true);
		assertEquals("count", back.getColumnName(1));
		assertEquals("2", back.getValueAt(1, 1).toString());
		assertEquals("%PDF", head(calc.exportPDF()));
		calc.close();

		OODraw draw = new OODraw(true);
		assertEquals("%PDF", head(draw.exportPDF()));
		draw.close();
	}
}
