/*
 * Runs FTPConnector against an Apache FtpServer started in the same JVM before each test and
 * stopped after it. The server user's home is a temporary folder, so tests set up remote state by
 * writing files there directly and check results the same way or through the connector's listings.
 * The tests cover a round trip of one file, synchronizing a local tree over a remote folder,
 * downloading a tree, replacing a remote file by a directory, and a failed login.
 */
package com.lanrerel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Upload, list, download and synchronize against Apache FtpServer in-process. FTPConnector
 * takes no port and connects to port 21, so the server must bind 127.0.0.1:21; the test is
 * skipped where it cannot (no root, port taken).
 */
public class FTPConnectorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set in startServer and read in stopServer; null if setup threw before createServer.
	 */
	private FtpServer server;
	/**
	 * The FTP user's home directory; remote paths in the tests are relative to it.
	 */
	private File home;

	@Before
	public void startServer() throws Exception
	{
		// A fresh home per test, so files left by one test cannot affect another.
		home = tmp.newFolder("home");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// Users are kept in a properties file inside the temporary folder.
		users.setFile(tmp.newFile("users.properties"));
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// Grants write access, which the uploads, deletions and new folders below need.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		// The user manager is installed first and the user saved through the factory afterwards,
		// so the user goes to the manager the server will use.
		factory.setUserManager(users.createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		try
		{
			server.start();
		}
		catch (FtpException | RuntimeException ex)
		{
			// A failed start, such as a taken port or no right to bind below 1024, skips the test
			// instead of failing it.
			Assume.assumeNoException("no FTP server on 127.0.0.1:21", ex);
		}
	}

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	@Test
	public void uploadsListsDownloadsAndSynchronizes() throws Exception
	{
		FTPConnector ftp = new FTPConnector("127.0.0.1", "tester", "secret", true);
		File local = tmp.newFolder("local");
		File a = new File(local, "a.txt");
		Files.write(a.toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
		new File(home, "in").mkdir();

		ftp.uploadFile(a, "in", "copy.txt");
		assertArrayEquals(new String[] {"copy.txt"}, ftp.getRemoteFileNames("in", false));
		File back = new File(local, "back.txt");
		// Downloads into a new local file whose content is compared, closing the round trip.
		ftp.downloadFile("in", "copy.txt", back);
		assertEquals("alpha", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));

		// a local tree replaces the remote folder; the stale remote file goes
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		Files.write(new File(src, "one.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(src, "sub/two.txt").toPath(), "22".getBytes(StandardCharsets.UTF_8));
		new File(home, "site").mkdir();
		Files.write(new File(home, "site/stale.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		// The call returns an array, which the test expects to be empty for this run.
		assertEquals(0, ftp.synchronizeDirectory(src, "/site", true).length);
		// The listing holds one.txt and the folder sub, and no longer stale.txt.
		String[] names = ftp.getRemoteFileNames("site", true);
		// Sorted because the server's listing order is not fixed.
		Arrays.sort(names);
		assertArrayEquals(new String[] {"one.txt", "sub"}, names);
		assertArrayEquals(new String[] {"sub"}, ftp.getRemoteDirNames("site"));

		File target = tmp.newFolder("target");
		// Copies the remote tree, including the nested sub/two.txt, into the local target folder.
		assertEquals(0, ftp.downloadTree("site", target).length);
		assertEquals("22", new String(Files.readAllBytes(new File(target, "sub/two.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void synchronizeReplacesRemoteFileByDirectory() throws Exception
	{
		FTPConnector ftp = new FTPConnector("127.0.0.1", "tester", "secret", true);
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		Files.write(new File(src, "sub/two.txt").toPath(), "22".getBytes(StandardCharsets.UTF_8));
		new File(home, "site").mkdir();
		// The remote site/sub is a plain file while the local sub is a directory.
		Files.write(new File(home, "site/sub").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		// Called with false this time; the remote file named sub must give way to a directory
		// holding two.txt.
		assertEquals(0, ftp.synchronizeDirectory(src, "/site", false).length);
		assertTrue(new File(home, "site/sub/two.txt").isFile());
	}

	/**
	 * With a wrong password the upload must throw IOException; JUnit fails the test if it returns
	 * normally.
	 */
	@Test(expected = IOException.class)
	public void uploadWithWrongPasswordFails() throws Exception
	{
		File a = tmp.newFile("a.txt");
		new File(home, "in").mkdir();
		// The folder in is created as in the first test, so this call differs from the working
		// upload in the password.
		new FTPConnector("127.0.0.1", "tester", "wrong", true).uploadFile(a, "in", "copy.txt");
	}
}
