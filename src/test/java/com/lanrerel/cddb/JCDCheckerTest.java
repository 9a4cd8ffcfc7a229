package com.lanrerel.cddb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J66: JCDChecker reads the disc in the drive stand-in, queries the freedb stand-in, edits and
 * submits the entry in test mode.
 */
public class JCDCheckerTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	FreeDBServerStandIn server;

	@After
	public void stop () throws Exception
	{
		if (server!=null) server.stop();
		Gui.disposeAll();
	}

	@Test
	public void readQueryEditSubmit () throws Exception
	{
		Gui.assumeDisplay();
		File folder=tmp.newFolder("freedb");
		server=new FreeDBServerStandIn(folder, 0);
		server.start();
		System.setProperty("cddb.server.host", "127.0.0.1");
		System.setProperty("cddb.server.port", String.valueOf(server.getPort()));
		Files.write(new File(folder, "rock/830abf0a").toPath(),
			CDIdentityTest.filledEntry().getBytes(StandardCharsets.UTF_8));
		File toc=tmp.newFile("toc");
		Files.write(toc.toPath(), (CDIdentityTest.CD.getQueryString()+"\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("cddb.drive.0.toc", toc.getPath());

		JCDChecker jcd=Gui.onEdt(() -> new JCDChecker());
		assertEquals(CDIdentityTest.CD, jcd.currentCD);
		assertEquals(CDIdentityTest.CD.toString(), Gui.onEdt(() -> jcd.cdTextField.getText()));

		// query: pick the match
		javax.swing.SwingUtilities.invokeLater(() -> jcd.query(jcd.currentCD));
		JDialog query=Gui.awaitDialog("CDDB Query");
		Gui.onEdt(() -> {Gui.find(query, JList.class).setSelectedIndex(0); return null;});
		Gui.click(query, "select this");
		Gui.awaitClosed(query);
		assertEquals(CDIdentityTest.filledEntry(), Gui.onEdt(() -> jcd.cdTextArea.getText()));

		// edit and submit in test mode
		Gui.onEdt(() -> {
			jcd.cdTextArea.setText(jcd.cdTextArea.getText().replace("DYEAR=1999", "DYEAR=2000"));
			return null;
		});
		assertTrue(jcd.server.isInTestMode());
		javax.swing.SwingUtilities.invokeLater(() -> jcd.submit());
		Gui.click(Gui.awaitDialog("Select an Option"), "Yes");
		JDialog category=Gui.awaitDialog("CDDB submission");
		Gui.onEdt(() -> {Gui.find(category, JComboBox.class).setSelectedItem("rock"); return null;});
		Gui.click(category, "OK");
		Gui.click(Gui.awaitDialog("Message"), "OK");
		// test mode: checked by the server, not stored
		assertTrue(new String(Files.readAllBytes(new File(folder, "rock/830abf0a").toPath()),
			StandardCharsets.UTF_8).contains("DYEAR=1999"));
	}
}
