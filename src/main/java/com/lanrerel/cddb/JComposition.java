/*
 * Shows one Composition in a Swing panel: title, parent, genre, year and children fields with a
 * description area on top, a track table on the left and a contribution table on the right.
 * setComposition copies the composition's values into the widgets and builds fresh table models.
 * For each table it picks the composition's own entries or all entries according to that table's
 * checkbox. The checkbox listeners rebuild a model from the stored composition, so setComposition
 * must have run before they fire. setEditable switches the fields, the track table and the six
 * buttons together, and the editable field keeps the last state it applied.
 */
package com.lanrerel.cddb;

import com.lanrerel.Settings;
import com.lanrerel.Todo;
import com.lanrerel.util.gui.EditableComponent;
import com.lanrerel.util.gui.Menus;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

@Todo
public class JComposition
	extends JComponent
	implements EditableComponent
{
	private static final long serialVersionUID = -6711430425078984661L;
	/**
	 * Column count for the text fields; prototypeWidth sizes the genre combo and the children list
	 * by a ten-character sample string instead of by their contents.
	 */
	static int columnWidth=10;
	static String prototypeWidth="1234567890";
	
	/**
	 * Composition currently shown; the checkbox listeners read it when they rebuild a table model.
	 */
	Composition composition;
	JCheckBox allContributions;
	JCheckBox allTracks;
	JTextField title=new JTextField(columnWidth);
	JTextField parent=new JTextField(columnWidth);
	JComboBox genre=new JComboBox(Genre.getKnownGenres());
	JFormattedTextField year;
	JTextArea description;
	
	JContributionTable contributionTable;
	JTrackTable trackTable;
	
	JList children;
	
	/**
	 * Last state applied by setEditable, which compares against it to skip repeated calls;
	 * setComposition also reapplies it to each new track model.
	 */
	boolean editable;
	
	JButton leftNewButton;
	JButton leftEditButton;
	JButton leftDeleteButton;
	
	JButton rightNewButton;
	JButton rightEditButton;
	JButton rightDeleteButton;

	public JComposition (Composition composition)
	{
		this(composition, false);
	}

	public JComposition (Composition composition, boolean editable)
	{
		genre.setPrototypeDisplayValue(prototypeWidth);

		// The "0" pattern formats whole numbers with no grouping separator, so a year shows as
		// 1999 rather than 1,999.
		year=new JFormattedTextField(new DecimalFormat("0"));
		year.setColumns(columnWidth);

		children=new JList();
		children.setVisibleRowCount(2);
		children.setPrototypeCellValue(prototypeWidth);

		description=new JTextArea();

		allTracks=new JCheckBox("show all tracks");
		allTracks.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent ev)
			{
				if (allTracks.isSelected())
				{
					trackTable.setModel(new TrackTableModel(
						JComposition.this.composition.getAllTracks()));
				}
				else
				{
					trackTable.setModel(new TrackTableModel(
						JComposition.this.composition.getCompositionTracks()));
				}
				// Each new TrackTableModel carries its own editable flag, so without this call the
				// table would lose the panel's editable state after every toggle.
				trackTable.setEditable(JComposition.this.editable);
			}
		});

		allContributions=new JCheckBox("show all contributions");
		allContributions.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent ev)
			{
				if (allContributions.isSelected())
				{
					contributionTable.setModel(new ContributionTableModel(
						JComposition.this.composition.getAllContributions()));
				}
				else
				{
					contributionTable.setModel(new ContributionTableModel(
						JComposition.this.composition.getCompositionContributions()));
				}
			}
		});

		trackTable=new JTrackTable();
		contributionTable=new JContributionTable();

		setLayout(new BorderLayout());

		JPanel topLeftPanel=new JPanel();
		topLeftPanel.setLayout(new SpringLayout());
		topLeftPanel.add(new JLabel("title"));
		topLeftPanel.add(title);
		topLeftPanel.add(new JLabel("parent"));
		topLeftPanel.add(parent);
		topLeftPanel.add(new JLabel("genre"));
		topLeftPanel.add(genre);
		topLeftPanel.add(new JLabel("year"));
		topLeftPanel.add(year);
		topLeftPanel.add(new JLabel("children"));
		topLeftPanel.add(new JScrollPane(children));
		// The 5 rows and 2 columns match the five label and field pairs added above in order;
		// adding a pair means raising the row count.
		Menus.makeCompactSpringGrid(topLeftPanel, 5, 2, 1,1, 3,3);

		JPanel top=new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
		top.add(topLeftPanel);
		top.add(new JScrollPane(description));
		add(top, BorderLayout.NORTH);

		JPanel tablePanel=new JPanel();
		tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.X_AXIS));

		JPanel leftTable=new JPanel(new BorderLayout());
		leftTable.add(allTracks, BorderLayout.NORTH);
		leftTable.add(new JScrollPane(trackTable));
		JPanel leftButtonPanel=new JPanel();
		// Icons are loaded through Settings.getResource by a classpath-style path; the same New,
		// Edit and Delete images are loaded again for the right-hand buttons below.
		ImageIcon icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/New16.gif"));
		leftNewButton=new JButton(icon);
		leftNewButton.setToolTipText("add track");
		leftNewButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				JOptionPane.showMessageDialog(JComposition.this,
					"not implemented yet");
			}
		});
		leftButtonPanel.add(leftNewButton);
		icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Edit16.gif"));
		leftEditButton=new JButton(icon);
		leftEditButton.setToolTipText("edit track");
		leftEditButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				JOptionPane.showMessageDialog(JComposition.this,
					"not implemented yet");
			}
		});
		leftButtonPanel.add(leftEditButton);
		icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Delete16.gif"));
		leftDeleteButton=new JButton(icon);
		leftDeleteButton.setToolTipText("delete track");
		leftDeleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				JOptionPane.showMessageDialog(JComposition.this,
					"not implemented yet");
			}
		});
		leftButtonPanel.add(leftDeleteButton);
		leftTable.add(leftButtonPanel, BorderLayout.SOUTH);


		JPanel rightTable=new JPanel(new BorderLayout());
		rightTable.add(allContributions, BorderLayout.NORTH);
		rightTable.add(new JScrollPane(contributionTable));

		tablePanel.add(leftTable);
		tablePanel.add(rightTable);
		add(tablePanel, BorderLayout.CENTER);

		JPanel rightButtonPanel=new JPanel();
		icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/New16.gif"));
		rightNewButton=new JButton(icon);
		rightNewButton.setToolTipText("add track");
		rightNewButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				JOptionPane.showMessageDialog(JComposition.this,
					"not implemented yet");
			}
		});
		rightButtonPanel.add(rightNewButton);
		icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Edit16.gif"));
		rightEditButton=new JButton(icon);
		rightEditButton.setToolTipText("edit track");
		rightEditButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				JOptionPane.showMessageDialog(JComposition.this,
					"not implemented yet");
			}
		});
		rightButtonPanel.add(rightEditButton);
		icon=new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Delete16.gif"));
		rightDeleteButton=new JButton(icon);
		rightDeleteButton.setToolTipText("delete track");
		rightDeleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				JOptionPane.showMessageDialog(JComposition.this,
					"not implemented yet");
			}
		});
		rightButtonPanel.add(rightDeleteButton);
		rightTable.add(rightButtonPanel, BorderLayout.SOUTH);

		// Runs before setEditable so the widgets are filled first; both checkboxes start
		// unselected, so the tables first show only the composition's own tracks and
		// contributions.
		setComposition(composition);

		// setEditable returns early when the flag already matches the field, so the field is set
		// to the opposite first to force every widget to be switched; otherwise a false argument
		// would match the field's default false and leave every widget in its initial state.
		this.editable=!editable;
		setEditable(editable);
	}

	public boolean isEditable() {return editable;}

	public void setEditable(boolean flag)
	{
		// Callers that need a forced refresh must change the field first, as the constructor does.
		if (flag==editable) return;
		editable=flag;

		title.setEditable(flag);
		parent.setEditable(flag);
		genre.setEnabled(flag);
		year.setEditable(flag);
		description.setEditable(flag);
		trackTable.setEditable(flag);

		leftNewButton.setEnabled(flag);
		leftEditButton.setEnabled(flag);
		leftDeleteButton.setEnabled(flag);
		rightNewButton.setEnabled(flag);
		rightEditButton.setEnabled(flag);
		rightDeleteButton.setEnabled(flag);
	}

	/**
	 * Needs a non-null composition, since its title is read at once.
	 */
	public void setComposition(Composition composition)
	{
		this.composition=composition;

		// The title field is filled back from the component name, so both always show the same
		// text.
		setName(composition.getTitle());
		title.setText(getName());
		// A composition without a parent leaves the parent field empty.
		parent.setText(composition.getParent()!=null ?
			composition.getParent().getTitle() : null);

		// A JComboBox built from the known genres holds a DefaultComboBoxModel, which this cast
		// relies on; a genre not yet listed is added so it can be selected.
		DefaultComboBoxModel dcm=(DefaultComboBoxModel)genre.getModel();
		boolean genreThere=false;
		for (int i=0; i<dcm.getSize(); i++)
		if (dcm.getElementAt(i).equals(composition.getGenre()))
		{genreThere=true; break;}
		if (!genreThere)
		{
			// Inserts before the first entry the genre compares greater than, or appends once the
			// last index is reached; e.g. with model [C, A] and a genre B ordering between them, B
			// against C is negative and B against A is positive, so B goes to index 1. With an
			// empty model the loop body never runs and nothing is added.
			for (int i=0; i<dcm.getSize(); i++)
			if (composition.getGenre().compareTo(
				(Genre)dcm.getElementAt(i))>0)
			{
				dcm.insertElementAt(composition.getGenre(), i);
				break;
			}
			else if (i==dcm.getSize()-1)
			{
				dcm.addElement(composition.getGenre());
				break;
			}
		}
		genre.setSelectedItem(composition.getGenre());

		year.setText(String.valueOf(composition.getRecordingYear()));

		// Children are copied into a fresh list model, so later changes to the composition's
		// children show only after setComposition runs again.
		DefaultListModel dlm=new DefaultListModel();
		for (Object obj : composition.getChildren().toArray())
		dlm.addElement(obj);
		children.setModel(dlm);

		description.setText(composition.getDescription());

		// Same choice as in the checkbox listeners: the selected state of each checkbox picks all
		// entries or only the composition's own.
		if (allTracks.isSelected())
		{
			trackTable.setModel(new TrackTableModel(
				composition.getAllTracks()));
		}
		else
		{
			trackTable.setModel(new TrackTableModel(
				composition.getCompositionTracks()));
		}

		if (allContributions.isSelected())
		{
			contributionTable.setModel(new ContributionTableModel(
				composition.getAllContributions()));
		}
		else
		{
			contributionTable.setModel(new ContributionTableModel(
				composition.getCompositionContributions()));
		}
		// During construction editable still holds its default false here; the constructor's
		// setEditable call then sets the final state.
		trackTable.setEditable(editable);
	}

	public Composition getComposition() {return composition;}
}
