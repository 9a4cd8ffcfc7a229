/*
 * A window for editing five ID3 tag fields of one writable MP3 file: Album, Artist, Title, Genre
 * and Track. Column 0 of the table holds fixed key names and column 1 holds the editable values.
 * loadData parses the file into mp3file and fills column 1. A table listener copies each edited
 * value into the matching mp3file setter, and save writes the changes with update(). Reload parses
 * the file again, discarding edits that were not saved.
 */
package com.lanrerel.sound;

import com.lanrerel.util.gui.JMainFrame;

import de.vdheide.mp3.FrameDamagedException;
import de.vdheide.mp3.ID3Exception;
import de.vdheide.mp3.ID3v2DecompressionException;
import de.vdheide.mp3.ID3v2Exception;
import de.vdheide.mp3.ID3v2IllegalVersionException;
import de.vdheide.mp3.ID3v2WrongCRCException;
import de.vdheide.mp3.MP3File;
import de.vdheide.mp3.NoMP3FrameException;
import de.vdheide.mp3.TagContent;
import de.vdheide.mp3.TagFormatException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Edit MP3 File
 */
class JMP3FileEditor
	extends JMainFrame {
	
	private static final long serialVersionUID = 6889579093103220127L;
	
	File file;
	/**
	 * Replaced by every loadData call; edits and save always act on the latest parse.
	 */
	MP3File mp3file;
	JTable table;

	public JMP3FileEditor(File file) throws SoundException, IOException {
		super("JMP3FileEditor", true, true);
		this.file = file;
		
		// Files that cannot be written, including missing ones, are rejected before any parsing.
		if (!file.canWrite())
			throw new IOException("cannot edit file");
		
		setStatusText(file.getName());
		//**** toolbar ****
		JPanel toolbar = new JPanel();
		JButton reload = new JButton("reload");
			reload.setMnemonic(KeyEvent.VK_R);
			// Load failures are shown in a dialog instead of closing the window.
			reload.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						loadData();
					} catch (FrameDamagedException ex) {
						JOptionPane.showMessageDialog(JMP3FileEditor.this,
							ex.getMessage(), "data cannot be loaded",
							JOptionPane.ERROR_MESSAGE);
					} catch (SoundException ex) {
						JOptionPane.showMessageDialog(JMP3FileEditor.this,
							ex.getMessage(), "data cannot be loaded",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			toolbar.add(reload);
		JButton save = new JButton("save");
			save.setMnemonic(KeyEvent.VK_S);
			save.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Writes the tag values set through the table listener.
						mp3file.update();
					} catch (ID3Exception ex) {
						JOptionPane.showMessageDialog(JMP3FileEditor.this,
							ex.getMessage(), "data not saved",
							JOptionPane.ERROR_MESSAGE);
					} catch (ID3v2Exception ex) {
						JOptionPane.showMessageDialog(JMP3FileEditor.this,
							ex.getMessage(), "data not saved",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			toolbar.add(save);
		//**** tag table columns ****	
		TableModel model = new DefaultTableModel(5, 2) {
			private static final long serialVersionUID =
				4237429231840554421L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return (column == 0 ? false : true);
			}
			
			@Override
			public String getColumnName(int column) {
				return (column == 0 ? "key" : "value");
			}
		};
		
		// This row order must match the row indexes used in loadData and in the listener's switch.
		model.setValueAt("Album", 0, 0);
		model.setValueAt("Artist", 1, 0);
		model.setValueAt("Title", 2, 0);
		model.setValueAt("Genre", 3, 0);
		model.setValueAt("Track", 4, 0);
		table = new JTable(model);
		try { loadData(); }
		catch (FrameDamagedException e) {
			// Wrapped so that constructor callers see only SoundException and IOException.
			throw new SoundException(e.getMessage(), e);
		}
		
		// Added after the first loadData, so the initial fill writes nothing back. On reload, each
		// fill fires an update that sets the tag to the value just read.
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Only cell updates count, and only the first changed row; its index, 0 to 4,
				// selects the setter.
				if (e.getType() != TableModelEvent.UPDATE)
					return;
				
				TagContent tag = new TagContent();
					// A new TagContent holds the edited text from the value column of that row.
					tag.setContent((String)model.getValueAt(e.getFirstRow(), 1));
				try {
					switch (e.getFirstRow()) {
						case 0: mp3file.setAlbum(tag); break;
						case 1: mp3file.setArtist(tag); break;
						case 2: mp3file.setTitle(tag); break;
						case 3: mp3file.setGenre(tag); break;
						case 4: mp3file.setTrack(tag); break;
					}
				} catch (TagFormatException ex) {
					JOptionPane.showMessageDialog(JMP3FileEditor.this,
						ex.getMessage(), "data not valid",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		JPanel main = new JPanel(new BorderLayout());
			main.add(new JScrollPane(table));
			main.add(toolbar, BorderLayout.NORTH);
		getContentPane().add(main);
		pack();
	}

	void loadData() throws FrameDamagedException, SoundException {
		// Parse failures become SoundException with the same message; FrameDamagedException
		// propagates unchanged.
		try { mp3file = new MP3File(file.getPath()); }
		catch (IOException e) { throw new SoundException(e.getMessage(), e); }
		catch (NoMP3FrameException e)
			{ throw new SoundException(e.getMessage(), e); }
		catch (ID3v2WrongCRCException e)
			{ throw new SoundException(e.getMessage(), e); }
		catch (ID3v2IllegalVersionException e)
			{ throw new SoundException(e.getMessage(), e); }
		catch (ID3v2DecompressionException e)
			{ throw new SoundException(e.getMessage(), e); }
		//**** setup table columns content ****		
		TableModel model = table.getModel();
		// Fills column 1 row by row; the mapping is Album 0, Artist 1, Title 2, Genre 3, Track 4.
		model.setValueAt(mp3file.getAlbum().getTextContent(), 0, 1);
		model.setValueAt(mp3file.getArtist().getTextContent(), 1, 1);
		model.setValueAt(mp3file.getTitle().getTextContent(), 2, 1);
		model.setValueAt(mp3file.getGenre().getTextContent(), 3, 1);
		model.setValueAt(mp3file.getTrack().getTextContent(), 4, 1);
	}

	public static void main(String[] args) throws SoundException, IOException {
		// Without a file argument, the program prints usage and exits without opening a window.
		if (args.length < 1) {
			System.out.println("usage: java com.lanrerel.sound.JMP3FileEditor <mp3 file>");
			return;
		}
		new JMP3FileEditor(new File(args[0])).setVisible(true);
	}
}
