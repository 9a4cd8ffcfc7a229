/*
 * Builds a Swing window that records sound through SoundRecorder and shows a speaker icon that
 * animates while recording runs. The toolbar buttons send their label text to actionPerformed,
 * which dispatches on it. "record" starts the recorder and, if no indicator is running, a new
 * PlayIndicator thread. That thread swaps the icon on and polls recorder.isRecording() every 200
 * ms until recording ends or the thread is interrupted. "stop" interrupts the indicator and stops
 * the recorder. If the sound system cannot be opened at construction, recorder stays null and
 * recording requests only update the status text.
 */
package com.lanrerel.sound;

import com.lanrerel.Settings;
import com.lanrerel.Todo;
import com.lanrerel.io.ExtensionFileFilter;
import com.lanrerel.util.gui.CloseButton;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.gui.Menus;

import java.awt.BorderLayout;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

@Todo
class JSoundRecorder extends JMainFrame implements ActionListener {
	private static final long serialVersionUID = -8719269506903156650L;
	JFileChooser fileChooser;
	SoundRecorder recorder;
	ImageIcon musicOnIcon;
	/**
	 * Initialised at declaration, so it already exists when the constructor builds the speaker
	 * label from it.
	 */
	ImageIcon musicOffIcon = new ImageIcon(
						Settings.getResource("com/lanrerel/resource/image/speaker.gif"),
						"speaker off");
	JLabel speaker;
	JSlider slider;
	Thread playIndicator;
	
	public JSoundRecorder() {
		super("JPlayer",false,true);

		musicOnIcon = new ImageIcon(
						Settings.getResource("com/lanrerel/resource/image/speakerani.gif"),
						"speaker on");
		// getToolBar adds this label, so it must be assigned before the toolbar is built two steps
		// below.
		speaker = new JLabel(musicOffIcon);
		
		getContentPane().add(getToolBar(),BorderLayout.NORTH);

		// Add Progress Bar
		slider = new JSlider(0,1000);
		JPanel p = new JPanel();
		p.add(slider);
		getContentPane().add(p);

		setJMenuBar(getMenu());

		// Create a file chooser
		fileChooser = new JFileChooser();
		ExtensionFileFilter filter = new ExtensionFileFilter("",
				"all supported audio files");
		filter.addType("au");
		filter.addType("mid");
		filter.addType("aif");
		filter.addType("rmf");
		filter.addType("wav");
		filter.addType("aiff");
		fileChooser.addChoosableFileFilter(filter);
		// extra version for midi files
		fileChooser.addChoosableFileFilter(new ExtensionFileFilter("mid",
				"midi files only"));
		// extra version for wav files
		fileChooser.addChoosableFileFilter(new ExtensionFileFilter("wav",
				"wave files only"));
		// Selects the combined multi-extension filter by default over the two single-type filters
		// added after it.
		fileChooser.setFileFilter(filter);

		// Initialize variables
		setStatusText("no active sound");
		try {
			// If the sound system cannot be opened, recorder stays null and only the status text
			// reports it.
			// Without a format SoundRecorder opens only the microphone port and has no line to record
			// from; 44100 Hz 16 bit mono gives the 44100-byte line buffer SoundRecorder reads from.
			recorder = new SoundRecorder(new AudioFormat(44100, 16, 1, true, false));
			// The slider is disabled only when the recorder was created; after a SoundException it
			// stays enabled.
			slider.setEnabled(false);
		} catch (SoundException e) {
			setStatusText("sound system unavailable");
		}

		// A thread is created here but not started, so isAlive and interrupt in actionPerformed
		// never see null, even before the first recording.
		playIndicator=new PlayIndicator();
		
		// Sizes the frame to the toolbar, slider panel and menu bar added above.
		this.pack();
	}

	/**
	 * Works only after construction, since the constructor creates fileChooser.
	 */
	public void setInitialDirectory(String directoryLocation) {
		fileChooser.setCurrentDirectory(new File(directoryLocation));
	}

	JMenuBar getMenu() {
		JMenuBar menuBar = new JMenuBar();
		JMenu m_File = new JMenu("File");
		m_File.setMnemonic(KeyEvent.VK_F);
		menuBar.add(m_File);

		// Add File Menu Items
		JMenuItem miLoadF = new JMenuItem("Load File");
		miLoadF.setMnemonic(KeyEvent.VK_F);
		// The action command of a menu item defaults to its text, and actionPerformed compares
		// against that text.
		miLoadF.addActionListener(this);
		m_File.add(miLoadF);

		JMenuItem miLoadU = new JMenuItem("Load URL");
		miLoadU.setMnemonic(KeyEvent.VK_U);
		miLoadU.addActionListener(this);
		m_File.add(miLoadU);

		JMenuItem mi = new JMenuItem("Exit");
		// Only disposes this frame; the process is not ended here.
		mi.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
			   dispose();
		   }
		   });
		mi.setMnemonic(KeyEvent.VK_X);
		m_File.add(mi);

		// Add Options Menu Items
		JMenu optionMenu = new JMenu("Options");
		optionMenu.setMnemonic(KeyEvent.VK_O);
		menuBar.add(optionMenu);
		JMenuItem choose = new JMenuItem("select recording type (todo)");
		choose.addActionListener(this);
		optionMenu.add(choose);

		JMenuItem openAudiodevice = new JMenuItem("see Audio devices");
		openAudiodevice.addActionListener(this);
		optionMenu.add(openAudiodevice);

		JMenu winMenu = new JMenu("Window");
		winMenu.setMnemonic(KeyEvent.VK_W);
		menuBar.add(winMenu);
		winMenu.add(Menus.createLookAndFeelMenu(this));

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.add(Menus.createAboutDialogMenuItem(this));
		menuBar.add(helpMenu);

		return menuBar;
	}

	JPanel getToolBar() {
		JPanel panel = new JPanel();
		panel.add(speaker);
		JButton button = new JButton("record");
		button.addActionListener(this);
		button.setMnemonic(KeyEvent.VK_P);
		panel.add(button);
		button = new JButton("stop");
		button.addActionListener(this);
		button.setMnemonic(KeyEvent.VK_S);
		panel.add(button);
		button = new JButton("info");
		button.addActionListener(this);
		button.setMnemonic(KeyEvent.VK_I);
		panel.add(button);
		return panel;
	}

	/**
	 * Compares the event's action command against fixed labels; a command matching no branch does
	 * nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Save")) {
			JOptionPane.showMessageDialog(this, "todo");
		}
		else if (e.getActionCommand().equals("info")) {
			String text="my recording (todo): ";
			JPanel p=new JPanel(new BorderLayout());
			// The dialog is modal, so setVisible below blocks until it is closed.
			JDialog dialog=new JDialog(this,"Recording info",true);
			p.add(new CloseButton(dialog),"South");
			p.add(new TextArea(text));
			dialog.getContentPane().add(p);
			dialog.pack();
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		}
		else if (e.getActionCommand().equals("record")) {
			// Null only when the constructor caught a SoundException.
			if (recorder == null) {
				setStatusText("sound system unavailable");
				return;
			}
			recorder.record();
			// A finished Thread cannot be started again without an IllegalThreadStateException, so
			// a new indicator is created; a live one is reused so that only one polls.
			if(!playIndicator.isAlive()) {
				playIndicator=new PlayIndicator();
				playIndicator.start();
			}
		} else if (e.getActionCommand().equals("stop")) {
			// Interrupting an unstarted or finished thread has no effect; if the thread is
			// sleeping, the interrupt ends its loop and the icon resets.
			playIndicator.interrupt();
			if (recorder != null) {
				recorder.stop();
			}
		}
	}

	/**
	 * Reads recorder without a null check, but actionPerformed starts it only after confirming
	 * recorder is non-null.
	 */
	class PlayIndicator extends Thread {
		public void run() {
			// set animated image on
			speaker.setIcon(musicOnIcon);

			// wait for recording to stop
			while (recorder.isRecording()) {
				try {
					// Polling interval: if recording stops elsewhere, the icon turns off within
					// about 200 ms.
					sleep(200);
				} catch (InterruptedException _ex) {
					break;
				}
			}

			// set image off
			speaker.setIcon(musicOffIcon);

		}
	}

	public static void main(String[] args) {
		// Constructing the frame does not show it; setVisible does.
		new JSoundRecorder().setVisible(true);
	}
}
