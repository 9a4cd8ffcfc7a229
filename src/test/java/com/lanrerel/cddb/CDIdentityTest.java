/*
 * Checks the identity and text layer of the CDDB code: CDID computed from track offsets, xmcd
 * templates parsed and checked by CDDBXmcdParser, entries and records built on them, CDSet files,
 * and ArgumentParser splitting. The fixed disc CD and filledEntry, which is its template with
 * every field filled, are shared with the other cddb tests. Those tests compare stored and shown
 * entries to filledEntry's text.
 */
package com.lanrerel.cddb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.text.ParseException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Disc ids, xmcd parsing and templates, entries, records and sets.
 */
public class CDIdentityTest
{
	/** libdiscid's test disc: freedb id 830abf0a, lead-out at frame 206535 */
	static final int[] OFFSETS={150, 18901, 39738, 59557, 79152, 100126, 124833, 147278, 166336, 182560};
	/**
	 * The lead-out frame count divided by 75 frames per second gives the length in seconds:
	 * 206535/75 truncates to 2753.
	 */
	static final CDID CD=new CDID(OFFSETS, 206535/75);

	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	/** The template of CD with its fields filled in. */
	static String filledEntry ()
	{
		// Starting from the generated template keeps the offset and DISCID lines consistent with
		// CD; only the empty fields are replaced.
		String t=CDDBXmcdParser.createXmcdTemplate(CD);
		t=t.replace("DTITLE=\n", "DTITLE=Some Band / First Album\n").replace("DYEAR=\n", "DYEAR=1999\n");
		// The EXTD value holds a backslash followed by n, which the parser reads back as a line
		// break.
		t=t.replace("DGENRE=\n", "DGENRE=Rock\n").replace("EXTD=\n", "EXTD=live\\nrecording\n");
		for (int i=0; i<OFFSETS.length; i++)
		t=t.replace("TTITLE"+i+"=\n", "TTITLE"+i+"="+(i==1 ? "Guest / " : "")+"Song "+(i+1)+"\n");
		return t;
	}

	@Test
	public void discIdFromOffsets ()
	{
		assertEquals("830abf0a", CD.getDiscID());
		// The query string lists the disc id, the track count, the offsets and the length in
		// seconds, and parsing it back gives an equal CDID.
		assertEquals("830abf0a 10 150 18901 39738 59557 79152 100126 124833 147278 166336 182560 2753",
			CD.getQueryString());
		assertEquals(CD, new CDID(CD.getQueryString()));
		// Track lengths are the gaps between offsets in whole seconds: (18901-150)/75 = 250. The
		// last track runs to the lead-out: (206475-182560)/75 = 318.
		assertEquals((18901-150)/75, CD.getTrackLength(0));
		assertEquals((2753*75-182560)/75, CD.getTrackLength(9));
	}

	@Test
	public void templateAndEntry () throws Exception
	{
		CDDBXmcdParser template=new CDDBXmcdParser(CDDBXmcdParser.createXmcdTemplate(CD));
		assertEquals(CD, template.readCDID());
		// The empty template parses and its CDID matches, but it fails the check for a missing
		// title.
		assertEquals("DTITLE empty", template.checkForErrors());

		CDDBXmcdParser p=new CDDBXmcdParser(filledEntry());
		assertNull(p.checkForErrors());
		assertEquals("Some Band", p.readArtist());
		assertEquals("First Album", p.readCDTitle());
		assertEquals(1999, p.readYear());
		// readLength gives the same 2753 seconds as the CDID.
		assertEquals(2753, p.readLength());
		assertEquals("live\nrecording", p.readExtension());
		assertEquals(10, p.readNumberOfTracks());
		assertEquals("Guest", p.readTrackArtist(1));
		assertEquals("Song 2", p.readTrackTitle(1));
		assertNull(p.readTrackArtist(0));
		assertEquals(Arrays.asList("830abf0a"), Arrays.asList(p.readDiscIDs()));

		CDDBEntry e=new CDDBEntry(new CDDBRecord("rock", "830abf0a", p.readTitle()), filledEntry());
		assertEquals(CD, e.getCDID());
		assertEquals("Song 3", e.getProperties().getProperty("TTITLE2"));
		Composition c=e.extractComposition(true);
		assertEquals("First Album", c.getTitle());
		assertEquals(10, c.getAllTracks().size());

		// Changing the second offset in the comment block makes it disagree with the DISCID line.
		String wrong=filledEntry().replace("#\t18901\n", "#\t19051\n");
		assertTrue(new CDDBXmcdParser(wrong).checkForErrors().startsWith("DISCID does not list"));
		try
		{
			// A lone DTITLE line is not accepted as xmcd, and the constructor throws
			// ParseException.
			new CDDBXmcdParser("DTITLE=x\n");
			fail("not xmcd");
		}
		catch (ParseException expected)
		{
		}
	}

	@Test
	public void setsAndRecords () throws Exception
	{
		CDSet set=new CDSet();
		set.add(CD);
		set.add(new CDID(new int[] {150, 20000}, 600));
		File f=tmp.newFile("cd.set");
		set.exportToFile(f);
		CDSet read=new CDSet();
		read.importFromFile(f);
		assertEquals(set, read);

		// The first word is the category, the second is the disc id, and the rest, spaces
		// included, is the title.
		CDDBRecord r=CDDBRecord.parse("rock 830abf0a Some Band / First Album", false);
		assertEquals("rock", r.getCategory());
		assertEquals("Some Band / First Album", r.getTitle());
		// Quoted text stays one item, and both separator characters, comma and space, split.
		assertEquals(Arrays.asList("a b", "c", "d"), Arrays.asList(ArgumentParser.getAll("\"a b\", c,d", ", ")));
	}
}
