/*
 * Drives JCDChecker end to end. The drive's table of contents comes from a file named by
 * cddb.drive.0.toc, the lookup goes to the server that CDDBSourcesTest.startFreeDB starts, and the
 * submission stays in test mode. Actions that open modal dialogs are queued on the event thread
 * with invokeLater, while the test thread waits for each dialog by title and clicks its buttons.
 */
package com.lanrerel.cddb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;

import com.lanrerel.util.gui.Swing;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JCDChecker reads the disc in the drive stand-in, queries the freedb stand-in, edits and
 * submits the entry in test mode.
 */
public class JCDCheckerTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	FreeDBServerStandIn server;

	@After
	public void stop () throws Exception
	{
		// The server is still null when the test was skipped for lack of a display before starting
		// it.
		if (server!=null) server.stop();
		Swing.disposeAll();
	}

	@Test
	public void readQueryEditSubmit () throws Exception
	{
		Swing.assumeDisplay();
		File folder=tmp.newFolder("freedb");
		server=CDDBSourcesTest.startFreeDB(folder);
		File toc=tmp.newFile("toc");
		// The file holds the CD's query string, so the checker reads the test disc when it is
		// created.
		Files.write(toc.toPath(), (CDIdentityTest.CD.getQueryString()+"\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("cddb.drive.0.toc", toc.getPath());

		JCDChecker jcd=Swing.onEdt(() -> new JCDChecker());
		assertEquals(CDIdentityTest.CD, jcd.currentCD);
		assertEquals(CDIdentityTest.CD.toString(), Swing.onEdt(() -> jcd.cdTextField.getText()));

		// query: pick the match
		javax.swing.SwingUtilities.invokeLater(() -> jcd.query(jcd.currentCD));
		JDialog query=Swing.awaitDialog("CDDB Query");
		Swing.onEdt(() -> {Swing.find(query, JList.class, null).setSelectedIndex(0); return null;});
		Swing.click(query, "select this");
		Swing.awaitClosed(query);
		// Picking the first match loads the server's entry, which is identical to filledEntry,
		// into the text area.
		assertEquals(CDIdentityTest.filledEntry(), Swing.onEdt(() -> jcd.cdTextArea.getText()));

		// edit and submit in test mode
		Swing.onEdt(() -> {
			// Changing the year gives the submission a difference that would show in the server's
			// file if it were stored.
			jcd.cdTextArea.setText(jcd.cdTextArea.getText().replace("DYEAR=1999", "DYEAR=2000"));
			return null;
		});
		assertTrue(jcd.server.isInTestMode());
		javax.swing.SwingUtilities.invokeLater(() -> jcd.submit());
		// Three dialogs follow in order: a confirmation, the category choice and a closing
		// message.
		Swing.click(Swing.awaitDialog("Select an Option"), "Yes");
		JDialog category=Swing.awaitDialog("CDDB submission");
		Swing.onEdt(() -> {Swing.find(category, JComboBox.class, null).setSelectedItem("rock"); return null;});
		Swing.click(category, "OK");
		Swing.click(Swing.awaitDialog("Message"), "OK");
		// test mode: checked by the server, not stored
		assertTrue(new String(Files.readAllBytes(new File(folder, "rock/830abf0a").toPath()),
			StandardCharsets.UTF_8).contains("DYEAR=1999"));
	}
}
