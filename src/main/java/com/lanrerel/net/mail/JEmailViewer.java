/*
 * Displays one email read-only in three parts. A header grid shows sender, recipients, copy, sent
 * date and subject; a body panel shows the message, and a footer lists attachments. setEmail
 * rebuilds the body and footer each time, so the viewer can be reused for another message. The
 * body starts as plain text, and a checkbox swaps in an HTML rendering whose image views become
 * MyImageView and whose links are ignored. Attachments are saved through the shared file chooser,
 * or written to the temp directory and started, via Enter, a popup menu or a double-click dialog.
 */
package com.lanrerel.net.mail;

import com.lanrerel.Todo;
import com.lanrerel.io.MyFile;
import com.lanrerel.net.Spider;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;
import com.lanrerel.util.gui.Menus;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

public class JEmailViewer extends JComponent {
	private static final long serialVersionUID = -5200896738509240920L;
	Email email;
    JTextField toField, fromField, ccField, sentField, subjectField;
    JPanel body, footer;
    /**
     * One chooser is shared by every save made from this viewer.
     */
    JFileChooser fileChooser = new JFileChooser();

    public JEmailViewer(Email email) {
        this.toField = new JTextField();
        this.toField.setEditable(false);
        this.fromField = new JTextField();
        this.fromField.setEditable(false);
        this.ccField = new JTextField();
        this.ccField.setEditable(false);
        this.subjectField = new JTextField();
        this.subjectField.setEditable(false);
        this.sentField = new JTextField();
        this.sentField.setEditable(false);

        setLayout(new BorderLayout());

		JPanel head = new JPanel(new SpringLayout());
		head.add(new JLabel("from: "));
		head.add(this.fromField);
		head.add(new JLabel("to: "));
		head.add(this.toField);
		head.add(new JLabel("cc: "));
		head.add(this.ccField);
		head.add(new JLabel("sent: "));
		head.add(this.sentField);
		head.add(new JLabel("Subject: "));
		head.add(this.subjectField);
		// head holds ten components at this point, so five rows of label and field pairs are
		// passed.
		Menus.makeCompactSpringGrid(head, head.getComponents().length / 2, 2, 2, 2, 2, 2);
		add(head, BorderLayout.NORTH);

		this.body = new JPanel(new BorderLayout());
		this.body.setPreferredSize(new Dimension(150, 100));
		add(this.body, BorderLayout.CENTER);

		this.footer = new JPanel(new BorderLayout());
		add(this.footer, BorderLayout.SOUTH);

		setEmail(email);
	}

    public void setEmail(Email email) {
		// A null email is shown as an empty Email, so getEmail never returns null after
		// construction.
		if (email == null) {
			email = new Email();
		}
		this.email = email;

		setName(email.toString());
        this.toField.setText(email.getTo());
        this.fromField.setText(email.getFrom());
        this.ccField.setText(email.getCC());
        this.subjectField.setText(email.getSubject());
		if (email.getSentDate() == null) {
            // A missing sent date clears the field; otherwise it is formatted in the default
            // locale's date-time style.
            this.sentField.setText(null);
        } else {
            this.sentField.setText(DateFormat.getDateTimeInstance().format(email.getSentDate()));
        }

		String bc = email.getTextMessage();
		// Falls back to the HTML part when the plain text is null or empty, stripping tags with
		// Spider into newline-separated text; if stripping fails, bc keeps the raw HTML.
		if (bc == null || bc.length() < 1) {
			bc = email.getHtmlMessage();
			if (bc != null) {
				try {
					bc = new Spider().stripText(new StringReader(bc), "\n");
				} catch (IOException ignore) {}
			}
		}
		JTextComponent bodyText = makePlainPane(bc);
		bodyText.setEditable(false);
        // Body content from an earlier setEmail call is discarded before the new panels are added.
        this.body.removeAll();
		// Final so the checkbox listener can replace its scroll pane without touching the label
		// row.
		final JPanel bodyField = new JPanel(new BorderLayout());
		bodyField.add(new JScrollPane(bodyText), BorderLayout.CENTER);
        this.body.add(bodyField, BorderLayout.CENTER);

		JPanel bodyLabel = new JPanel(new BorderLayout());
		bodyLabel.add(new JLabel("message body:"), BorderLayout.WEST);
		final JCheckBox htmlOption = new JCheckBox("use HTML rendering");
		htmlOption.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				JTextComponent bodyText = null;
				// Checked: render the HTML part, or the plain text when there is no HTML.
				// Unchecked: repeat the plain-text fallback used when the email was first set.
				if (htmlOption.isSelected()) {
					String content = JEmailViewer.this.email.getHtmlMessage();
					if (content == null) {
						content = JEmailViewer.this.email.getTextMessage();
					}
					bodyText = makeHTMLPane(content);
				} else {
					String content = JEmailViewer.this.email.getTextMessage();
					if (content == null || content.length() < 1) {
						content = JEmailViewer.this.email.getHtmlMessage();
						if (content != null) {
							try {
								content = new Spider().stripText(new StringReader(content), "\n");
							} catch (IOException ignore) {}
						}
					}
					bodyText = makePlainPane(content);
				}
				bodyText.setEditable(false);
				bodyField.removeAll();
				bodyField.add(new JScrollPane(bodyText));
				// Needed because children are swapped while the panel is already showing.
				bodyField.revalidate();
				bodyField.repaint();
			}
		});
		bodyLabel.add(htmlOption, BorderLayout.EAST);
        this.body.add(bodyLabel, BorderLayout.NORTH);

        // Cleared every time, so an email without attachments leaves the footer empty instead of
        // showing the previous list.
        this.footer.removeAll();
		if (email.getAttachments().length > 0) {
			final JList list = new JList(email.getAttachments());
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent ev) {
					// Enter saves the selected attachment; other keys are ignored.
					if (ev.getKeyCode() != KeyEvent.VK_ENTER) {
						return;
					}
					Email.Attachment attachment = (Email.Attachment) list
							.getSelectedValue();
					if (attachment != null) {
						saveAttachment(attachment);
					}
				}
			});
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent ev) {
					// The menu opens on a release that is the platform's popup trigger and only
					// when an item is selected; its items act on the current selection.
					if (ev.isPopupTrigger()) {
						if (list.getSelectedValue() == null) {
							return;
						}
						JPopupMenu menu = new JPopupMenu();
						JMenuItem item = new JMenuItem(Menus.language()
								.getString("save to file"));
						item.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent ev) {
								saveAttachment((Email.Attachment) list
										.getSelectedValue());
							}
						});
						menu.add(item);
						item = new JMenuItem(Menus.language().getString("open"));
						item.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent ev) {
								openAttachment((Email.Attachment) list
										.getSelectedValue());
							}
						});
						menu.add(item);
						menu.show((Component) ev.getSource(), ev.getX(),
								ev.getY());
						return;
					}
				}

				@Override
				public void mouseClicked(MouseEvent ev) {
					if (ev.getClickCount() != 2) {
						return;
					}
					// locationToIndex gives -1 only for an empty list, and a click below the last
					// item maps to the nearest one; the chosen attachment goes to
					// processAttachment.
					int i = list.locationToIndex(ev.getPoint());
					if (i < 0) {
						return;
					}

					Email.Attachment attachment = (Email.Attachment) list
							.getModel().getElementAt(i);
					if (attachment != null) {
						processAttachment(attachment);
					}
				}
			});
            this.footer.add(new JLabel("attachments: "), BorderLayout.WEST);
            this.footer.add(new JScrollPane(list), BorderLayout.CENTER);
			add(this.footer, BorderLayout.SOUTH);
		}

		revalidate();
	}

	public Email getEmail() {
		return this.email;
	}

	/**
	 * shows the attachment properties to the user, so that he / she can process
	 * the file further
	 * 
	 * @param att
	 */
	private void processAttachment(Email.Attachment att) {
		String[] options = { Menus.language().getString("save to file"),
				Menus.language().getString("open"),
				Menus.language().getString("button_cancel") };
		int answer = JOptionPane.showOptionDialog(this, att.toString(),
				"process attachment", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, null);
		// showOptionDialog returns the index of the pressed button in options, so 0 saves, 1
		// opens, 2 cancels, and CLOSED_OPTION means the dialog was closed.
		switch (answer) {
		case 0:
			saveAttachment(att);
			return;
		case 1:
			openAttachment(att);
			return;
		case 2:
			return;
		case JOptionPane.CLOSED_OPTION:
			return;
		default:
			throw new IllegalArgumentException("something unsupported selected");
		}
	}

	private void saveAttachment(Email.Attachment att) {
		this.fileChooser
				.setSelectedFile(new File(att.getName() == null ? "new file.obj"
						: att.getName()));
		int answer = this.fileChooser.showSaveDialog(this);
		if (answer != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = this.fileChooser.getSelectedFile();
		// Overwriting needs an explicit Yes; No, Cancel or closing the confirm dialog abandons the
		// save.
		if (file.exists()) {
			answer = JOptionPane.showConfirmDialog(this, Menus.language()
					.getString("file exists; overwrite?"));
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
		}
		try {
			att.saveToFile(file);
			JOptionPane.showMessageDialog(this, file,
					Menus.language().getString("done"),
					JOptionPane.PLAIN_MESSAGE);
			// After a successful save, the containing directory is passed to Misc.start; an
			// IOException from saving is shown as a warning.
			Misc.start(file.getParentFile().getAbsolutePath());
		} catch (IOException ex) {
			Menus.showWarning(this, ex);
		}
	}

	private void openAttachment(Email.Attachment att) {
		try {
			// The copy goes into the temp directory and is marked deleteOnExit, so it is removed
			// when the JVM exits normally, then passed to Misc.start.
			MyFile file = att.saveToDir(MyFile.getTempDir());
			file.deleteOnExit();
			Misc.start(file.getAbsolutePath());
		} catch (IOException ex) {
			Menus.showWarning(this, ex);
		}
	}

	/**
	 * Picks plain or HTML rendering from the text. An explicit 'text/plain' or 'text/html' prefix
	 * wins. Otherwise HTML is used when Strings.indexOfIgnoreCase finds '<html' or '</p>', so
	 * 'Hi</p>' renders as HTML, and null gives an empty text area.
	 */
	@Deprecated
	private JTextComponent makeTextComponent(String text) {
		JTextComponent tc = null;
		if (text == null) {
			tc = new JTextArea();
		} else if (text.startsWith("text/plain")) {
			tc = makePlainPane(text);
		} else if (text.startsWith("text/html")) {
			tc = makeHTMLPane(text);
		} else if (Strings.indexOfIgnoreCase(text, "<html") <= -1
				&& Strings.indexOfIgnoreCase(text, "</p>") <= -1) {
			tc = makePlainPane(text);
		} else {
			tc = makeHTMLPane(text);
		}
		return tc;
	}

	private JTextArea makePlainPane(String text) {
		// Lines wrap at word boundaries to the scroll pane's width.
		JTextArea ta = new JTextArea(text);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		return ta;
	}

	@Todo("disable the display of images for privacy reasons")
	protected JEditorPane makeHTMLPane(final String text) {
		try {
			final JEmailViewer viewer = this;

			HTMLEditorKit.HTMLFactory factory = new HTMLEditorKit.HTMLFactory() {
				@Override
				public View create(Element elem) {
					// Every view the standard factory makes for an image is swapped for a
					// MyImageView holding this viewer; other elements keep their default views.
					View view = super.create(elem);
					if (view instanceof ImageView) {
						return new MyImageView(viewer, view.getElement());
					}
					return view;
				}
			};

			JEditorPane pane = new JEditorPane();

			HTMLEditorKit kit = new HTMLEditorKit() {
				private static final long serialVersionUID = 1L;

				@Override
				public ViewFactory getViewFactory() {
					// Returning the custom factory makes the kit build all of its views through
					// it.
					return factory;
				}
			};
			pane.setEditorKit(kit);

			pane.setEditable(false);
			pane.addHyperlinkListener(new HyperlinkListener() {
				@Override
				public void hyperlinkUpdate(HyperlinkEvent ev) {
					// links are not followed
				}
			});
			pane.setContentType("text/html");
			// A null text becomes an empty document; an IOException from parsing is rethrown
			// unchecked.
			pane.setDocument(new Spider()
					.getHTMLDocument(new StringReader(text == null ? "" : text)));
			return pane;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
