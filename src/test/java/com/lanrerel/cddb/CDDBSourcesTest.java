/*
 * Exercises three CDDB sources against one server: FreeDB talking to a FreeDBServerStandIn started
 * on a temporary folder, FileCDDB copying an entry from that FreeDB into a local folder, and
 * SQLCDDB writing an entry read from the server into database tables. startFreeDB is shared with
 * other tests. It starts the server, publishes its address through the cddb.server.host and
 * cddb.server.port system properties, and writes the test disc's entry into the server's folder,
 * all before any FreeDB is created. A server is started before each test and stopped after it.
 */
package com.lanrerel.cddb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import com.lanrerel.sql.TestDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FreeDB against the freedb stand-in, FileCDDB importing from it, SQLCDDB export.
 */
public class CDDBSourcesTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	FreeDBServerStandIn server;

	/** Starts the freedb stand-in on the folder, holding the filled entry of the test disc. */
	static FreeDBServerStandIn startFreeDB (File folder) throws Exception
	{
		// Port 0 is passed, and the port is read back only after start, so the properties below
		// carry the port the server reports.
		FreeDBServerStandIn server=new FreeDBServerStandIn(folder, 0);
		server.start();
		System.setProperty("cddb.server.host", "127.0.0.1");
		System.setProperty("cddb.server.port", String.valueOf(server.getPort()));
		// The entry is filed under the rock category by its disc id, which is where the queries
		// below find it.
		Files.write(new File(folder, "rock/830abf0a").toPath(),
			CDIdentityTest.filledEntry().getBytes(StandardCharsets.UTF_8));
		return server;
	}

	@Before
	public void startServer () throws Exception
	{
		server=startFreeDB(tmp.newFolder("freedb"));
	}

	@After
	public void stopServer ()
	{
		server.stop();
	}

	@Test
	public void freedbAndFileCDDB () throws Exception
	{
		FreeDB freedb=new FreeDB();
		assertTrue(Arrays.asList(freedb.getCategories()).contains("rock"));

		// The unchanged offsets give one exact match whose title is the entry's DTITLE.
		CDDBRecord[] r=freedb.queryCD(CDIdentityTest.CD);
		assertEquals(1, r.length);
		assertTrue(r[0].isExactMatch());
		assertEquals("Some Band / First Album", r[0].getTitle());
		assertEquals(CDIdentityTest.filledEntry(), freedb.readCDInfo(r[0]).getXmcdContent());

		// the same disc with its tracks a second later: a close match only
		int[] o=CDIdentityTest.OFFSETS.clone();
		// 75 frames are one second, so every track but the first starts a second later, and the
		// length rises from 2753 to 2754 seconds. The server still answers with one match, but not
		// an exact one.
		for (int i=1; i<o.length; i++) o[i]+=75;
		r=freedb.queryCD(new CDID(o, 2754));
		assertEquals(1, r.length);
		assertFalse(r[0].isExactMatch());
		// A disc the server has no entry for gives an empty array, not an exception.
		assertEquals(0, freedb.queryCD(new CDID(new int[] {150, 30000}, 900)).length);

		// a new disc: test mode checks only, submit mode stores it
		CDID other=new CDID(new int[] {150, 30000}, 900);
		// The template is filled just enough to pass the checks: a title, plus one title per
		// track.
		String text=CDDBXmcdParser.createXmcdTemplate(other).replace("DTITLE=\n", "DTITLE=A / B\n")
			.replace("TTITLE0=\n", "TTITLE0=x\n").replace("TTITLE1=\n", "TTITLE1=y\n");
		CDDBEntry entry=new CDDBEntry(new CDDBRecord("jazz", other.getDiscID(), "A / B"), text);
		assertTrue(freedb.isInTestMode());
		freedb.writeCDInfo(entry);
		// In test mode the server checks the entry, but the following query still finds nothing.
		assertEquals(0, freedb.queryCD(other).length);
		freedb.setTestMode(false);
		freedb.writeCDInfo(entry);
		assertEquals(1, freedb.queryCD(other).length);
		try
		{
			// Even with test mode off, an unfilled template is refused with a protocol exception.
			freedb.writeCDInfo(new CDDBEntry(new CDDBRecord("jazz", other.getDiscID(), ""),
				CDDBXmcdParser.createXmcdTemplate(other)));
			throw new AssertionError("an empty template was accepted");
		}
		catch (CDDBProtocolException expected)
		{
		}

		FileCDDB db=new FileCDDB(tmp.newFolder("local"));
		assertFalse(db.isInDatabase(CDIdentityTest.CD));
		// The import returns how many entries were copied, 1 here, and keeps the server's
		// category.
		assertEquals(1, db.importCDInfoFromServer(CDIdentityTest.CD, freedb));
		assertTrue(db.isInDatabase(CDIdentityTest.CD));
		CDDBRecord[] local=db.queryCD(CDIdentityTest.CD);
		assertEquals("rock", local[0].getCategory());
		assertEquals(CDIdentityTest.filledEntry(), db.readCDInfo(local[0]).getXmcdContent());
	}

	@Test
	public void sqlExport () throws Exception
	{
		Connection con=TestDB.connect();
		try
		{
			// Dropping the tables first lets the schema script create them again, with no rows
			// from earlier runs.
			TestDB.exec(con, "DROP TABLE IF EXISTS Track", "DROP TABLE IF EXISTS CD", "DROP TABLE IF EXISTS CDID");
			TestDB.script(con, "/com/lanrerel/cddb/cddb-schema.sql");

			SQLCDDB sqldb=new SQLCDDB(con);
			// The record is used only to read the entry from the server. The stored title, First
			// Album, comes from the entry's DTITLE without its artist part.
			sqldb.writeCDInfo(new FreeDB().readCDInfo(new CDDBRecord("rock", "830abf0a", "")));
			CDDBRecord[] r=sqldb.queryCD(CDIdentityTest.CD);
			assertEquals(1, r.length);
			assertEquals("First Album", r[0].getTitle());
			PreparedStatement ps=con.prepareStatement("SELECT artist, length FROM Track WHERE discID=? AND trackNo=?");
			// Track number 1 is the second track, the one whose title carries the Guest artist in
			// filledEntry; its length column must equal the CDID track length.
			ps.setString(1, "830abf0a");
			ps.setInt(2, 1);
			ResultSet rs=ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("Guest", rs.getString(1));
			assertEquals(CDIdentityTest.CD.getTrackLength(1), rs.getInt(2));

			SimpleCDCollection col=new SimpleCDCollection(tmp.newFolder("col"));
			col.addCD(new CDID(new int[] {150, 30000}, 900));
			// The collection's only disc has no entry, so nothing is imported.
			assertEquals(0, sqldb.importCDCollection(col));
		}
		finally
		{
			con.close();
		}
	}
}
