package com.lanrerel.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanrerel.util.gui.Swing;

/**
 * The JukeBox console program on a folder and on a playlist file, and JJukeBox with its
 * playlist dialog.
 */
public class JukeBoxTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	@After
	public void dispose () throws Exception
	{
		if (!java.awt.GraphicsEnvironment.isHeadless()) Swing.disposeAll();
	}

	File folderWithSongs () throws Exception
	{
		File dir=tmp.newFolder("songs");
		SoundFiles.wav(new File(dir, "a.wav"), 2.0);
		SoundFiles.mp3(new File(dir, "b.mp3"));
		Files.write(new File(dir, "notes.txt").toPath(), "not a song".getBytes());
		return dir;
	}

	/** Runs the console program, typing each command after a pause; returns its output. */
	static String console (String arg, String... commands) throws Exception
	{
		Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp",
			System.getProperty("java.class.path"), "-Duser.language=en", "-Duser.country=US",
			"com.lanrerel.sound.JukeBox", arg).redirectErrorStream(true).start();
		List<String> lines=new ArrayList<String>();
		Thread reader=new Thread(() -> {
			try (BufferedReader r=new BufferedReader(new InputStreamReader(p.getInputStream())))
			{
				for (String l=r.readLine(); l!=null; l=r.readLine()) synchronized (lines) {lines.add(l);}
			}
			catch (Exception ignore)
			{
			}
		});
		reader.start();
		// the program reads each line with a new reader: a line is typed only once the one
		// before it has been read
		for (int i=0; i<150; i++)
		{
			synchronized (lines) {if (String.join("\n", lines).contains("Enter \"help\"")) break;}
			Thread.sleep(100);
		}
		OutputStream in=p.getOutputStream();
		try
		{
			for (String c : commands)
			{
				Thread.sleep(700);
				in.write((c+"\n").getBytes(StandardCharsets.UTF_8));
				in.flush();
			}
			Thread.sleep(700);
			in.close();
		}
		catch (java.io.IOException e)
		{
			// the program has ended; the output tells why
		}
		assertTrue("program ended", p.waitFor(20, TimeUnit.SECONDS));
		reader.join(5000);
		synchronized (lines)
		{
			assertEquals(String.join("\n", lines), 0, p.exitValue());
			return String.join("\n", lines);
		}
	}

	@Test
	public void consoleProgram () throws Exception
	{
		File dir=folderWithSongs();
		String out=console(dir.getPath(), "info", "stop", "resume", "next", "quit");
		assertTrue(out, out.contains("Songs in list: 2"));
		assertTrue(out, out.contains("playing song: "+new File(dir, "a.wav")));
		assertTrue(out, out.contains("Song info:"));
		assertTrue(out, out.contains("music stopped"));
		assertTrue(out, out.contains("music resumed"));
		assertTrue(out, out.contains("playing song: "+new File(dir, "b.mp3")));
		assertTrue(out, out.contains("Exiting JukeBox app"));

		// a playlist file; the program ends with its input
		File list=tmp.newFile("list.txt");
		Files.write(list.toPath(), ("# songs\n"+new File(dir, "b.mp3")+"\n").getBytes(StandardCharsets.UTF_8));
		out=console("@"+list.getPath());
		assertTrue(out, out.contains("Songs in list: 1"));
		assertTrue(out, out.contains("Exiting JukeBox app"));
	}

	@Test
	public void oneSongPlaysAgain () throws Exception
	{
		// next from entry 0 of a one-song list wraps to the start and plays entry 0 again
		JukeBox jb=new JukeBox();
		File song=SoundFiles.wav(new File(tmp.getRoot(), "one.wav"), 2.0);
		jb.add(song);
		assertEquals(song, jb.play(-1));
		assertEquals(song, jb.playNext());
		jb.stop();
	}

	@Test
	public void jukeBoxWindow () throws Exception
	{
		Swing.assumeDisplay();
		JukeBox jb=new JukeBox();
		jb.addFromDirectory(folderWithSongs());
		Semaphore newSong=new Semaphore(0);
		jb.addListener((j, type) -> {if (type==JukeBox.Listener.PLAYING_NEW_SONG) newSong.release();});
		JJukeBox window=Swing.onEdt(() -> new JJukeBox(jb));
		Swing.onEdt(() -> {window.setVisible(true); return null;});

		Swing.click(window, "play");
		assertTrue(newSong.tryAcquire(10, TimeUnit.SECONDS));
		assertEquals(jb.getCurrentSound().toString(), Swing.onEdt(() -> window.getStatusText()));
		// the first song ends by itself and the next one starts
		assertTrue(newSong.tryAcquire(15, TimeUnit.SECONDS));
		assertEquals("b.mp3", ((File)jb.getCurrentSound()).getName());

		Swing.click(window, "playlist");
		JDialog d=Swing.awaitDialog("Playlist");
		javax.swing.JList<?> list=Swing.find(d, javax.swing.JList.class, null);
		assertEquals(2, list.getModel().getSize());
		// the playlist is saved to a file, reset and opened again from it
		File saved=new File(tmp.getRoot(), "saved.txt");
		Swing.click(d, "save playlist to File");
		Swing.chooseFile(saved);
		assertEquals(jb.getPlayList().get(1).toString(), Swing.onEdt(() -> Files.readAllLines(saved.toPath()).get(2)));
		Swing.click(d, "reset the playlist");
		Swing.answer(JOptionPane.YES_OPTION);
		Swing.click(d, "open playlist from File");
		Swing.chooseFile(saved);
		assertEquals(2, (int)Swing.onEdt(() -> list.getModel().getSize()));
		// files dropped on the list with nothing selected are appended in their order
		List<File> dropped=List.of(new File(tmp.getRoot(), "x.mp3"), new File(tmp.getRoot(), "y.mp3"));
		JPlayList playlist=Swing.find(d, JPlayList.class, null);
		assertTrue(Swing.onEdt(() -> {list.clearSelection(); return playlist.handler.importData(list, new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors () {return new DataFlavor[] {DataFlavor.javaFileListFlavor};}
			public boolean isDataFlavorSupported (DataFlavor f) {return true;}
			public Object getTransferData (DataFlavor f) {return dropped;}
		});}));
		assertEquals(dropped, jb.getPlayList().subList(2, 4));
		// entries opened from a playlist file of URLs move too
		java.net.URL b=((File)jb.getPlayList().get(1)).toURI().toURL();
		Files.write(saved.toPath(), List.of(((File)jb.getPlayList().get(0)).toURI().toString(), b.toString()));
		Swing.click(d, "open playlist from File");
		Swing.chooseFile(saved);
		assertEquals(b, Swing.onEdt(() -> {list.setSelectedIndex(1); Swing.find(d, javax.swing.JButton.class, "move up").doClick(); return jb.getPlayList().get(0);}));
		Swing.onEdt(() -> {d.dispose(); return null;});
		Swing.onEdt(() -> {window.dispose(); return null;});
	}
}
