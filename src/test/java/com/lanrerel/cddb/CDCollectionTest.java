/*
 * Checks that a SimpleCDCollection kept in a folder survives being reopened from that folder, and
 * that the JCDColBrowser and JCDCol windows opened by their main methods show it. filledCollection
 * stores one disc with its xmcd entry and one bare disc. Each test then opens fresh objects on the
 * same folder, so every assertion reads what was stored rather than what one instance holds in
 * memory. After each test, every Swing window is disposed.
 */
package com.lanrerel.cddb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.File;

import com.lanrerel.util.gui.Swing;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SimpleCDCollection in a folder; JCDCol and JCDColBrowser started by their mains.
 */
public class CDCollectionTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * Gives the folder two discs: the test disc with the filled entry, and a two-offset disc added
	 * without any info. Callers can then tell the whole collection (2 discs) from the discs that
	 * have info (1).
	 */
	SimpleCDCollection filledCollection (File dir) throws Exception
	{
		SimpleCDCollection col=new SimpleCDCollection(dir);
		col.setCDInfo(CDIdentityTest.CD, CDIdentityTest.filledEntry());
		col.addCD(new CDID(new int[] {150, 30000}, 900));
		return col;
	}

	@After
	public void dispose () throws Exception
	{
		// Skipped when headless, because no window can have been opened there; the window test
		// assumes a display.
		if (!java.awt.GraphicsEnvironment.isHeadless()) Swing.disposeAll();
	}

	@Test
	public void collectionInFolder () throws Exception
	{
		File dir=tmp.newFolder();
		filledCollection(dir);
		// A second instance on the same folder, so the checks below read the stored state.
		SimpleCDCollection col=new SimpleCDCollection(dir);
		assertEquals(2, col.getCDSet().size());
		assertEquals(CDIdentityTest.filledEntry(), col.getCDInfo(CDIdentityTest.CD).getXmcdContent());
		// The disc added by addCD alone has no entry, though it counts in the set of 2.
		assertNull(col.getCDInfo(new CDID(new int[] {150, 30000}, 900)));
		assertEquals("Rock", col.getCDProperties(CDIdentityTest.CD).getProperty("DGENRE"));
		assertEquals(1, col.searchContent("Song 10").length);
		try
		{
			// A bare template has an empty DTITLE, so storing it must throw.
			col.setCDInfo(CDIdentityTest.CD, CDDBXmcdParser.createXmcdTemplate(CDIdentityTest.CD));
			fail("an entry without title was stored");
		}
		catch (RuntimeException expected)
		{
		}
		// Clearing the info removes the entry but leaves the disc a member of the collection.
		col.setCDInfo(CDIdentityTest.CD, (CDInfo)null);
		assertNull(col.getCDInfo(CDIdentityTest.CD));
		assertTrue(col.contains(CDIdentityTest.CD));
	}

	@Test
	public void windowsFromTheirMains () throws Exception
	{
		Swing.assumeDisplay();
		// Set before the mains run, so that they see it.
		System.setProperty("cddb.local.dir", tmp.newFolder("local").getPath());
		File dir=tmp.newFolder();
		filledCollection(dir);

		JCDColBrowser.main(new String[] {dir.getPath()});
		JCDCol.main(new String[] {dir.getPath()});
		JCDColBrowser browser=null;
		JCDCol jcdcol=null;
		// getFrames can return frames that are no longer showing, so only showing ones are kept.
		for (Frame f : Frame.getFrames())
		{
			if (f instanceof JCDColBrowser && f.isShowing()) browser=(JCDColBrowser)f;
			if (f instanceof JCDCol && f.isShowing()) jcdcol=(JCDCol)f;
		}
		// the browser lists the CDs with info, by title
		assertEquals(1, browser.cdcolList.getJList().getModel().getSize());
		assertEquals("Some Band / First Album",
			browser.cdcolList.getJList().getModel().getElementAt(0).toString());
		// JCDCol lists every CD and shows the selected one's entry
		final JCDCol c=jcdcol;
		assertEquals(2, c.cdcolList.getModel().getSize());
		// The selection is made on the event thread, and onEdt returns only after the lambda has
		// run, so the text pane is read after the selection has been handled.
		Swing.onEdt(() -> {c.cdcolList.setSelectedValue(CDIdentityTest.CD, false); return null;});
		assertEquals(CDIdentityTest.filledEntry(), c.cdcolTextPane.getText());
	}
}
