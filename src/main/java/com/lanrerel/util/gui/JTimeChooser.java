/*
 * A date spinner that can also hold no value. An isNull flag makes getValue return null while the
 * SpinnerDateModel keeps its last date. setValue(null) sets the flag and empties the editor's text
 * field. A non-null value clears the flag and passes the date to the model. A document listener
 * installed by init on the editor's text field turns an emptied field into the null state and,
 * when a tooltip format is set, shows the current value as the field's tooltip.
 */
package com.lanrerel.util.gui;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.DocumentEvent;

public class JTimeChooser extends JSpinner implements EditableComponent {
    private static final long serialVersionUID = -5524090997350592980L;

    private DateFormat tdf;
    
    private boolean isNull;
    
    public JTimeChooser(String dateFormatPattern) {
        // Each constructor sets the editor before calling init, because init attaches its listener
        // to that editor's text field.
        super(new SpinnerDateModel());
        setEditor(new DateEditor(this, dateFormatPattern));
        init();
    }

    public JTimeChooser() {
        super(new SpinnerDateModel());
        setEditor(new DateEditor(this));
        init();
    }

    public JTimeChooser(Date time) {
        this();
        setTime(time);
    }
    
    public JTimeChooser(Date time, String dateFormatPattern) {
        this(dateFormatPattern);
        setTime(time);
    }

    public JFormattedTextField getTextField(){
        // The cast holds for the DateEditor installed by the constructors, since DateEditor
        // extends DefaultEditor.
        return ((DefaultEditor) getEditor()).getTextField();
    }
    
    protected void init() {
        final JFormattedTextField tf = getTextField();
        DocumentAdapter da = new DocumentAdapter(tf) {
            @Override
            public void documentUpdated(DocumentEvent ev) {
                // Deleting all text is read as a request for no time, so the value becomes null
                // instead of the model keeping the old date.
                if(tf.getText().isEmpty()){
                    setTime(null);
                    tf.setText(null);
                }
                
                // Without a tooltip format, the tooltip is left as it was.
                if(tdf == null) {
                    return;
                }
                
                // getValue is read after the possible reset above, so an emptied field removes the
                // tooltip.
                Date d = (Date)getValue();
                if(d != null) {
                    tf.setToolTipText(tdf.format(d));
                } else {
                    tf.setToolTipText(null);
                }
            }
        };
        
        tf.getDocument().addDocumentListener(da);
    }
    
    public void setDateFormatPattern(String pattern) {
        setEditor(new DateEditor(this, pattern));
    }
    
    public synchronized void setTooltipFormat(DateFormat df) {
        tdf = df;
    }
    
    public void setTime(Date date) {
        setValue(date);
    }
    
    public Date getTime() {
        return (Date)getValue();
    }
    
    @Override 
    public Object getValue() {
        // While the flag is set, the model's remaining date stays hidden from callers.
        if(isNull) {
            return null;
        }
        
        return super.getValue();
    }

    @Override
    public synchronized void setValue(Object value) {
        // A null value only clears the field, whose value is null too, so leaving the field
        // keeps it empty. The model is never given null.
        if(value == null) {
            isNull = true;
            if(getTextField().getValue() != null)
                getTextField().setValue(null);
            getTextField().setText(null);
        } else {
            // The empty state is lifted before the model takes the date, so its editor and
            // listeners read the date. A model that kept this date fires nothing, so the cleared
            // text is set again.
            boolean wasNull = isNull;
            isNull = false;
            super.setValue(value);
            if(wasNull) {
                getTextField().setValue(value);
            }
        }
    }

    @Override
    public boolean isEditable() {
        // Editability is the same as the spinner's enabled state, so disabling also greys out the
        // field.
        return isEnabled();
    }

    @Override
    public void setEditable(boolean flag) {
        setEnabled(flag);
    }    
}
