/*
 * A window that plays one sound at a time through a single SoundPlayer. Sounds come from a file
 * chooser or a typed URL and go through play, which loads and starts them. Buttons and menu items
 * share one actionPerformed, which dispatches on their labels. A Swing timer polls the player
 * every 200 ms to switch the speaker icon and move the read-only slider. The player may be null
 * when the sound system is missing; every use checks for that, and dispose stops the timer before
 * closing the player.
 */
package com.lanrerel.sound;

import com.lanrerel.Settings;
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
import java.net.MalformedURLException;
import java.net.URL;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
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
import javax.swing.Timer;

/**
 * A window playing one sound at a time: load a file or URL (File menu), play, stop and show its
 * info; the slider follows the playback position. The menus are File, Options and Help.
 */
public class JPlayer extends JMainFrame implements ActionListener
{
    private static final long serialVersionUID = -1945011530316960787L;
    protected ExtensionFileFilter filter;
    protected JFileChooser fileChooser;
    protected SoundPlayer player;
    ImageIcon musicOnIcon;
    ImageIcon musicOffIcon;
    JLabel speaker;
    JSlider slider;
    Timer timer;

    public JPlayer()
    {
        super("JPlayer", false, true);
        musicOnIcon = new ImageIcon(Settings.getResource("com/lanrerel/resource/image/speakerani.gif"), "speaker on");
        musicOffIcon = new ImageIcon(Settings.getResource("com/lanrerel/resource/image/speaker.gif"), "speaker off");
        speaker = new JLabel(musicOffIcon);

        JPanel tools = new JPanel();
        tools.add(speaker);
        addButton(tools, "play", KeyEvent.VK_P);
        addButton(tools, "stop", KeyEvent.VK_S);
        addButton(tools, "info", KeyEvent.VK_I);
        getContentPane().add(tools, BorderLayout.NORTH);

        // The slider shows per mille of the sound's length, from 0 to 1000. It is disabled so only
        // the timer moves it.
        slider = new JSlider(0, 1000, 0);
        slider.setEnabled(false);
        JPanel p = new JPanel();
        p.add(slider);
        getContentPane().add(p);

        setJMenuBar(getMenu());

        fileChooser = new JFileChooser();
        filter = new ExtensionFileFilter("", "all supported audio files");
        filter.addType("au");
        filter.addType("mid");
        filter.addType("aif");
        filter.addType("rmf");
        filter.addType("wav");
        filter.addType("aiff");
        fileChooser.addChoosableFileFilter(filter);
        // Adding the filter puts it in the chooser's list; setting it also makes it the one
        // selected when the dialog opens.
        fileChooser.setFileFilter(filter);

        setStatusText("no active sound");
        try
        {
            // If this fails, player stays null and the window still opens, with the play, stop and
            // info actions doing nothing or reporting the missing sound system.
            player = new SoundPlayer();
        }
        catch (SoundException e)
        {
            setStatusText("sound system unavailable");
        }

        // Shows the position and the speaker while a sound plays.
        timer = new Timer(200, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean playing = player != null && player.isPlaying();
                speaker.setIcon(playing ? musicOnIcon : musicOffIcon);
                // A length of -1 stands in for "no player", so the slider is only moved when a
                // sound with a known positive length is loaded. For example, 1,000,000 µs played
                // of 4,000,000 µs gives 1,000,000 * 1000 / 4,000,000 = 250. Math.min keeps the
                // value at 1000 or below.
                long length = player == null ? -1 : player.getMicrosecondLength();
                if (length > 0)
                    slider.setValue((int) Math.min(1000, player.getMicrosecondPosition() * 1000 / length));
            }
        });
        // Runs from construction until dispose stops it.
        timer.start();
        pack();
    }

    void addButton(JPanel panel, String text, int mnemonic)
    {
        JButton button = new JButton(text);
        button.setMnemonic(mnemonic);
        button.addActionListener(this);
        panel.add(button);
    }

    JMenuBar getMenu()
    {
        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.setMnemonic(KeyEvent.VK_F);
        menuBar.add(file);
        JMenuItem item = new JMenuItem("Load File");
        item.setMnemonic(KeyEvent.VK_F);
        item.addActionListener(this);
        file.add(item);
        item = new JMenuItem("Load URL");
        item.setMnemonic(KeyEvent.VK_U);
        item.addActionListener(this);
        file.add(item);
        item = new JMenuItem("Exit");
        item.setMnemonic(KeyEvent.VK_X);
        item.addActionListener(this);
        file.add(item);

        JMenu options = new JMenu("Options");
        options.setMnemonic(KeyEvent.VK_O);
        menuBar.add(options);
        item = new JMenuItem("see Audio devices");
        item.addActionListener(this);
        options.add(item);
        options.add(Menus.createLookAndFeelMenu(this));

        JMenu help = new JMenu("Help");
        help.setMnemonic(KeyEvent.VK_H);
        help.add(Menus.createAboutDialogMenuItem(this));
        menuBar.add(help);
        return menuBar;
    }

    /**
     * Loads and plays the file or URL.
     */
    public void play(Object sound)
    {
        // Without a sound system the request is dropped with no message.
        if (player == null)
            return;
        try
        {
            // Within this class, callers pass either a File from the chooser or a URL from the
            // input dialog.
            if (sound instanceof File)
                player.load((File) sound);
            else
                player.load((URL) sound);
            // Resets the slider at once so the old sound's position is not shown until the timer's
            // next tick.
            slider.setValue(0);
            setStatusText(sound.toString());
            player.play();
        }
        catch (SoundException e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(), "sound not loaded", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void dispose()
    {
        // The timer is stopped first so it no longer polls the player once that player is closed.
        timer.stop();
        if (player != null)
            player.close();
        super.dispose();
    }

    /**
     * Dispatch goes by the label of the button or menu item.
     */
    public void actionPerformed(ActionEvent e)
    {
        // The action command is the button's or menu item's text, so renaming a label means
        // changing the matching string here as well.
        String cmd = e.getActionCommand();
        if ("Load File".equals(cmd))
        {
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                play(fileChooser.getSelectedFile());
        }
        else if ("Load URL".equals(cmd))
        {
            String s = JOptionPane.showInputDialog(this, "URL of the sound:");
            // Null means the user cancelled the input dialog.
            if (s == null)
                return;
            try
            {
                play(new URL(s));
            }
            catch (MalformedURLException ex)
            {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "invalid URL", JOptionPane.ERROR_MESSAGE);
            }
        }
        else if ("Exit".equals(cmd))
            dispose();
        else if ("play".equals(cmd) && player != null)
            player.play();
        else if ("stop".equals(cmd) && player != null)
            player.stop();
        else if ("info".equals(cmd) || "see Audio devices".equals(cmd))
        {
            String text = "";
            if ("info".equals(cmd))
                text = player == null ? "sound system unavailable" : player.getSongInfo();
            else
                for (Mixer.Info info : AudioSystem.getMixerInfo())
                    text += info.getName() + ": " + info.getDescription() + "\n";
            // Info and the device list share this modal dialog. It is titled with the command and
            // blocks until its close button is used.
            JDialog dialog = new JDialog(this, cmd, true);
            JPanel p = new JPanel(new BorderLayout());
            p.add(new CloseButton(dialog), BorderLayout.SOUTH);
            p.add(new TextArea(text));
            dialog.getContentPane().add(p);
            dialog.pack();
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        }
    }
}
