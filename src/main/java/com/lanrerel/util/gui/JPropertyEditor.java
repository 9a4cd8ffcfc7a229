/*
 * A Swing component that shows a string map as a sortable two-column key/value table and lets the
 * user add and delete keys. New keys come from the Insert key, a double click or a popup menu, and
 * are chosen from the suggested keys, else from the keys the database store reports, else typed
 * freely. Value cells can optionally be edited through a combo box filled per key from the
 * suggested values or from the store. Every table-model change is re-fired as a "value" property
 * change, and writePropertiesInto replaces a PropertyEntry's properties with the edited map. Table
 * rows are view positions and must be mapped through the sortable model before they index the map
 * model.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Settings;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.PropertyEntry;
import com.lanrerel.sql.PropertyEntryMapping;
import com.lanrerel.util.Misc;
import com.lanrerel.util.table.SortableTableModel;
import com.lanrerel.util.table.StringMapTableModel;
import com.lanrerel.util.table.TableUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

public class JPropertyEditor extends JComponent implements EditableComponent
{
  private static final long serialVersionUID = -6042226775053756744L;
  /**
   * Holds the edited map; rows of the JTable are sorted view rows and are converted with
   * smodel.getOriginalRow before indexing this model, and back with getRowPosition.
   */
  private StringMapTableModel pmodel;
  private SortableTableModel smodel;
  private JTable table;
  /**
   * When empty, addProperty falls back to the store's keys and then to a free-text dialog.
   */
  private String[] suggestedKeys = new String[0];
  /**
   * When non-null this takes precedence over the store: a key without an entry here gets an empty
   * combo box and the store is not asked.
   */
  private Map<String, String[]> suggestedValues;
  /**
   * Makes the key combo box in addProperty non-editable, so only listed keys can be picked.
   */
  private boolean suggestedKeysOnly = false;
  /**
   * Read only inside setUseJComboBoxForValues, so it must be set before that call to affect the
   * combo box.
   */
  private boolean suggestedValuesOnly = false;
  private DBClassStore<?> store;

  /**
   * These defaults are resource bundle keys; the main constructor replaces each with its localized
   * text.
   */
  protected String keyString = "key";
  protected String valueString = "value";
  protected String newKeyString = "new key";
  protected String keyAlreadyExistsString = "key already exists";
  protected String deleteKeyConfirmString = "delete key?";

  public JPropertyEditor()
  {
    this(false);
  }

  public JPropertyEditor(boolean selectAllOnEdit)
  {
    this(new Properties(), selectAllOnEdit);
  }

  /**
   * Select-all is applied after construction because it wraps the table's editor, which only
   * exists once the main constructor has run.
   */
  public JPropertyEditor(PropertyEntry entry, boolean selectAllOnEdit)
  {
    this(entry);
    setSelectAllOnEdit(selectAllOnEdit);
  }

  public JPropertyEditor(PropertyEntry entry)
  {
    this(entry.getProperties());
  }
  
  public JPropertyEditor(Map<?, ?> props, boolean selectAllOnEdit)
  {
    this(props);
    setSelectAllOnEdit(selectAllOnEdit);
  }
  
  public JPropertyEditor(Map<?, ?> props)
  {
    // Each lookup uses the field's initial value as the key, so the fields must still hold their
    // defaults here.
    ResourceBundle rb = Menus.getLanguage(Locale.getDefault());
    keyString = rb.getString(keyString);
    valueString = rb.getString(valueString);
    newKeyString = rb.getString(newKeyString);
    keyAlreadyExistsString = rb.getString(keyAlreadyExistsString);
    deleteKeyConfirmString = rb.getString(deleteKeyConfirmString);
    setName("PropertiesEditor");
    // A null map gives an empty editor.
    if(props == null) props = new Properties();
    pmodel = new StringMapTableModel(); 
    pmodel.setProperties(props);
    // Refusing edits while the component is disabled is what makes setEditable(false) turn the
    // table read-only.
    table = new JTable(pmodel) {
      private static final long serialVersionUID = 0L;
      @Override
      public boolean isCellEditable(int row, int column)
      {
        if(!JPropertyEditor.this.isEnabled()) return false;
        return super.isCellEditable(row, column);
      }
    };
    TableUtils.setTerminateEditOnFocusLost(table, true);
    // Keeps the sortable model, which translates between view rows and model rows in the row-based
    // methods below.
    smodel = TableUtils.makeSortable(table);
    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke)
      {
        if(ke.getKeyCode() == KeyEvent.VK_INSERT) addProperty();
        else if(ke.getKeyCode() == KeyEvent.VK_DELETE) deleteProperty();
      }
    });
    // One adapter serves the table, its header and the scroll pane, so the popup also opens over
    // the empty area below the last row.
    MouseAdapter mouseAdapter = new MouseAdapter() {
      
      // Popup triggers are checked on both press and release because platforms differ in which
      // event reports isPopupTrigger.
      @Override
      public void mousePressed(MouseEvent ev) {popup(ev);}
      
      @Override
      public void mouseReleased(MouseEvent ev) {popup(ev);}
      
      @Override
      public void mouseClicked(MouseEvent ev)
     	{
        // Only double clicks add a key; single clicks pass through.
        if(ev.getClickCount() != 2) return;
      	addProperty();
     	}
      
      void popup(MouseEvent ev) 
     	{
  			if(!isEnabled()) return;
        if(!ev.isPopupTrigger()) return;
        JPopupMenu menu = new JPopupMenu();
        JMenuItem item = new JMenuItem(newKeyString, new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Add16.gif")));
        item.addActionListener(new ActionListener() {
          
          @Override
          public void actionPerformed(ActionEvent e)
          {
            addProperty();
          }
        });
        menu.add(item);
        // The delete entry is offered only when a row is selected, since deleteProperty works on
        // the selection.
        if(table.getSelectedRow() >= 0) {
          item = new JMenuItem(Menus.language().getString("delete key"),
                         new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Delete16.gif")));
          item.addActionListener(new ActionListener() {
	        	
	        	@Override
	        	public void actionPerformed(ActionEvent e)
	        	{
	            deleteProperty();
	        	}
	        });
          menu.add(item);
        }
        menu.show(ev.getComponent(), ev.getX(), ev.getY());
     	}
    };
    table.addMouseListener(mouseAdapter);
    table.getTableHeader().addMouseListener(mouseAdapter);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    TableColumnModel cmodel = table.getColumnModel();
    // Whenever column selection settles it is forced back to column 1, so keyboard navigation and
    // editing always target the value column.
    cmodel.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      
      @Override
      public void valueChanged(ListSelectionEvent ev)
      {
        if(ev.getValueIsAdjusting()) return;
        table.getColumnModel().getSelectionModel().setSelectionInterval(1, 1);
      }
    });
    cmodel.getSelectionModel().setSelectionInterval(1, 1);
    cmodel.getColumn(0).setCellRenderer(TableUtils.getToolTipRenderer());
    cmodel.getColumn(1).setCellRenderer(TableUtils.getToolTipRenderer());
    setLayout(new BorderLayout());
    JScrollPane sp = new JScrollPane(table);
    sp.addMouseListener(mouseAdapter);
    add(sp, BorderLayout.CENTER);
    
    // Old and new values are both null, so listeners must re-read getProperties to learn what
    // changed.
    pmodel.addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent ev)
			{
				JPropertyEditor.this.firePropertyChange("value", null, null);
			}
		});

  }
  
  /**
   * Installs a combo box as the default String editor; its items are cleared and refilled on each
   * edit for the key of the edited row. Column 1 uses its own editor once setSelectAllOnEdit has
   * run, so the combo box reaches the value column only if setSelectAllOnEdit is called after this
   * method.
   */
  public synchronized void setUseJComboBoxForValues(boolean flag)
  {
    if(flag) {
      DefaultComboBoxModel vmodel = new DefaultComboBoxModel(new Object[] {"eins", "zwei"}) ;
      JComboBox comboBox = new JComboBox(vmodel);
      comboBox.setEditable(!suggestedValuesOnly);
      table.setDefaultEditor(String.class, new DefaultCellEditor(comboBox) {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                     int row, int column)
        {
          // Locks the editor so suggestedValues and store are read together with no concurrent
          // setter in between.
          synchronized(JPropertyEditor.this) {

	          // The editor's row is a view row; it is mapped to the model row before the key is
	          // read from column 0.
	          row = smodel.getOriginalRow(row);
            String key = pmodel.getValueAt(row, 0);
            vmodel.removeAllElements();
            if(suggestedValues != null) {
              String[] values = suggestedValues.get(key);
              if(values != null) for(String v : values) vmodel.addElement(v);
            }
            else if(store != null) {
              for(String v : getValuesForKeyFromStore(key)) vmodel.addElement(v);
            }
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
          }
        }
      });
    }
    else {
      table.setDefaultEditor(String.class, null);
    }
  }
  
  public synchronized void setClassStore(DBClassStore<?> store)
  {
    this.store = store;
  }
  
  /**
   * Takes the current default String editor, wraps it when flag is set, and installs it on the
   * value column only; the key column keeps the table default.
   */
  public synchronized void setSelectAllOnEdit(boolean flag)
  {
  	TableCellEditor editor = table.getDefaultEditor(String.class);
  	if(flag) editor = TableUtils.selectAllTableCellEditor(editor);
    table.getColumnModel().getColumn(1).setCellEditor(editor);
  }
      
  public boolean isEmpty() {return pmodel.getRowCount() == 0;}
 
  public JTable getJTable() {return table;}
  
  public StringMapTableModel getModel() {return pmodel;}
  
  public Map<String,String> getProperties() {return pmodel.getProperties();}
  
  public synchronized void setProperties(Map<?, ?> props) {pmodel.setProperties(props);}
  
  /**
   * Locks both editor and entry, removes every existing key, then copies each pair of the editor's
   * map, so afterwards the entry holds exactly the editor's keys. Example: entry {a=1, b=2} and
   * editor {b=3, c=4} leave the entry as {b=3, c=4}.
   */
  public synchronized void writePropertiesInto(PropertyEntry entry)
  {
  	synchronized(entry) {
      Set<String> set = entry.getProperties().keySet();
      // The key set is copied to an array first because removing properties changes the set being
      // iterated.
      for(String key : set.toArray(new String[set.size()])) entry.removeProperty(key);
      Map<? super String, ? super String> map = pmodel.getProperties();
      for(Object key : map.keySet()) {
        // A null key is passed on as null instead of being converted.
        String skey = key == null ? null : key.toString();
        Object value = map.get(skey);
        entry.setProperty(skey, value);
      }
  	}
  }
  
  public String[] getSuggestedKeys() {return suggestedKeys.clone();}
  
  public synchronized void setSuggestedKeys(String... suggestedKeys)
  {
    // A null argument becomes an empty array, so the length checks in addProperty never see null.
    this.suggestedKeys = suggestedKeys == null ? new String[0] : suggestedKeys;
  }  
  
  public synchronized void setSuggestedValues(Map<String, String[]> suggestedValues)
  {
    this.suggestedValues = suggestedValues;
  }  
  
  public Map<String, String[]> getSuggestedValues() {return suggestedValues;}
  
  public boolean getSuggestedKeysOnly() {return suggestedKeysOnly;}
  
  public void setSuggestedKeysOnly(boolean flag) {suggestedKeysOnly = flag;}
  
  public synchronized boolean isSuggestedValuesOnly() {return suggestedValuesOnly;}
  
  public synchronized void setSuggestedValuesOnly(boolean flag) {suggestedValuesOnly = flag;}
  
  /**
   * Asks the database for the PropertyEntryMapping of the store's entry class and returns its
   * known keys; no store, no mapping or an SQL error all give an empty array, the error being
   * printed, logged and shown in a dialog.
   */
  protected synchronized String[] getKeyValuesFromStore()
  {
    if(store == null) return new String[0];
    try {
      PropertyEntryMapping pem = store.getDatabase().queryStoreForInterface(store.getEntryClass(), PropertyEntryMapping.class);
      if(pem == null) return new String[0];
      return pem.getPropertyKeys().toArray(new String[0]);
    }
    catch(SQLException ex) {
      ex.printStackTrace();
      store.getDatabase().getLogger().log(JPropertyEditor.this, ex);
      Menus.showExceptionDialog(this, ex);
      return new String[0];
    }
  }
  
  /**
   * Works like getKeyValuesFromStore but lists the known values of one key, for the value combo
   * box.
   */
  private synchronized String[] getValuesForKeyFromStore(String key)
  {
    if(store == null) return new String[0];
    try {
      PropertyEntryMapping pem = store.getDatabase().queryStoreForInterface(store.getEntryClass(), PropertyEntryMapping.class);
      if(pem == null) return new String[0];
      return pem.getValuesForProperty(key).toArray(new String[0]);
    }
    catch(SQLException ex) {
      ex.printStackTrace();
      store.getDatabase().getLogger().log(JPropertyEditor.this, ex);
      Menus.showExceptionDialog(this, ex);
      return new String[0];
    }
  }
  
  /**
   * Gets a key from a combo box or text dialog, rejects keys that already have a value, stores the
   * key with an empty value, then selects, scrolls to and focuses its row in the sorted view.
   */
  protected synchronized void addProperty()
  {
    if(!isEnabled()) return;
    String key = null;
    String[] keySelection = suggestedKeys;
    if(keySelection.length == 0) if(store != null) keySelection = getKeyValuesFromStore();
    if(keySelection.length != 0) {
      JComboBox box = new JComboBox(keySelection);
      
      // choose a key that has no value yet if possible
      box.setSelectedItem(null);
      Object[] array = pmodel.getProperties().keySet().toArray();
      for(String sc : keySelection) {
          if(!Misc.isObjectIn(sc, array)) {
            box.setSelectedItem(sc);
            break;
          }
      }
      
      box.setEditable(!suggestedKeysOnly);
      box.getEditor().getEditorComponent().addFocusListener(new SelectAllOnFocusGain());
      int option = JOptionPane.showConfirmDialog(JPropertyEditor.this, box, newKeyString, 
                                                 JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      // In an editable combo box the selected item is the typed text; cancelling leaves key null,
      // which ends the method below.
      if(option == JOptionPane.OK_OPTION) key = (String)box.getSelectedItem();
    }
    else {
      key = JOptionPane.showInputDialog(JPropertyEditor.this, newKeyString);
    }
    if(key == null) return;
    // A key counts as existing only if it currently maps to a non-null value.
    if(pmodel.getProperties().get(key) != null) {
      JOptionPane.showMessageDialog(this, keyAlreadyExistsString,
                                    Menus.language().getString("warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // The empty string puts the key in the map with a non-null value, so it shows as a row and the
    // duplicate check above catches it next time.
    pmodel.setProperty(key, "");
    int row = pmodel.getRow(key);
    // The model row is converted to its view position because the table may be sorted.
    row = smodel.getRowPosition(row);
    table.revalidate();
    table.setRowSelectionInterval(row, row);
    TableUtils.scrollToRow(table, row);
    table.requestFocusInWindow();
  }
  
  /**
   * Maps the selected view row to the model row, reads its key and removes the key only when the
   * confirmation dialog, titled with that key, returns Yes.
   */
  protected void deleteProperty()
  {  	
    if(!isEnabled()) return;
    int index = table.getSelectedRow(); if(index < 0) return;
    // Guards against a selection index beyond the sorted model's row count.
    if(index >= smodel.getRowCount()) return;
    index = smodel.getOriginalRow(index);
    String key = pmodel.getValueAt(index, 0).toString();
    int option = JOptionPane.showConfirmDialog(JPropertyEditor.this, deleteKeyConfirmString, key, JOptionPane.YES_NO_CANCEL_OPTION);
    if(option != JOptionPane.YES_OPTION) return;
    pmodel.removeKey(key); table.revalidate();
  } 
  
  /**
   * Editability is the enabled state, which the table's isCellEditable and the add and delete
   * actions all check.
   */
  @Override
  public boolean isEditable()
  {
    return isEnabled();
  }

  @Override
  public void setEditable(boolean flag)
  {
    setEnabled(flag);
  }

}
