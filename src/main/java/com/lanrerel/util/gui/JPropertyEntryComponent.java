/*
 * A form component that builds one label and one input field per property key of a PropertyEntry,
 * laid out as a compact spring grid, and moves values between the fields and the entry. Each
 * field's type follows the class of the key's current value, and FormHelper creates the fields,
 * reads and writes their values, installs change listeners and sets editability. A change in any
 * field fires a "value" property change. setEntry pushes entry values into the fields, while
 * applyFormToEntry and validateForm write field values back into the entry.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Warning;
import com.lanrerel.db.PropertyEntry;
import com.lanrerel.sql.RowItem;
import com.lanrerel.util.Task;
import com.lanrerel.util.ValueRetriever;

import java.awt.Component;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SpringLayout;

public class JPropertyEntryComponent extends JComponent implements EditableComponent, ValueRetriever<PropertyEntry>
{
  private static final long serialVersionUID = -8346473097257735828L;

  protected PropertyEntry entry;
	/**
	 * Maps each key to its input field; only keys given at construction get a field, and setEntry
	 * and applyFormToEntry work through this map.
	 */
	protected final Hashtable<String, JComponent> keyFields = new Hashtable<String, JComponent>();
	private boolean editable = true;
	private FormHelper formHelper;
	
	/**
	 * The row item's columns become the property keys.
	 */
	public JPropertyEntryComponent(RowItem ri) {this(ri, ri.getColumns());}
	
	public JPropertyEntryComponent(PropertyEntry entry, String... propertyKeys) throws IllegalArgumentException {this(entry, 4, 20, propertyKeys);}
	
	public JPropertyEntryComponent(PropertyEntry entry, int padding, int maxRows, String... propertyKeys) throws IllegalArgumentException
	{
	  this(entry, padding, maxRows, true, propertyKeys);
	}
	
	public JPropertyEntryComponent(PropertyEntry entry, int padding, int maxRows, boolean initComponent, String... propertyKeys) throws IllegalArgumentException
	{
	  this(entry, padding, maxRows, initComponent, null, propertyKeys);
	}
	
	public JPropertyEntryComponent(PropertyEntry entry, int padding, int maxRows, boolean initComponent, FormHelper formHelper, String... propertyKeys) throws IllegalArgumentException
	{
		this.formHelper = formHelper == null ? new FormHelper() : formHelper;
		// With no keys given, every key currently in the entry gets a field.
		if(propertyKeys == null || propertyKeys.length == 0) propertyKeys = entry.getProperties().keySet().toArray(new String[0]);
		this.entry = entry;
  	// With initComponent false no fields are built and keyFields stays empty until initComponent
  	// is called.
  	if(initComponent) initComponent(padding, maxRows, propertyKeys);
	}
	
	protected void initComponent(int padding, int maxRows, String[] propertyKeys)
	{
		setLayout(new SpringLayout());
		for(String key : propertyKeys) {
			JComponent field = createComponentFor(key);
			// A key for which no component can be created aborts construction.
			if(field == null) throw new IllegalArgumentException("key not editable: " + key);
			add(createLabelFor(key));
			add(field);
			keyFields.put(key, field);
		}
		// Each grid column pair is a label and a field, and integer division gives the pair count:
		// 45 keys with maxRows 20 give 45/20*2 = 4 columns, while 10 keys give 0, raised to 2
		// below.
		int columns = propertyKeys.length / maxRows * 2;
		if(columns == 0) columns = 2;
		Menus.makeCompactSpringGrid(this, 0, columns, padding, padding, padding, padding);
		// Fills the new fields with the entry's current values.
		setEntry(entry);
	}
	
	@Override
	public PropertyEntry getRelevantValue() throws IOException
	{
	  return entry;
	}
	
	protected JComponent createComponentFor(String key)
	{
		// The field type follows the class of the current value; a null value makes getClassFor
		// return null, which becomes Object.class.
		JComponent keyField = createComponentFor(getClassFor(key));
		initListener(keyField);
		return keyField;
	}
	
	protected void initListener(final JComponent keyField)
	{
    Task<RuntimeException> task = new Task<RuntimeException>() {
      
      @Override
      public void runTask() throws RuntimeException
      {
        // The changed field is passed as the new value, so listeners can tell which field fired.
        JPropertyEntryComponent.this.firePropertyChange("value", null, keyField);
      }
    };
    formHelper.installChangeListener(keyField, task);
	}
	
	@Override
	public void setEnabled(boolean flag)
	{
		super.setEnabled(flag);
		// Child components, labels included, follow the container's enabled state.
		for(Component c : getComponents()) c.setEnabled(flag);
	}
	
	@Override
	public boolean isEditable() {return editable;}

	@Override
	public synchronized void setEditable(boolean flag)
	{
		if(editable == flag) return;
		editable = flag;
		for(Component c : getComponents()) {
       // Components that formHelper rejects with IllegalArgumentException are skipped, so the loop
       // still reaches the remaining fields.
       try {formHelper.setEditable(c, flag);} 
       catch(IllegalArgumentException ignore) {}
		}
	}
	
	/** allows the subclasses to implement their own form components thus ensuring the expected types of objects are set for validation and editing
	 * 
	 * @param value the value to set in the form/component field
	 * @param keyField the component/field its value is to be set
	 * @throws IllegalArgumentException
	 * @throws ClassCastException
	 */
	protected void applyValueToForm(Object value, JComponent keyField) throws IllegalArgumentException, ClassCastException
	{
	  formHelper.setValueFor(value, keyField);
	}
	
	protected Object getValue(JComponent keyField) throws IllegalArgumentException
	{
	  return formHelper.getValueFor(keyField);
	}
	
	public synchronized void applyFormToEntry() throws IllegalArgumentException
	{
		// An exception from one field stops the loop, with the keys already visited written into
		// the entry.
		for(String key : keyFields.keySet()) entry.setProperty(key, getValue(keyFields.get(key)));
	}
	
	protected Class<?> getClassFor(String key)
	{
		Object value = entry.getProperty(key);
		return value == null ? null : value.getClass();
	}		
	
	@Warning("called by the constructor if initComponent was set to true")
  protected JComponent createComponentFor(Class<?> c)
	{
	  c = c == null ? Object.class : c;
	  return formHelper.createComponentFor(c);
	}
	
	@Warning("called by the constructor if initComponent was set to true")
  protected JComponent createLabelFor(String key)
	{
		return new JLabel(key + ":");
	}
	
	/**
	 * Replaces the entry, names the component after its toString and copies the value of each key
	 * that has a field; entry keys without a field are ignored and fields whose key is absent keep
	 * their old content.
	 */
	public synchronized void setEntry(PropertyEntry entry)
	{
		this.entry = entry;
		setName(entry.toString());
		for(String key : entry.getProperties().keySet()) {
			JComponent field = keyFields.get(key);
			if(field == null) continue;
			applyValueToForm(entry.getProperty(key), field);
		}
	}
	
	public void validateForm(Component formComponent) throws FormValidationWarning, IllegalArgumentException
	{
  	for(String key : keyFields.keySet()) {
  		try {entry.setProperty(key, getValue(keyFields.get(key)));} 
  		catch(IllegalArgumentException ex) {
  			// The failing field is attached to the warning so the caller can point the user at it.
  			throw new FormValidationWarning(this, ex.getMessage(), keyFields.get(key));
  		}
  	}
	}
}
