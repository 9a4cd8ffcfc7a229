package com.lanrerel.util.gui;

import com.lanrerel.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * A borderless window naming the application and its version while a program starts.
 */
public class SplashScreen extends JWindow
{
	private static final long serialVersionUID = 1L;

	public SplashScreen(String text)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
		panel.setBackground(Color.WHITE);
		JLabel label = new JLabel(text, SwingConstants.CENTER);
		label.setFont(label.getFont().deriveFont(Font.BOLD, 20f));
		label.setBorder(BorderFactory.createEmptyBorder(30, 50, 30, 50));
		panel.add(label);
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Shows a splash screen with the application's name and version.
	 */
	public static SplashScreen splash()
	{
		SplashScreen s = new SplashScreen(Version.getApplicationName() + " " + Version.getReleaseVersion());
		s.setVisible(true);
		return s;
	}

	/**
	 * Disposes the splash screen after the given time, without waiting for it.
	 */
	public void disposeAfter(int millis)
	{
		Timer timer = new Timer(millis, new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				dispose();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
}
