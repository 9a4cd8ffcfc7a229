/*
 * Provides a Swing main window for composing a newsletter, editing a recipient list, optionally
 * importing a table of recipient data, setting SMTP preferences, and then sending one email per
 * address. Each tab is built by its own create method. The preference tab creates the shared
 * POP3Account service and hooks its logger to the log tab, the console and the status bar. A send
 * goes through checkMailParameters, which copies the settings into the service only when every
 * check passes, then runs on a separate thread that reports progress through the shared Monitor.
 * The replacement callback is rebuilt from the checkbox, the imported table and the email column
 * whenever any of them changes.
 */
package com.lanrerel.net.mail;

import com.lanrerel.Settings;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.io.MyFile;
import com.lanrerel.sql.ConnectionHelper;
import com.lanrerel.sql.Connector;
import com.lanrerel.sql.JDBCTableModel;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.Strings;
import com.lanrerel.util.gui.CloseButton;
import com.lanrerel.util.gui.JFileField;
import com.lanrerel.util.gui.JMainFrame;
import com.lanrerel.util.gui.Menus;
import com.lanrerel.util.gui.SplashScreen;
import com.lanrerel.util.logging.ConsoleLog;
import com.lanrerel.util.logging.JTextComponentLog;
import com.lanrerel.util.logging.LevelFilter;
import com.lanrerel.util.logging.LogEntry;
import com.lanrerel.util.logging.LogException;
import com.lanrerel.util.logging.LogFile;
import com.lanrerel.util.logging.LogWriter;
import com.lanrerel.util.table.FileTableModel;
import com.lanrerel.util.table.TableModelCopy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * GUI application for sending newsletters
 * 
 */
public class JNewsletterManager extends JMainFrame
{
	private static final long serialVersionUID = -8977361520072884048L;
	/**
	 * Shared mail service, created in createPreferenceEditor; checkMailParameters copies the form
	 * settings into it before each preview or send, and its logger feeds every log output.
	 */
	POP3Account service;
	JTabbedPane mainPanel;
	JTextArea logField;
	JTextPane mailBodyEditor;
	JTextField subjectField;
	JTextField fromField;
	JTextArea addressEditor;
	JButton previewButton;
	JButton sendMailButton;
	JButton stopButton;
	JTextField smtpServerField;
	JTextField userField;
	JPasswordField passwordField;
	JCheckBox authenticationField;
	JCheckBox verboseField;
	/**
	 * Tab titles serve both to add the tabs and to find them again with indexOfTab, so each title
	 * must stay the same string in both places.
	 */
	String mailTab;
	String addressTab;
	String tableTab;
	String logTab;
	String preferenceTab;
	JFileChooser mailFileChooser;
	JFileChooser addressFileChooser;
	JFileChooser tableFileChooser;
	JFileChooser logFileChooser;
	/**
	 * Counts the mails sent during a run; its task mirrors the count into the progress bar, and
	 * the stop button disables it.
	 */
	Monitor monitor;
	JTextField personalNameDefaultField;
	JLabel nameDefaultLabel;
	JCheckBox replacerField;
	JProgressBar progress;
	JFileField fileField;
	JFileField attachmentField;
	/**
	 * The LogFile writer currently registered on the service logger, or null; it is kept so the
	 * next send can remove or reinitialize it instead of adding a second one.
	 */
	LogFile logFile;

	/**
	 * Accepts only entries that carry a throwable and prints their stack trace; checkDebug adds
	 * and removes this same instance, so it must stay one object for removal to work.
	 */
	LogWriter debugWriter = new LogWriter()
	{
		public void write(LogEntry entry) throws LogException
		{
			Throwable t = entry.getThrown();
			if (t == null) return;
			t.printStackTrace();
		}

		public boolean accept(LogEntry entry)
		{
			return entry.getThrown() != null;
		}
	};

	/**
	 * Null when replacements are off; checkReplacements rebuilds it whenever the checkbox, the
	 * imported table or the email column changes.
	 */
	EmailCustomizer replacerCallback;
	/**
	 * Imported recipient table, or null when none is loaded; emailColumn is -1 in that state.
	 */
	TableModel tableModel;
	int emailColumn = -1;
	JTable table;
	JButton clearButton;
	JButton importButton;
	/**
	 * Last search text, offered as the default in the next search dialog.
	 */
	String searchText;
	JCheckBox useHTMLField;

	/**
	 * Starts with empty properties, so every text field begins blank and every checkbox
	 * unselected.
	 */
	public JNewsletterManager() throws NoSuchProviderException, AddressException
	{
		this(new Properties());
	}

	/**
	 * An IOException while reading the file propagates before any part of the window is built.
	 */
	public JNewsletterManager(File propertiesFile)
			throws IOException, NoSuchProviderException, AddressException
	{
		this(new MyFile(propertiesFile).loadProperties());
	}

	/**
	 * Property keys read across the create methods: mailFile, subject, addressFile, logFile,
	 * smtpServer, user, password, from, authentication, verbose, personalNameDefault and
	 * useReplacer.
	 */
	public JNewsletterManager(Properties props)
			throws NoSuchProviderException, AddressException
	{
		super("NewsletterManager", true, true);
		monitor = new Monitor();
		progress = new JProgressBar();
		// Registered as the monitor's task so the progress bar can follow the monitor's current
		// count.
		Runnable task = new Runnable()
		{
			public void run()
			{
				progress.setValue(monitor.getNumber());
			}
		};
		monitor.setTask(task);

		mailTab = "Edit Mail";
		addressTab = "Edit AddressList";
		tableTab = "Import Properties";
		logTab = "Show Log";
		preferenceTab = "Edit Preferences";
		// The toolbar is built first because enableFields later toggles its buttons together with
		// the fields of every tab.
		getContentPane().add(createToolBar(), BorderLayout.NORTH);

		mainPanel = new JTabbedPane();
		ImageIcon icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/ComposeMail16.gif"));
		mainPanel.addTab(mailTab, icon, createMailEditor(props));

		icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Edit16.gif"));
		mainPanel.addTab(addressTab, icon, createAddressEditor(props));

		icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Replace16.gif"));
		mainPanel.addTab(tableTab, icon, createTableField(props));

		icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/History16.gif"));
		mainPanel.addTab(logTab, icon, createLogField(props));

		icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Preferences16.gif"));
		// Built last: it attaches a JTextComponentLog to logField, which createLogField must
		// already have created, and the service it creates is needed by the stop button and by
		// sending.
		mainPanel.addTab(preferenceTab, icon, createPreferenceEditor(props));

		getContentPane().add(mainPanel);
		pack();
	}

	private JToolBar createToolBar() throws NoSuchProviderException
	{
		JToolBar tools = new JToolBar();
		tools.setRollover(true);

		ImageIcon icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Zoom24.gif"));
		previewButton = new JButton(icon);
		previewButton.setToolTipText("preview SampleMail");
		previewButton.setMnemonic(KeyEvent.VK_P);
		previewButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				previewEmail();
			}
		});
		tools.add(previewButton);
		tools.addSeparator();

		icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/SendMail24.gif"));
		sendMailButton = new JButton(icon);
		sendMailButton.setToolTipText("go SendMail");
		sendMailButton.setMnemonic(KeyEvent.VK_G);
		sendMailButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				sendEmail();
			}
		});
		tools.add(sendMailButton);

		icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Stop24.gif"));
		stopButton = new JButton(icon);
		stopButton.setToolTipText("Stop");
		stopButton.setMnemonic(KeyEvent.VK_S);
		stopButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Disabling the shared monitor is the only stop signal; the running send holds the
				// same monitor object.
				monitor.disable();
				service.getLogger().log("user interruption");
				mainPanel.setSelectedIndex(mainPanel.indexOfTab(logTab));
			}
		});
		// Enabled only while a send is running, because enableFields always sets it to the
		// opposite of the other controls.
		stopButton.setEnabled(false);
		tools.add(stopButton);

		return tools;
	}

	/**
	 * Validates first, because checkMailParameters also pushes the current settings into the
	 * service, then shows the mail built for the first recipient in a modal dialog.
	 */
	void previewEmail()
	{
		try
		{
			String error = checkMailParameters();
			if (error == null)
			{
				JDialog dialog = new JDialog(this, "preview SampleMail", true);
				JTextArea mailTextField = new JTextArea(getMailText());
				dialog.getContentPane().add(new JScrollPane(mailTextField), BorderLayout.CENTER);
				dialog.getContentPane().add(new CloseButton(dialog), BorderLayout.SOUTH);
				dialog.pack();
				dialog.setLocationRelativeTo(this);
				dialog.setVisible(true);
			}
			else JOptionPane.showMessageDialog(this, error, "warning", JOptionPane.WARNING_MESSAGE);
		}
		catch (MessagingException ex)
		{
			Menus.showExceptionDialog(this, ex);
		}
	}

	/**
	 * After validation and confirmation the send runs on a new thread, so this method returns at
	 * once; that thread disables the controls, sends, and re-enables them.
	 */
	void sendEmail()
	{
		try
		{
			String error = checkMailParameters();
			if (error == null)
			{
				int result = JOptionPane.showConfirmDialog(this,
						"are you sure to send all emails now?",
						"confirm send mail",
						JOptionPane.YES_NO_CANCEL_OPTION
				);

				// No, Cancel and closing the dialog all abort without sending.
				if (result != JOptionPane.YES_OPTION) return;
				Runnable r = new Runnable()
				{
					public void run()
					{
						try
						{
							// Re-enabled at each start, since a previous stop leaves the monitor
							// disabled.
							monitor.enable();
							File file = fileField.getFile();
							// An empty log path detaches any file writer; otherwise a new LogFile
							// is attached or the existing one is reinitialized on the chosen file,
							// so at most one LogFile writer stays registered.
							if (file == null || file.getPath().length() < 1)
							{
								if (logFile != null)
								{
									service.getLogger().removeWriter(logFile);
									logFile = null;
								}
							}
							else
							{
								if (logFile == null)
								{
									logFile = new LogFile(file);
									service.getLogger().addWriter(logFile);
								}
								else
								{
									logFile.reInitialize(
											file,
											logFile.getLogFormatter(),
											true,
											false);
								}
							}
							enableFields(false);
							// Addresses are parsed again from the editor text, and their count
							// sets the progress range; for example, three addresses give a bar
							// from 0 to 3.
							InternetAddress[] adr = POP3Account.loadAddressesFromText(
									addressEditor.getText());

							monitor.setMin(0);
							monitor.setMax(adr.length);
							progress.setMinimum(monitor.getMin());
							progress.setMaximum(monitor.getMax());
							progress.setValue(0);
							// The progress bar stays in the status bar only during the send; the
							// block after the catches puts back just the status label.
							statusBar.removeAll();
							statusBar.add(progress);
							statusBar.add(statusLabel);
							Email email = generateEmail();
							// The attachment is optional; with no file selected the mail is sent
							// without one.
							if (attachmentField.getFile() != null)
							{
								email.addAttachment(attachmentField.getFile());
							}
							service.sendEmails(email, adr,
									replacerCallback, monitor);
						}
						catch (MessagingException ex)
						{
							service.getLogger().log(ex);
						}
						catch (Throwable ex)
						{
							service.getLogger().log(ex);
						}
						statusBar.removeAll();
						statusBar.add(statusLabel);
						enableFields(true);
						mainPanel.setSelectedIndex(mainPanel.indexOfTab(logTab));
					}
				};
				// Switches to the log tab before the thread starts, so the log entries from the
				// send are visible as they arrive.
				mainPanel.setSelectedIndex(mainPanel.indexOfTab(logTab));
				new Thread(r).start();
			}
			else JOptionPane.showMessageDialog(this, error, "warning", JOptionPane.WARNING_MESSAGE);
		}
		catch (MessagingException ex)
		{
			Menus.showExceptionDialog(this, ex);
		}
	}

	/**
	 * A body that starts with '<' is sent as HTML and anything else as plain text; "<html>…"
	 * becomes HTML, while " <p>…" with a leading space becomes text. Sender and recipients are not
	 * set here: they come from the service and from sendEmails.
	 */
	Email generateEmail()
	{
		Email email = new Email();
		email.setSubject(subjectField.getText());
		if (mailBodyEditor.getText().startsWith("<"))
		{
			email.setHtmlMessage(mailBodyEditor.getText());
		}
		else email.setTextMessage(mailBodyEditor.getText());
		return email;
	}

	/**
	 * True restores the idle state and false locks the form for a send; the stop button always
	 * takes the opposite state.
	 */
	private void enableFields(boolean flag)
	{
		mailBodyEditor.setEnabled(flag);
		subjectField.setEnabled(flag);
		fromField.setEnabled(flag);
		addressEditor.setEnabled(flag);
		previewButton.setEnabled(flag);
		sendMailButton.setEnabled(flag);
		stopButton.setEnabled(!flag);
		smtpServerField.setEnabled(flag);
		userField.setEnabled(flag);
		passwordField.setEnabled(flag);
		authenticationField.setEnabled(flag);
		verboseField.setEnabled(flag);
		personalNameDefaultField.setEnabled(flag);
		replacerField.setEnabled(flag);
		fileField.setEnabled(flag);
		attachmentField.setEnabled(flag);
		table.setEnabled(flag);
		clearButton.setEnabled(flag);
		importButton.setEnabled(flag);
	}

	/**
	 * Loads the mailFile property into the body editor; a read failure shows an error dialog and
	 * the tab is still built with an empty body.
	 */
	private JComponent createMailEditor(Properties props)
	{
		useHTMLField = new JCheckBox("HTML-coding");

		mailBodyEditor = new JTextPane();
		mailBodyEditor.setPreferredSize(new Dimension(600, 350));

		mailFileChooser = new JFileChooser();
		String mailFile = props.getProperty("mailFile");
		if (mailFile != null)
		{
			MyFile file = new MyFile(mailFile);
			mailFileChooser.setSelectedFile(file);
			try
			{
				mailBodyEditor.setText(file.getContentAsString());
			}
			catch (IOException ex)
			{
				JOptionPane.showMessageDialog(this, ex.getMessage(),
						"error loading email file",
						JOptionPane.ERROR_MESSAGE
				);
			}
		}
		ImageIcon icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Open16.gif"));
		JButton loadButton = new JButton(icon);
		loadButton.setToolTipText("load message body text from file");
		loadButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int result = mailFileChooser.showOpenDialog(JNewsletterManager.this);
				if (result == JFileChooser.APPROVE_OPTION)
				{
					try
					{
						mailBodyEditor.setText(new MyFile(mailFileChooser.getSelectedFile())
								.getContentAsString());
					}
					catch (IOException ex)
					{
						Menus.showExceptionDialog(JNewsletterManager.this, ex);
					}
				}
			}
		});
		JPanel panel = new JPanel(new BorderLayout());

		JPanel body = new JPanel(new BorderLayout());
		JPanel bodyInfo = new JPanel();
		bodyInfo.add(new JLabel("message body: "));
		bodyInfo.add(useHTMLField);
		body.add(bodyInfo, BorderLayout.NORTH);
		body.add(new JScrollPane(mailBodyEditor), BorderLayout.CENTER);
		panel.add(body, BorderLayout.CENTER);

		JPanel top = new JPanel(new BorderLayout());
		// A missing subject property gives an empty field.
		subjectField = new JTextField(props.getProperty("subject"));
		top.add(new JLabel("Subject: "), BorderLayout.WEST);
		top.add(subjectField, BorderLayout.CENTER);
		top.add(loadButton, BorderLayout.SOUTH);
		panel.add(top, BorderLayout.NORTH);

		attachmentField = new JFileField();
		JPanel att = new JPanel(new BorderLayout());
		att.add(new JLabel("attachment file: "), BorderLayout.WEST);
		att.add(attachmentField, BorderLayout.CENTER);
		panel.add(att, BorderLayout.SOUTH);


		return panel;
	}

	/**
	 * The addressFile path is made absolute before it is selected in the chooser, and its content
	 * fills the recipient editor; read errors only show a dialog.
	 */
	private JComponent createAddressEditor(Properties props)
	{
		addressEditor = new JTextArea();
		addressFileChooser = new JFileChooser();
		String addressFile = props.getProperty("addressFile");
		if (addressFile != null)
		{
			MyFile file = new MyFile(new File(addressFile).getAbsoluteFile());
			addressFileChooser.setSelectedFile(file);
			try
			{
				addressEditor.setText(file.getContentAsString());
			}
			catch (IOException ex)
			{
				Menus.showExceptionDialog(this, ex);
			}
		}

		ImageIcon icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Search16.gif"));
		JButton searchButton = new JButton(icon);
		searchButton.setToolTipText("search text");
		searchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String input = JOptionPane.showInputDialog(
						JNewsletterManager.this,
						"enter search text:",
						searchText
				);
				// Null means the dialog was cancelled; the previous search text is kept.
				if (input == null) return;
				searchText = input;
				// The search is case-insensitive and starts at the caret position.
				int i = Strings.indexOfIgnoreCase(
						addressEditor.getText(),
						searchText,
						addressEditor.getCaretPosition());
				if (i < 0) JOptionPane.showMessageDialog(
						JNewsletterManager.this,
						"no match found");
				else
				{
					// Setting the caret to the match and moving the dot to its end selects it; for
					// i = 10 and "abc" the selection is 10 to 13. The dot then sits after the
					// match, so the next search starts past it.
					addressEditor.setCaretPosition(i);
					addressEditor.getCaret().moveDot(i + searchText.length());
					addressEditor.requestFocusInWindow();
				}
			}
		});

		icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Open16.gif"));
		JButton loadButton = new JButton(icon);
		loadButton.setToolTipText("load addresses from file");
		loadButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int result = addressFileChooser.showOpenDialog(JNewsletterManager.this);
				if (result == JFileChooser.APPROVE_OPTION)
				{
					try
					{
						addressEditor.setText(new MyFile(addressFileChooser.getSelectedFile())
								.getContentAsString());
					}
					catch (IOException ex)
					{
						Menus.showExceptionDialog(JNewsletterManager.this, ex);
					}
				}
			}
		});

		icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Save16.gif"));
		JButton saveButton = new JButton(icon);
		saveButton.setToolTipText("save addresses to file");
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int result = addressFileChooser.showSaveDialog(JNewsletterManager.this);
				if (result == JFileChooser.APPROVE_OPTION)
				{
					try
					{
						MyFile file = new MyFile(addressFileChooser.getSelectedFile());
						// An existing file is overwritten only after an explicit Yes; any other
						// answer leaves it untouched.
						if (file.exists())
						{
							result = JOptionPane.showConfirmDialog(
									JNewsletterManager.this,
									"file " + file.getName() + " exists; overwrite?",
									"overwrite confirmation",
									JOptionPane.YES_NO_CANCEL_OPTION);
							if (result != JOptionPane.YES_OPTION) return;
						}
						BufferedReader reader = new BufferedReader(
								new StringReader(addressEditor.getText()));
						FileWriter writer = new FileWriter(file);
						// The text is rewritten line by line with Strings.lb, so the saved file
						// uses that line separator whatever the editor holds.
						for (String line = reader.readLine(); line != null; line = reader.readLine())
						{
							writer.write(line + Strings.lb);
						}
						writer.flush();
						writer.close();
					}
					catch (IOException ex)
					{
						Menus.showExceptionDialog(JNewsletterManager.this, ex);
					}
				}
			}
		});

		JPanel panel = new JPanel(new BorderLayout());

		JPanel body = new JPanel(new BorderLayout());
		body.add(new JLabel("'to' - recipient list:"), BorderLayout.NORTH);
		body.add(new JScrollPane(addressEditor), BorderLayout.CENTER);
		panel.add(body, BorderLayout.CENTER);

		JPanel top = new JPanel();
		top.add(searchButton);
		top.add(loadButton);
		top.add(saveButton);
		panel.add(top, BorderLayout.NORTH);

		return panel;
	}

	/**
	 * Builds the import tab: a table view plus buttons that load recipient data from a file or an
	 * ODBC source and can rebuild the address list from one of its columns.
	 */
	private JComponent createTableField(Properties props)
	{
		tableFileChooser = new JFileChooser();
		table = new JTable();

		ImageIcon icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Import16.gif"));
		importButton = new JButton("import data", icon);
		importButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// Option indices are 0 for odbc, 1 for file and 2 for cancel; closing the dialog
				// returns CLOSED_OPTION, which falls to the default branch and clears the model.
				int result = JOptionPane.showOptionDialog(JNewsletterManager.this,
						"select input source", "import table data",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE,
						null,
						new Object[]{"odbc", "file", "cancel"},
						null);
				try
				{
					switch (result)
					{
						case 2: //cancel
							// Cancel returns straight away and skips the checkReplacements call at
							// the end.
							return;
						case 1: //file
							result = tableFileChooser.showDialog(JNewsletterManager.this, "import");
							if (result == JFileChooser.APPROVE_OPTION)
							{
								// Rows are read from the chosen file with ";" as the separator.
								tableModel = new FileTableModel(
										tableFileChooser.getSelectedFile(),
										true,
										";",
										true);
							}
							break;
						case 0: //odbc
							String odbcName = JOptionPane.showInputDialog(
									JNewsletterManager.this,
									"enter ODBC connection name");
							if (odbcName == null) break;
							try
							{
								// This first connection is used only to list the table names, and
								// it is closed in the finally block before the user picks a table.
								Connection listConnection = new Connector().getODBCConnection(odbcName);
								String[] tables;
								try
								{
									tables = new ConnectionHelper(listConnection).getTableNames();
								}
								finally
								{
									listConnection.close();
								}
								String tableName = (String) JOptionPane.showInputDialog(
										JNewsletterManager.this,
										"enter table name",
										odbcName,
										JOptionPane.PLAIN_MESSAGE,
										null,
										tables,
										null
								);
								if (tableName == null) break;

								// A second connection is opened for the data; the kept model is
								// the TableModelCopy built from the JDBC model, which is closed in
								// the finally block whether or not building the copy succeeds.
								JDBCTableModel jdbcModel = new JDBCTableModel(
										new Connector().getODBCConnection(odbcName),
										tableName);
								try
								{
									tableModel = new TableModelCopy(jdbcModel);
								}
								finally
								{
									jdbcModel.close();
								}
							}
							catch (SQLException ex)
							{
								// On an SQL error, or when a name dialog is cancelled, tableModel
								// keeps its earlier value, so a table that was already loaded goes
								// through column selection again below.
								Menus.showExceptionDialog(ex);
							}
							break;
						default:
							tableModel = null;
							break;
					}

					// The user picks the email column by name; the chosen index is also the column
					// that TableModelCustomizer will read.
					if (tableModel != null)
					{
						table.setModel(tableModel);
						String[] names = new String[tableModel.getColumnCount()];
						for (int i = 0; i < names.length; i++)
						{
							names[i] = tableModel.getColumnName(i);
						}
						result = JOptionPane.showOptionDialog(
								JNewsletterManager.this,
								"select email column",
								"override email address list",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.PLAIN_MESSAGE,
								null,
								names,
								null);

						// showOptionDialog returns CLOSED_OPTION when the dialog is closed without a choice.
						// Otherwise it returns the index into names, which is used directly as the
						// email column index.
						if (result == JOptionPane.CLOSED_OPTION)
						{
							tableModel = null;
							table.setModel(new DefaultTableModel());
							return;
						}
						else emailColumn = result;

						// OK_OPTION and YES_OPTION share the same value, so answering Yes replaces
						// the list.
						result = JOptionPane.showConfirmDialog(JNewsletterManager.this,
								"overwrite email address list?"
						);
						if (result == JOptionPane.OK_OPTION)
						{
							addressEditor.setText(null);
							for (int row = 0; row < tableModel.getRowCount(); row++)
							{
								String adr = (String) tableModel.getValueAt(row, emailColumn);
								if (adr != null)
								{
									try
									{
										Email.validateAddressLine(adr);
									}
									catch (AddressException ex)
									{
										continue;
									}
									addressEditor.append(adr + Strings.lb);
								}
							}
						}
					}
					else
					{
						table.setModel(new DefaultTableModel());
					}
				}
				catch (Exception ex)
				{
					Menus.showExceptionDialog(JNewsletterManager.this, ex);
				}
				// The callback is rebuilt after every import, whether it succeeded or failed, so
				// it matches the current table and email column.
				checkReplacements();
			}
		});
		clearButton = new JButton("clear table");
		clearButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// Clearing resets the view, the model and the column together; checkReplacements
				// then falls back to the plain placeholder replacer.
				table.setModel(new DefaultTableModel());
				tableModel = null;
				emailColumn = -1;
				checkReplacements();
			}
		});
		JPanel topBar = new JPanel();
		topBar.add(importButton);
		topBar.add(clearButton);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(topBar, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Builds the log tab; fileField holds the log file path, which sendEmail reads only when a
	 * send starts.
	 */
	private JComponent createLogField(Properties props)
	{
		logField = new JTextArea();
		logField.setEditable(false);
		logFileChooser = new JFileChooser();
		String logFileName = props.getProperty("logFile");
		fileField = new JFileField(
				logFileName == null ? null :
						new File(logFileName).getAbsoluteFile(), 30);

		if (logFileName != null)
		{
			MyFile file = new MyFile(logFileName);
			logFileChooser.setSelectedFile(file);
			fileField.setFile(file);
		}

		ImageIcon icon = new ImageIcon(Settings.getResource(
				"com/lanrerel/resource/image/sun/general/Save16.gif"));
		JButton saveButton = new JButton(icon);
		saveButton.setToolTipText("save an extra copy of log to file");
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Saves a copy of the log text as currently shown, asking first before overwriting
				// an existing file.
				int result = logFileChooser.showSaveDialog(JNewsletterManager.this);
				if (result == JFileChooser.APPROVE_OPTION)
				{
					if (logFileChooser.getSelectedFile().exists())
					{
						result = JOptionPane.showConfirmDialog(JNewsletterManager.this,
								logFileChooser.getSelectedFile() + " already exists; overwrite?",
								"Warning: overwriting file",
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE);
						if (result != JOptionPane.YES_OPTION) return;
					}

					try
					{
						new MyFile(logFileChooser.getSelectedFile()).writeText(
								logField.getText(),
								false);
					}
					catch (IOException ex)
					{
						Menus.showExceptionDialog(JNewsletterManager.this, ex);
					}
				}
			}
		});

		JPanel top = new JPanel();
		top.add(new JLabel("LogFile: "));
		top.add(fileField);
		top.add(saveButton);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(top, BorderLayout.NORTH);
		panel.add(new JScrollPane(logField), BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Builds the preference tab and the service. It registers three log writers: the log tab, the
	 * console, and a writer that accepts every entry and shows its message in the status bar.
	 */
	private JComponent createPreferenceEditor(Properties props)
			throws NoSuchProviderException, AddressException
	{
		smtpServerField = new JTextField(props.getProperty("smtpServer"));
		userField = new JTextField(props.getProperty("user"));
		passwordField = new JPasswordField(props.getProperty("password"));
		fromField = new JTextField(props.getProperty("from"));
		authenticationField = new JCheckBox("server authentication");
		// Only "true", in any letter case, selects the box; a missing or different value leaves it
		// off.
		authenticationField.setSelected(props.getProperty("authentication", "false").equalsIgnoreCase("true"));

		verboseField = new JCheckBox("verbose mode");
		verboseField.setSelected(props.getProperty("verbose", "false").equalsIgnoreCase("true"));
		personalNameDefaultField = new JTextField(props.getProperty("personalNameDefault"));
		replacerField = new JCheckBox("use ${email} and ${name} replacements");
		nameDefaultLabel = new JLabel("personal name defaults to: ");

		service = new POP3Account();

		service.getLogger().addWriter(new JTextComponentLog(logField));
		service.getLogger().addWriter(new ConsoleLog());
		service.getLogger().addWriter(new LogWriter()
		{
			public boolean accept(LogEntry entry)
			{
				return true;
			}

			public void write(LogEntry entry)
			{
				setStatusText(entry.getMessage());
			}
		});

		JPanel prefPanel = new JPanel();
		prefPanel.setLayout(new BoxLayout(prefPanel, BoxLayout.Y_AXIS));

		JPanel panel = new JPanel(new SpringLayout());
		panel.add(new JLabel("SMTP Server: ", SwingConstants.TRAILING));
		panel.add(smtpServerField);
		panel.add(new JLabel("user: ", SwingConstants.TRAILING));
		panel.add(userField);
		panel.add(new JLabel("password: ", SwingConstants.TRAILING));
		panel.add(passwordField);
		panel.add(new JLabel("from: ", SwingConstants.TRAILING));
		panel.add(fromField);
		// Lays out four rows of label and field pairs in two columns.
		Menus.makeCompactSpringGrid(panel, 4, 2, 2, 2, 2, 2);
		prefPanel.add(panel);
		prefPanel.add(authenticationField);
		prefPanel.add(verboseField);

		verboseField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				try
				{
					checkDebug();
				}
				catch (NoSuchProviderException ex)
				{
					Menus.showExceptionDialog(JNewsletterManager.this, ex);
				}
			}
		});
		// Called once at build time so the verbose setting from the properties takes effect before
		// any toggle.
		checkDebug();

		replacerField.setSelected(props.getProperty("useReplacer", "false").equalsIgnoreCase("true"));
		prefPanel.add(replacerField);
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(nameDefaultLabel);
		panel.add(personalNameDefaultField);
		replacerField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				checkReplacements();
			}
		});
		// Sets the initial enabled state of the name-default controls and the callback from the
		// useReplacer property.
		checkReplacements();

		prefPanel.add(panel);

		JPanel main = new JPanel(new BorderLayout());
		main.add(prefPanel, BorderLayout.NORTH);

		return main;
	}

	/**
	 * Verbose on removes the log filter, includes stacks and adds debugWriter; verbose off
	 * installs the no-fine-level filter and removes debugWriter. The same checkbox value also sets
	 * the service's debug flag.
	 */
	private void checkDebug() throws NoSuchProviderException
	{
		service.setDebug(verboseField.isSelected());
		service.getLogger().setIncludeStack(verboseField.isSelected());
		if (verboseField.isSelected())
		{
			service.getLogger().setFilter(null);
			service.getLogger().addWriter(debugWriter);
		}
		else
		{
			service.getLogger().setFilter(LevelFilter.NO_FINE_LEVEL_FILTER);
			service.getLogger().removeWriter(debugWriter);
		}
	}

	/**
	 * Three outcomes: replacements off give a null callback; on without a table gives a customizer
	 * that fills the placeholders from the address; on with a table gives a TableModelCustomizer
	 * over the table and emailColumn.
	 */
	private void checkReplacements()
	{
		nameDefaultLabel.setEnabled(replacerField.isSelected());
		personalNameDefaultField.setEnabled(replacerField.isSelected());

		if (replacerField.isSelected())
		{
			if (tableModel == null)
			{
				replacerCallback = new EmailCustomizer()
				{
					public boolean individualizeEmail(Email email, InternetAddress address)
					{
						// The text part is always replaced; the HTML part only when the email has
						// one.
						email.setTextMessage(replaceEmailBody(email.getTextMessage(), address));
						if (email.getHtmlMessage() != null)
						{
							email.setHtmlMessage(replaceEmailBody(email.getHtmlMessage(), address));
						}
						return true;
					}
				};
			}
			else
			{
				replacerCallback = new TableModelCustomizer(
						tableModel, emailColumn);
			}
		}
		else replacerCallback = null;
	}

	private String replaceEmailBody(String body, InternetAddress address)
	{
		String msg = body.replace("${email}", address.getAddress());
		String name = address.getPersonal();
		if (name == null || name.length() < 1)
		{
			name = personalNameDefaultField.getText();
		}
		msg = msg.replace("${name}", name);
		return msg;
	}

	@Deprecated
	private String getMailText()
	{
		try
		{
			StringBuilder buf = new StringBuilder();
			InternetAddress adr = POP3Account.
					loadAddressesFromText(addressEditor.getText())[0];
			buf.append("To: " + adr);
			buf.append("\nFrom: " + fromField.getText());
			buf.append("\nSubject: " + subjectField.getText());
			String body = mailBodyEditor.getText();
			if (replacerField.isSelected())
			{
				if (replacerCallback == null)
				{
					body = this.replaceEmailBody(body, adr);
				}
				else
				{
					// The body goes into a temporary Email as text, so the same customizer used
					// for sending produces the preview; only its text part is shown.
					Email email = new Email();
					email.setTextMessage(body);
					replacerCallback.individualizeEmail(email, adr);
					body = email.getTextMessage();
				}
			}
			buf.append("\n\n" + body + "\n\n");
			if (attachmentField.getFile() != null)
			{
				buf.append("attachment: " + attachmentField.getFile() + "\n\n");
			}
			return buf.toString();
		}
		catch (AddressException ex)
		{
			return "error caught: " + ex.getMessage();
		}
		catch (DatabaseException ex)
		{
			return "error caught: " + ex.getMessage();
		}
	}

	/**
	 * Returns the first failed check as a message, after switching to the right tab and focusing
	 * the field; null means every check passed. The order of the checks decides which error the
	 * user sees first.
	 */
	private String checkMailParameters() throws NoSuchProviderException, AddressException
	{
		if (smtpServerField.getText() == null || smtpServerField.getText().length() < 1)
		{
			mainPanel.setSelectedIndex(mainPanel.indexOfTab(preferenceTab));
			smtpServerField.requestFocusInWindow();
			return "smtpServerField is empty";
		}
		if (userField.getText() == null || userField.getText().length() < 1)
		{
			mainPanel.setSelectedIndex(mainPanel.indexOfTab(preferenceTab));
			userField.requestFocusInWindow();
			return "userField is empty";
		}

		if (authenticationField.isSelected())
		{
			if (passwordField.getPassword() == null || passwordField.getPassword().length < 1)
			{
				mainPanel.setSelectedIndex(mainPanel.indexOfTab(preferenceTab));
				passwordField.requestFocusInWindow();
				return "passwordField is empty";
			}
		}
		if (replacerField.isSelected())
		{
			if (personalNameDefaultField.getText() == null ||
					personalNameDefaultField.getText().length() < 1)
			{
				mainPanel.setSelectedIndex(mainPanel.indexOfTab(preferenceTab));
				personalNameDefaultField.requestFocusInWindow();
				return "personal name default is empty";
			}
		}
		if (subjectField.getText() == null || subjectField.getText().length() < 1)
		{
			mainPanel.setSelectedIndex(mainPanel.indexOfTab(mailTab));
			subjectField.requestFocusInWindow();
			return "subjectField is empty";
		}
		if (mailBodyEditor.getText() == null || mailBodyEditor.getText().length() < 1)
		{
			mainPanel.setSelectedIndex(mainPanel.indexOfTab(mailTab));
			mailBodyEditor.requestFocusInWindow();
			return "mailBodyEditor is empty";
		}
		if (fromField.getText() == null || fromField.getText().length() < 1)
		{
			mainPanel.setSelectedIndex(mainPanel.indexOfTab(preferenceTab));
			fromField.requestFocusInWindow();
			return "fromField is empty";
		}
		if (addressEditor.getText() == null || addressEditor.getText().length() < 1)
		{
			mainPanel.setSelectedIndex(mainPanel.indexOfTab(addressTab));
			addressEditor.requestFocusInWindow();
			return "addressEditor is empty";
		}
		else
		{
			try
			{
				Email.validateEmail(fromField.getText());
			}
			catch (AddressException ex)
			{
				mainPanel.setSelectedIndex(mainPanel.indexOfTab(preferenceTab));
				fromField.requestFocusInWindow();
				return "incorrect fromField: " + ex.getMessage();
			}
			BufferedReader reader;
			String line = "";
			try
			{
				HashSet<String> set = new HashSet<String>();
				reader = new BufferedReader(
						new StringReader(addressEditor.getText()));
				while ((line = reader.readLine()) != null)
				{
					// Empty lines and lines that start with '#' are skipped.
					if (line.length() < 1 || line.substring(0, 1).equals("#"))
					{
						continue;
					}
					String adr = new InternetAddress(line, true).getAddress();
					if (set.contains(adr))
					{
						throw new AddressException(
								"address already exists in list", adr);
					}
					set.add(adr);
				}
				reader.close();
			}
			catch (IOException ex)
			{
				throw new Error();
			}
			catch (AddressException ex)
			{
				mainPanel.setSelectedIndex(mainPanel.indexOfTab(addressTab));
				addressEditor.requestFocusInWindow();
				try
				{
					// Puts the caret on the first occurrence of the failing line; when indexOf
					// gives -1, setCaretPosition throws and the caret goes to 0 instead.
					addressEditor.setCaretPosition(
							addressEditor.getText().indexOf(line)
					);
				}
				catch (IllegalArgumentException iae)
				{
					addressEditor.setCaretPosition(0);
				}
				return "incorrect address: " + ex.getMessage() + " (" + ex.getRef() + ")";
			}
		}

		// Settings reach the service only after every check has passed, so preview and send both
		// work with the current field values.
		service.setSmtpServer(smtpServerField.getText());
		service.setUser(userField.getText());
		service.setPassword(new String(passwordField.getPassword()));
		service.setDebug(verboseField.isSelected());
		service.setAuthentication(authenticationField.isSelected());
		service.setFrom(fromField.getText());

		return null;
	}

	public POP3Account getService()
	{
		return service;
	}

	/**
	 * Shows the splash screen, applies the system look and feel, and opens the window, using the
	 * first argument as a properties file if one is given.
	 */
	public static void main(final String[] args) throws Exception
	{
		SplashScreen.splash().disposeAfter(3000);
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		// The window is built on the event thread: its file choosers, made elsewhere, race with it.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					final JNewsletterManager mgr;
					if (args.length > 0)
					{
						mgr = new JNewsletterManager(new File(args[0]));
					}
					else mgr = new JNewsletterManager();

					mgr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					mgr.setVisible(true);
				}
				catch (Exception ex)
				{
					// Runnable.run cannot throw checked exceptions, so constructor failures are
					// rethrown wrapped in a RuntimeException.
					throw new RuntimeException(ex);
				}
			}
		});
	}
}
