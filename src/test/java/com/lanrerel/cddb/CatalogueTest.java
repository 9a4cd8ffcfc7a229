/*
 * Covers the catalogue model and its Swing views. Composition trees with tracks and Group
 * membership are both checked for refusing cycles. JComposition is built from the composition of
 * filledEntry, and the cddb Test program's main shows a JComposition for a disc stored in a
 * temporary collection. The GUI test needs a display and opens frames, which are disposed after
 * each test.
 */
package com.lanrerel.cddb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
 * The music catalogue, JComposition with its tables, and the cddb.Test program.
 */
public class CatalogueTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	@After
	public void dispose () throws Exception
	{
		if (!java.awt.GraphicsEnvironment.isHeadless()) Swing.disposeAll();
	}

	@Test
	public void compositionsAndGroups ()
	{
		Composition album=new Composition("Album");
		Composition work=new Composition("Work");
		Composition movement=new Composition("Movement");
		work.setParent(album);
		movement.setParent(work);
		// The tracks hang on different levels: one on the album itself and one two levels down, on
		// the movement.
		movement.addTrack(new Track(2, "second", 60));
		album.addTrack(new Track(1, "first", 30));
		// getAllTracks gathers the tracks of the whole subtree, while getCompositionTracks gives
		// only the album's own.
		assertEquals(2, album.getAllTracks().size());
		assertEquals(1, album.getCompositionTracks().size());
		try
		{
			// The movement is already a descendant of the album, so this parent would close a
			// loop; the exception names the object that was being changed.
			album.setParent(movement);
			fail("cycle of parents accepted");
		}
		catch (RecursiveCycleException e)
		{
			assertSame(album, e.getObject());
		}

		Group band=new Group("Band");
		Group section=new Group("Horns");
		band.addMember(section);
		Resource player=new Resource("Player");
		section.addMember(player);
		try
		{
			// The band already contains the section, so taking the band in would close a loop.
			section.addMember(band);
			fail("group containing itself accepted");
		}
		catch (RecursiveCycleException expected)
		{
		}
		// Membership is followed through nested groups: the player is in the section, and the
		// section is in the band.
		assertTrue(band.contains(player));
	}

	@Test
	public void jcompositionAndTestProgram () throws Exception
	{
		Swing.assumeDisplay();
		// The composition comes from the xmcd entry, and the view is built on the event thread.
		Composition c=new CDDBXmcdParser(CDIdentityTest.filledEntry()).extractComposition(true);
		JComposition jc=Swing.onEdt(() -> new JComposition(c, true));
		assertEquals(10, jc.trackTable.getRowCount());
		assertEquals("Song 2", jc.trackTable.getValueAt(1, 1));
		// Only track 2 names an artist of its own, so the single contribution row is that guest,
		// as performer.
		assertEquals(1, jc.contributionTable.getRowCount());
		assertEquals(Role.PERFORMER, jc.contributionTable.getValueAt(0, 1));
		assertEquals(new Genre("Rock"), jc.genre.getSelectedItem());

		File dir=tmp.newFolder();
		new SimpleCDCollection(dir).setCDInfo(CDIdentityTest.CD, CDIdentityTest.filledEntry());
		// The program's collection and local folders are pointed at temporary folders before main
		// runs.
		System.setProperty("cddb.collection.dir", dir.getPath());
		System.setProperty("cddb.local.dir", tmp.newFolder("local").getPath());
		// The default uncaught-exception handler is saved and put back after main, so any handler
		// the program installs does not remain for later tests.
		Thread.UncaughtExceptionHandler handler=Thread.getDefaultUncaughtExceptionHandler();
		com.lanrerel.cddb.Test.main(new String[0]);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		JComposition shown=null;
		// The frame is found by searching each showing frame for a JComposition.
		for (Frame f : Frame.getFrames())
		if (f.isShowing() && Swing.find(f, JComposition.class, null)!=null) shown=Swing.find(f, JComposition.class, null);
		assertEquals("First Album", shown.getComposition().getTitle());
	}
}
