/*
 * A Swing window that runs mail loop tests on a timer over a list of POP3Account entries and mails
 * a summary of each run to an admin address. The constructor takes defaults from a Properties
 * object and builds three tabs: settings with a log area, an account table with its toolbar, and a
 * network-properties editor. Pressing the enable toggle calls enableAction, which checks the
 * settings, locks the configuration controls, attaches log writers to the shared logger and
 * schedules EmailWatchTask runs on the daemon timer. Releasing the toggle cancels and replaces the
 * timer and aborts the accounts' actions, while the volatile running flag lets a run already under
 * way stop between accounts.
 */
package com.lanrerel.net.mail;

import com.lanrerel.Settings;
import com.lanrerel.io.MyFile;
import com.lanrerel.net.JNetProperties;
import com.lanrerel.util.gui.JFileField;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.gui.JTimeChooser;
import com.lanrerel.util.gui.Menus;
import com.lanrerel.util.gui.SplashScreen;
import com.lanrerel.util.logging.AppendableLogWriter;
import com.lanrerel.util.logging.ConsoleLog;
import com.lanrerel.util.logging.JTextComponentLog;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.LevelFilter;
import com.lanrerel.util.logging.LogException;
import com.lanrerel.util.logging.LogExceptionHandler;
import com.lanrerel.util.logging.LogFile;
import com.lanrerel.util.logging.LogWriter;
import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.StringLineFormatter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * Registered as the shared logger's exception handler in the constructor, so a failing log writer
 * is reported back to handleLogException.
 */
public class EmailWatcherFrame extends JMainFrame
implements LogExceptionHandler
{
	private static final long serialVersionUID = 2030865184625350436L;
	/**
	 * One complete test pass over all accounts. A new instance is created for each schedule call
	 * because a TimerTask can only be scheduled once.
	 */
	class EmailWatchTask extends TimerTask
	{
		public void run()
		{
			AppendableLogWriter writer=null;
			// Stays at this text unless the run reaches the summary step, so the finally block
			// logs it when an exception ends the run early.
			String summary="test aborted due to uncaught exception";

			// With scheduleAtFixedRate, a Timer that falls behind fires the missed executions back
			// to back, and the lateness check below drops those. For example, a first run time two
			// hours in the past with a one-hour interval yields two catch-up runs that are
			// skipped.
			try
			{
				// skip runs that start more than a minute late
				if(System.currentTimeMillis()-scheduledExecutionTime() >= 60*1000) return;
				setStatusText("running loop test ..");

				// Collects this run's log output so that it can become the body of the admin
				// email, with plain newline breaks.
				StringBuffer logBuffer=new StringBuffer();
				writer=new AppendableLogWriter(
					logBuffer, new StringLineFormatter().setLineBreak("\n"));
				writer.setLogFilter(LevelFilter.MORE_THAN_FINE_LEVEL_FILTER);

				POP3Account[] account=model.getEmailAccounts();
				// The buffer writer is added to the shared logger before the loop copies the
				// shared writers onto each account, so account logs also reach the mail body.
				logger.addWriter(writer);
				int success=0;

				// Clears the Settings tab log area, so it only shows the current run.
				componentLog.purge();
				for(int i=0; i<account.length; i++)
				{
					// synchronize loggers between logger and account
					account[i].getLogger().removeAllWriters();
					account[i].getLogger().addWritersFromLogger(logger);

					// The running flag is checked once per account, so clearing it stops the run
					// before the next account while keeping the successes already counted.
					account[i].resetAbortStatus();
					if(!running) break; // aborted by user

					// In external mode, account 0 only acts as the relay: the i!=0 test
					// short-circuits, so loopTest is never called for it.
					if(externalField.isSelected()) // first account is used as relay:
					{
						// The wait and timeout fields are parsed on every iteration. A
						// NumberFormatException falls to the generic catch and ends the run with
						// the default summary.
						if(i!=0 && account[i].loopTest(
							account[0], Integer.parseInt(waitField.getText()),
							Integer.parseInt(timeOutField.getText())))
						{
							success++;
						}
					}
					else
					{
						if(account[i].loopTest(
							Integer.parseInt(waitField.getText()),
							Integer.parseInt(timeOutField.getText()))) success++;
					}
				}

				// The denominator leaves out the relay account in external mode. For example,
				// three accounts with both non-relay tests passing gives "2 out of 2".
				summary="Summary: "+success+" out of "+
					(externalField.isSelected() ? account.length-1 : account.length)+" accounts"+
					" tested comleted successfully.";
				// Puts the summary at the top of the mail body, before the collected details.
				logBuffer.insert(0, summary+"\n\nDetails follow:\n\n");

				// The report always goes through the first account, in either mode, to the address
				// list typed in the admin email field.
				account[0].send(emailField.getText(), subjectField.getText(),
					logBuffer.toString());
			}
			catch(MessagingException ex)
			{
				// Exceptions are logged through every attached writer. If the failure happens
				// before the send, no report mail goes out for this run.
				logger.log(ex);
			}
			catch(Exception ex)
			{
				logger.log(ex);
			}
			finally
			{
				// Runs even on the early return, so the buffer writer never stays on the shared
				// logger into the next run.
				logger.removeWriter(writer);
				// Each run ends with an END-level entry that carries either the summary or the
				// abort text.
				logger.log(EmailWatcherFrame.this, Level.END, summary);
			}

			// The running flag may have been cleared while the run was in progress, so the status
			// reflects the current mode and not the mode at the start of the run.
			if(running)
				setStatusText("active & waiting for next loop test");
			else
				setStatusText("configuration mode");
		}
	}

	/**
	 * The "#" pattern formats integers without grouping separators. It is shared by the interval,
	 * timeout and wait fields.
	 */
	static DecimalFormat intformat=new DecimalFormat("#");
	/**
	 * Shared by the frame and every run. enableAction installs its console, area and file writers,
	 * and each run adds its buffer writer for the length of the run.
	 */
	Logger logger=new Logger();
	JTextArea logArea=new JTextArea();
	/**
	 * Writes log entries into the log area shown on the Settings tab.
	 */
	JTextComponentLog componentLog=new JTextComponentLog(logArea);
	EmailAccountTableModel model=new EmailAccountTableModel();
	JEmailAccountTable table=new JEmailAccountTable(model);
	JTimeChooser timeChooser=new JTimeChooser();
	JFileChooser fileChooser=new JFileChooser();
	JFormattedTextField intervalField=new JFormattedTextField(intformat);
	JTextField emailField=new JTextField();
	JTextField subjectField=new JTextField();
	JFileField logFileField=new JFileField();
	JCheckBox externalField=new JCheckBox();
	JFormattedTextField timeOutField=new JFormattedTextField(intformat);
	JFormattedTextField waitField=new JFormattedTextField(intformat);
	JButton moveUpButton;
	JButton moveDownButton;
	JButton newButton;
	JButton deleteButton;
	JButton editButton;
	JButton openButton;
	JButton saveButton;
	JNetProperties netPropsArea;
	JButton propsRefreshButton;
	JButton propsSaveButton;
	JButton propsLoadButton;
	/**
	 * At first this is the enable button's icon. The constructor later reuses this field as a
	 * scratch variable for each toolbar icon.
	 */
	ImageIcon icon=new ImageIcon(
		Settings.getResource("com/lanrerel/resource/image/sun/media/Play16.gif"));
	JToggleButton enableButton=new JToggleButton("run test", icon);
	/**
	 * A daemon timer, so it does not keep the JVM alive on its own. It is replaced after each
	 * cancel because a cancelled Timer rejects new schedules.
	 */
	Timer timer=new Timer(true);
	/**
	 * Written on the event thread by enableAction and read on the timer thread by running tasks,
	 * hence volatile.
	 */
	volatile boolean running=false;

	/**
	 * The file is read into Properties with MyFile, and an IOException propagates to the caller.
	 */
	public EmailWatcherFrame(File configFile) throws IOException
	{
		this(new MyFile(configFile).loadProperties());
	}

	/**
	 * Reads the keys logFileName, emailAccountsFileName, intervalHours, waitBetweenTriesInSeconds,
	 * timeOutInSeconds, adminEmail, subject and testExternal. Any missing key falls back to a
	 * default or an empty value.
	 */
	public EmailWatcherFrame(Properties props)
	{
		super("EmailWatcher", true, true);
		String logFileName=props.getProperty("logFileName");
		// Installed before any writer is added, so a failure in any later writer reaches
		// handleLogException.
		logger.setExceptionHandler(this);

		if(logFileName!=null) logFileField.setFile(new File(logFileName));

		String emailAccountsFileName=props.getProperty("emailAccountsFileName");
		if(emailAccountsFileName!=null)
		{
			// Any ParseException, MessagingException or IOException while loading the account file
			// is swallowed, and the window opens with whatever accounts were added before the
			// failure.
			try
			{
				POP3Account[] services=POP3Account.retrieveAccountsFromFile(
					new File(emailAccountsFileName));
				for(int i=0; i<services.length; i++)
				{
					model.addEmailAccount(services[i]);
				}
			}
			catch(ParseException ex)
			{
			}
			catch(MessagingException ex)
			{
			}
			catch(IOException ex)
			{
			}
		}

		String interval=props.getProperty("intervalHours");
		try
		{
			// The parse only validates the value. Integer.parseInt throws NumberFormatException
			// for a null value too, so a missing or non-numeric value becomes 24. A zero passes
			// here and is rejected later by enableAction.
			Integer.parseInt(interval);
		}
		catch(NumberFormatException ex)
		{
			interval="24";
		}
		intervalField.setText(interval);

		String waitBetweenTriesInSeconds=props.getProperty("waitBetweenTriesInSeconds");
		try
		{
			// A missing or non-numeric wait value falls back to 20 seconds.
			Integer.parseInt(waitBetweenTriesInSeconds);
		}
		catch(NumberFormatException ex)
		{
			waitBetweenTriesInSeconds="20";
		}
		waitField.setText(waitBetweenTriesInSeconds);

		String timeOutInSeconds=props.getProperty("timeOutInSeconds");
		try
		{
			// A missing or non-numeric timeout value falls back to 180 seconds.
			Integer.parseInt(timeOutInSeconds);
		}
		catch(NumberFormatException ex)
		{
			timeOutInSeconds="180";
		}
		timeOutField.setText(timeOutInSeconds);

		emailField.setText(props.getProperty("adminEmail"));
		subjectField.setText(props.getProperty("subject"));

		// default first run time: the next full hour

		GregorianCalendar cal=new GregorianCalendar();
		cal.setTime(timeChooser.getTime());
		// For example, 14:37 becomes 15:00. At 23:20 the calendar rolls over to 00:00 on the next
		// day.
		cal.add(Calendar.HOUR, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		timeChooser.setTime(cal.getTime());

		// Only the text "true", in any case, turns external testing on. The default is false.
		boolean externalTest=props.getProperty(
			"testExternal", "false").equalsIgnoreCase("true");

		// External mode is only preselected when the loaded file gave at least two accounts.
		if(externalTest && model.getEmailAccounts().length>1) externalField.setSelected(true);
		externalField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// Ticking the box with fewer than two accounts shows a warning and unticks it
				// again.
				if(externalField.isSelected() && model.getEmailAccounts().length<2)
				{
					JOptionPane.showMessageDialog(EmailWatcherFrame.this,
						"at least 2 accounts are needed",
						"cannot enable external testing", JOptionPane.WARNING_MESSAGE);
					externalField.setSelected(false);
				}
			}
		});

		enableButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// The toggle's new selected state drives the switch between running mode and
				// configuration mode.
				enableAction(enableButton.isSelected());
			}
		});

		JTabbedPane tpane=new JTabbedPane();
		getContentPane().add(tpane);

		JPanel configPanel=new JPanel();
		JLabel label=new JLabel("first run time:", SwingConstants.TRAILING);
		label.setToolTipText("the time when the test will be performed initially");
		configPanel.add(label);
		configPanel.add(timeChooser);
		label=new JLabel("interval (hours):", SwingConstants.TRAILING);
		label.setToolTipText("<html>time between each test run begin<br>e.g. 24 would mean "+
			"that the test starts at the same time every day");
		configPanel.add(label);
		configPanel.add(intervalField);
		label=new JLabel("wait (seconds):", SwingConstants.TRAILING);
		label.setToolTipText("seconds to wait before a retry is attempted during testing");
		configPanel.add(label);
		configPanel.add(waitField);
		label=new JLabel("timeOut (seconds):", SwingConstants.TRAILING);
		label.setToolTipText("<html>seconds to pass until a test is considered to have failed"+
			"<br>(if not completed until then)");
		configPanel.add(label);
		configPanel.add(timeOutField);
		label=new JLabel("admin email:", SwingConstants.TRAILING);
		label.setToolTipText("<html>email address to where the result of each test run is sent to"+
			"<br>(may be a list of addresses)");
		configPanel.add(label);
		configPanel.add(emailField);
		label=new JLabel("subject:", SwingConstants.TRAILING);
		label.setToolTipText("subject line of the result email sent");
		configPanel.add(label);
		configPanel.add(subjectField);
		label=new JLabel("log file:", SwingConstants.TRAILING);
		label.setToolTipText("the file where the complete log is written to");
		configPanel.add(label);
		configPanel.add(logFileField);
		label=new JLabel("test external:", SwingConstants.TRAILING);
		label.setToolTipText("<html>if true, the accounts will be tested against another"+
			"<br>(requires at least 2 accounts to be configured)");
		configPanel.add(label);
		configPanel.add(externalField);
		label=new JLabel("enable:", SwingConstants.TRAILING);
		label.setToolTipText("<html>runs/disables the testing"+
			"<br>(settings can only be changed if unclicked)");
		configPanel.add(label);
		configPanel.add(enableButton);
		// The layout is set after the nine label and field pairs are added. The 9 by 2 grid must
		// match that count if a row is added or removed.
		configPanel.setLayout(new SpringLayout());
		Menus.makeCompactSpringGrid(configPanel, 9, 2, 10, 5, 10, 2);

		JPanel settingPanel=new JPanel(new BorderLayout());
		settingPanel.add(configPanel, BorderLayout.NORTH);
		settingPanel.add(new JScrollPane(logArea));
		tpane.add(settingPanel, "Settings");

		JPanel emailPanel=new JPanel(new BorderLayout());
		JToolBar eTools=new JToolBar();

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Open16.gif"));
		openButton=new JButton(icon);
		openButton.setToolTipText("open/load an email account file");
		openButton.setMnemonic(KeyEvent.VK_O);
		openButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The model is cleared only after the file has been parsed, so a failed load keeps
				// the current accounts.
				int result=fileChooser.showOpenDialog(EmailWatcherFrame.this);
				if(result!=JFileChooser.APPROVE_OPTION) return;

				try
				{
					POP3Account[] accounts=
						POP3Account.retrieveAccountsFromFile(fileChooser.getSelectedFile());
					model.clear();
					for(int i=0; i<accounts.length; i++)
					{
						model.addEmailAccount(accounts[i]);
					}
				}
				catch(Exception ex)
				{
					Menus.showExceptionDialog(EmailWatcherFrame.this, ex);
				}
			}
		});
		eTools.add(openButton);

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Save16.gif"));
		saveButton=new JButton(icon);
		saveButton.setToolTipText("save email accounts to file");
		saveButton.setMnemonic(KeyEvent.VK_S);
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Save asks before overwriting an existing file, and errors are shown as a dialog
				// titled with the exception class.
				int result=fileChooser.showSaveDialog(EmailWatcherFrame.this);
				if(result!=JFileChooser.APPROVE_OPTION) return;

				if(fileChooser.getSelectedFile().exists())
				{
					result=JOptionPane.showConfirmDialog(EmailWatcherFrame.this,
						"overwite existing file?", "file exists", JOptionPane.YES_NO_CANCEL_OPTION);
					// Only YES goes on. Both NO and CANCEL abort the save.
					if(result!=JOptionPane.YES_OPTION) return;
				}

				try
				{
					POP3Account.saveAccountsToFile(model.getEmailAccounts(),
						fileChooser.getSelectedFile());
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(EmailWatcherFrame.this, ex.getMessage(),
						ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		eTools.add(saveButton);
		eTools.addSeparator();

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Add16.gif"));
		newButton=new JButton(icon);
		newButton.setToolTipText("add email account");
		newButton.setMnemonic(KeyEvent.VK_INSERT);
		newButton.addActionListener(new ActionListener()
		{
			// The toolbar buttons for add, edit, delete and move delegate to the table, which
			// works on its selection.
			public void actionPerformed(ActionEvent e)
			{table.addEmailAccount();}
		});
		eTools.add(newButton);

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Edit16.gif"));
		editButton=new JButton(icon);
		editButton.setToolTipText("edit accounts");
		editButton.setMnemonic(KeyEvent.VK_E);
		editButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{table.editSelectedEmailAccount();}
		});
		eTools.add(editButton);

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Delete16.gif"));
		deleteButton=new JButton(icon);
		deleteButton.setToolTipText("delete selected accounts");
		deleteButton.setMnemonic(KeyEvent.VK_DELETE);
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{table.deleteSelectedRows();}
		});
		eTools.add(deleteButton);

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/navigation/Up16.gif"));
		moveUpButton=new JButton(icon);
		moveUpButton.setToolTipText("move up");
		moveUpButton.setMnemonic(KeyEvent.VK_UP);
		moveUpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{table.moveUp();}
		});
		eTools.add(moveUpButton);

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/navigation/Down16.gif"));
		moveDownButton=new JButton(icon);
		moveDownButton.setToolTipText("move down");
		moveDownButton.setMnemonic(KeyEvent.VK_DOWN);
		moveDownButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{table.moveDown();}
		});
		eTools.add(moveDownButton);
		eTools.addSeparator();
		eTools.add(new JLabel("first account is used send admin email"));

		emailPanel.add(eTools, BorderLayout.NORTH);
		emailPanel.add(new JScrollPane(table));
		tpane.add(emailPanel, "Email Accounts");

		JPanel netPanel=new JPanel(new BorderLayout());
		JToolBar pTools=new JToolBar();

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Open16.gif"));
		propsLoadButton=new JButton(icon);
		propsLoadButton.setToolTipText("load properties");
		propsLoadButton.setMnemonic(KeyEvent.VK_E);
		propsLoadButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int result=fileChooser.showOpenDialog(EmailWatcherFrame.this);
				if(result!=JFileChooser.APPROVE_OPTION) return;

				try
				{
					// Loaded properties only go into the editor. They take effect when refresh or
					// save calls updateNetProperties.
					Properties props=new MyFile(fileChooser.getSelectedFile()).loadProperties();
					netPropsArea.setProperties(props);
				}
				catch(IOException ex)
				{
					JOptionPane.showMessageDialog(EmailWatcherFrame.this, ex.getMessage(),
						ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		pTools.add(propsLoadButton);

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Save16.gif"));
		propsSaveButton=new JButton(icon);
		propsSaveButton.setToolTipText("save properties");
		propsSaveButton.setMnemonic(KeyEvent.VK_E);
		propsSaveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int result=fileChooser.showSaveDialog(EmailWatcherFrame.this);
				if(result!=JFileChooser.APPROVE_OPTION) return;

				if(fileChooser.getSelectedFile().exists())
				{
					result=JOptionPane.showConfirmDialog(EmailWatcherFrame.this,
						"overwite existing file?", "file exists", JOptionPane.YES_NO_CANCEL_OPTION);
					if(result!=JOptionPane.YES_OPTION) return;
				}

				try
				{
					// Reads the editor contents, closes the stream in the finally block even if
					// store fails, and activates the properties only after a successful write.
					Properties props=netPropsArea.updateProperties();
					FileOutputStream out=new FileOutputStream(fileChooser.getSelectedFile());
					try
					{
						props.store(out, "network properties");
					}
					finally
					{
						out.close();
					}
					updateNetProperties();
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(EmailWatcherFrame.this, ex.getMessage(),
						ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		pTools.add(propsSaveButton);
		pTools.addSeparator();

		icon=new ImageIcon(
			Settings.getResource("com/lanrerel/resource/image/sun/general/Refresh16.gif"));
		propsRefreshButton=new JButton(icon);
		propsRefreshButton.setToolTipText("update and activate properties");
		propsRefreshButton.setMnemonic(KeyEvent.VK_E);
		propsRefreshButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				updateNetProperties();
			}
		});
		pTools.add(propsRefreshButton);

		netPanel.add(pTools, BorderLayout.NORTH);
		// Created after the listeners that use it, which read the field only when clicked. The
		// editor starts from the JVM's current system properties.
		netPropsArea=new JNetProperties(System.getProperties());
		netPanel.add(new JScrollPane(netPropsArea));
		tpane.add(netPanel, "network properties");

		pack();
	}

	public EmailAccountTableModel getEmailAccountTableModel()
	{return model;}

	/**
	 * The failing writer is removed before logging, so the SEVERE entry goes only to the remaining
	 * writers and does not hit the same writer again.
	 */
	public void handleLogException(Logger logger, LogException ex, LogWriter writer)
	{
		logger.removeWriter(writer);
		logger.log(this, Level.SEVERE, "logging problem", ex.getCause());
	}

	/**
	 * Copies each editor entry into the system properties, adding or overwriting without removing
	 * keys. Each account's session is then reinitialised so it picks up the new values. The first
	 * NoSuchProviderException stops the loop and shows a dialog.
	 */
	private void updateNetProperties()
	{
		Properties props=netPropsArea.updateProperties();
		Properties sys=System.getProperties();
		Enumeration<?> keys=props.propertyNames();
		while(keys.hasMoreElements())
		{
			String key=(String)keys.nextElement();
			sys.setProperty(key, props.getProperty(key));
		}

		try
		{
			POP3Account[] account=model.getEmailAccounts();
			for(int i=0; i<account.length; i++) account[i].initSession();
		}
		catch(NoSuchProviderException ex)
		{
			JOptionPane.showMessageDialog(this, "cannot use new properties:"+
				ex.getMessage(), "failed update", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Sets running first, then locks or unlocks every configuration control. Each failed check
	 * unselects the toggle and calls enableAction(false), which unlocks the controls, cancels and
	 * replaces the timer and aborts the accounts before returning.
	 */
	private void enableAction(boolean flag)
	{
		running=flag;
		netPropsArea.setEnabled(!flag);
		propsRefreshButton.setEnabled(!flag);
		propsSaveButton.setEnabled(!flag);
		propsLoadButton.setEnabled(!flag);
		timeChooser.setEnabled(!flag);
		intervalField.setEnabled(!flag);
		timeOutField.setEnabled(!flag);
		waitField.setEnabled(!flag);
		logFileField.setEnabled(!flag);
		emailField.setEnabled(!flag);
		subjectField.setEnabled(!flag);
		externalField.setEnabled(!flag);
		moveUpButton.setEnabled(!flag);
		moveDownButton.setEnabled(!flag);
		newButton.setEnabled(!flag);
		editButton.setEnabled(!flag);
		deleteButton.setEnabled(!flag);
		openButton.setEnabled(!flag);
		saveButton.setEnabled(!flag);
		table.setReadOnly(flag);

		if(flag)
		{
			// Set before the checks. A failed check replaces it with the configuration mode text
			// through the recursive call.
			setStatusText("active & waiting for next loop test");

			if(subjectField.getText()==null || subjectField.getText().length()<1)
			{
				JOptionPane.showMessageDialog(this, "no subject line configured",
					"cannot enable", JOptionPane.ERROR_MESSAGE);
				enableButton.setSelected(false);
				enableAction(false);
				subjectField.requestFocusInWindow();
				return;
			}

			if(model.getEmailAccounts().length<1)
			{
				JOptionPane.showMessageDialog(this, "no accounts to check",
					"cannot enable", JOptionPane.ERROR_MESSAGE);
				enableButton.setSelected(false);
				enableAction(false);
				return;
			}

			if(model.getEmailAccounts().length<2 && externalField.isSelected())
			{
				JOptionPane.showMessageDialog(this, "need 2 accounts to check externally",
					"cannot enable", JOptionPane.ERROR_MESSAGE);
				enableButton.setSelected(false);
				enableAction(false);
				externalField.requestFocus();
				return;
			}

			if(Integer.parseInt(intervalField.getText())<1)
			{
				JOptionPane.showMessageDialog(this,
					"interval must be > 0: "+intervalField.getText(),
					"cannot enable", JOptionPane.ERROR_MESSAGE);
				enableButton.setSelected(false);
				enableAction(false);
				intervalField.requestFocus();
				return;
			}

			try
			{
				// Text shorter than three characters is rejected without parsing. Otherwise
				// InternetAddress.parse with strict checking must accept the whole comma-separated
				// list.
				if(emailField.getText()==null || emailField.getText().length()<3)
					throw new AddressException();
				InternetAddress.parse(emailField.getText(), true);
			}
			catch(AddressException ex)
			{
				JOptionPane.showMessageDialog(this,
					"not a legal email list: "+emailField.getText(),
					"cannot enable", JOptionPane.ERROR_MESSAGE);
				enableButton.setSelected(false);
				enableAction(false);
				emailField.requestFocus();
				return;
			}

			try
			{
				// initialize & start

				logger.removeAllWriters();
				logger.addWriter(new ConsoleLog());

				componentLog.setLogFilter(LevelFilter.MORE_THAN_FINE_LEVEL_FILTER);
				logger.addWriter(componentLog);
				// If the log file cannot be opened, the catch below reports the problem and
				// switches back to configuration mode.
				logger.addWriter(new LogFile(logFileField.getFile()));

				// Schedules one immediate run plus fixed-rate runs from the chosen first time.
				// Hours are converted to milliseconds, for example 24*60*60*1000 = 86,400,000.
				timer.schedule(new EmailWatchTask(), new Date());
				timer.scheduleAtFixedRate(new EmailWatchTask(), timeChooser.getTime(),
					Integer.parseInt(intervalField.getText())*60*60*1000);
			}
			catch(Exception ex)
			{
				logger.log(ex);
				JOptionPane.showMessageDialog(this, ex.getMessage(),
					ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
				enableButton.setSelected(false);
				enableAction(false);
				return;
			}
		}
		else
		{
			setStatusText("configuration mode");
			// Cancelling discards the runs still scheduled, while a run already under way finishes
			// or stops at its next running check.
			timer.cancel();
			timer=new Timer(true);

			POP3Account[] account=model.getEmailAccounts();
			// Asks every account to abort what it is doing, so loop tests under way end early.
			for(int i=0; i<account.length; i++) account[i].abortActions();
		}
	}

	/**
	 * Takes an optional properties file path as the first argument. Without one, the built-in
	 * defaults are used. The splash screen closes after 3000 ms.
	 */
	public static void main(String[] args) throws Exception
	{
		SplashScreen.splash().disposeAfter(3000);
		EmailWatcherFrame ew;
		if(args.length<1)
			ew=new EmailWatcherFrame(new Properties());
		else
			ew=new EmailWatcherFrame(new File(args[0]));

		// Closing the main window exits the JVM, which also ends the daemon timer thread.
		ew.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ew.setVisible(true);
	}
}
