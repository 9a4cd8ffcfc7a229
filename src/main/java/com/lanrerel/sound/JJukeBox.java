/*
 * A Swing main window for a JukeBox: a toolbar whose buttons call jukebox operations, and a
 * JPlayerSlider bound to the jukebox's player. The window registers itself and the slider as
 * jukebox listeners and shows the current song in its status text whenever a new song starts.
 * Disposing the window stops playback. main shows a splash screen for 3000 ms and opens a window
 * around a new JukeBox.
 */
package com.lanrerel.sound;

import com.lanrerel.Settings;
import com.lanrerel.util.gui.CloseButton;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.gui.SplashScreen;

import java.awt.BorderLayout;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class JJukeBox
	extends JMainFrame
	implements JukeBox.Listener {
	
	private static final long serialVersionUID = -5051925527829848224L;
        
	/**
	 * The single jukebox that every button and dialog acts on.
	 */
	JukeBox jb;
	/**
	 * Start directory handed to each playlist dialog; it is null until setCurrentDirectory is
	 * called.
	 */
	File currentDir;
	JPlayerSlider slider;

	public JJukeBox() { this(new JukeBox()); }
	public JJukeBox(JukeBox jb) {
		super("JukeBox", true, true);
		this.jb = jb;
		// The slider is built from the jukebox's player and also listens to the jukebox, so it
		// follows song changes.
		this.jb.addListener(this);
		this.slider = new JPlayerSlider(jb.getPlayer());
		this.jb.addListener(this.slider);
		getContentPane().add(getToolBar(), BorderLayout.NORTH);
		getContentPane().add(this.slider);
		pack();
	}
	
	public void setCurrentDirectory(File dir) {
		currentDir = dir;
	}
	
	public JukeBox getJukeBox() { return jb; }

	public void dispose() {
		// Playback is stopped before the frame is released, so closing the window leaves no sound
		// running.
		jb.stop();
		super.dispose();
	}

	@Override
	public void stateChange(JukeBox jukeBox, int type) {
		// Only the start of a new song updates the status text; other event types are ignored.
		switch (type) {
			case PLAYING_NEW_SONG:
				setStatusText(jb.getCurrentSound().toString());
				break;
			default: 
		}
	}
	
	JToolBar getToolBar() {
		//**** setup toolbar ****
		JToolBar tools = new JToolBar();
		ImageIcon icon;
		JButton button;
		
		icon = new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/History16.gif"));
		button = new JButton(icon);
		button.setToolTipText("playlist");
		button.setMnemonic(KeyEvent.VK_L);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A modal dialog, so setVisible blocks until it closes. Each click builds a fresh
				// JPlayList on the same jukebox, with the current directory and this window.
				JDialog dialog = new JDialog(JJukeBox.this, "Playlist", true);
				JPlayList jplaylist = new JPlayList(jb);
					jplaylist.setCurrentDirectory(currentDir);
					jplaylist.setJJukeBox(JJukeBox.this);
				dialog.getContentPane().setLayout(new BorderLayout());
				dialog.getContentPane().add(
					new com.lanrerel.util.gui.CloseButton(dialog),
					BorderLayout.SOUTH);
				dialog.getContentPane().add(jplaylist);
				dialog.pack();
				dialog.setLocationRelativeTo(JJukeBox.this);
				dialog.setVisible(true);
			}
		});
		tools.add(button);
		
		icon = new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Undo16.gif"));
		button = new JButton(icon);
		button.setToolTipText("first song");
		button.setMnemonic(KeyEvent.VK_HOME);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jb.restart();
			}
		});
		tools.add(button);
		
		tools.addSeparator();
		
		icon = new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/media/StepBack16.gif"));
		button = new JButton(icon);
		button.setToolTipText("back");
		button.setMnemonic(KeyEvent.VK_LEFT);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jb.playLast();
			}
		});
		tools.add(button);
		
		icon = new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/media/Play16.gif"));
		button = new JButton(icon);
		button.setToolTipText("play");
		button.setMnemonic(KeyEvent.VK_P);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Play resumes the current sound if one exists; otherwise it starts again from the
				// first song.
				if (jb.getCurrentSound() != null)
					jb.resume();
				else jb.restart();
			}
		});
		tools.add(button);
		
		icon = new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/media/Stop16.gif"));
		button = new JButton(icon);
		button.setToolTipText("stop");
		button.setMnemonic(KeyEvent.VK_S);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jb.stop();
			}
		});
		tools.add(button);
		
		icon = new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/media/StepForward16.gif"));
		button = new JButton(icon);
		button.setToolTipText("forward");
		button.setMnemonic(KeyEvent.VK_RIGHT);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jb.playNext();
			}
		});
		tools.add(button);
		
		tools.addSeparator();
		
		icon = new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Information16.gif"));
		button = new JButton(icon);
		button.setToolTipText("info");
		button.setMnemonic(KeyEvent.VK_I);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Details are shown only when the current sound is a File; they come from the
				// player's getSongInfo and appear in an AWT TextArea.
				Object obj = jb.getCurrentSound();
				if (obj == null) {
					JOptionPane.showMessageDialog(JJukeBox.this,
						"no current song", "Song Info",
						JOptionPane.WARNING_MESSAGE);
				} else if (!(obj instanceof File)) {
					JOptionPane.showMessageDialog(JJukeBox.this,
						"no info available", "Song Info",
						JOptionPane.WARNING_MESSAGE);
				} else {
					JDialog dialog = new JDialog(JJukeBox.this, "Song Info",
						true);
					JPanel panel = new JPanel(new BorderLayout());
						panel.add(
							new com.lanrerel.util.gui.CloseButton(dialog),
							BorderLayout.SOUTH);
						panel.add(new TextArea(jb.getPlayer().getSongInfo()));
					dialog.getContentPane().add(panel);
					dialog.pack();
					dialog.setLocationRelativeTo(JJukeBox.this);
					dialog.setVisible(true);
				}
			}
		});
		tools.add(button);
		return tools;
	}
	
	public static void main(String[] args) {
		// The splash screen is disposed 3000 ms later.
		SplashScreen.splash().disposeAfter(3000);
		new JJukeBox().setVisible(true);
	}
}
