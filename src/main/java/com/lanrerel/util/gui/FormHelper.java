/*
 * Builds and runs Swing input UI: modal dialogs that ask for a selection, a number, a string, a
 * multi-line text or a password, asking again while a filter rejects the input and returning null
 * on cancel. A second group maps value types to editor components and handles them generically:
 * getValueFor and setValueFor read and write a component by its runtime type,
 * installChangeListener hooks the matching change event, and bind joins these with reflective
 * getters and setters so edits flow back into a bean or PropertyEntry. The dialog, text and form
 * helpers are static, while the component mapping, binding and listener methods are instance
 * methods that call one another. extractInterface searches a component tree for an implementation
 * of a type, and getFormValue settles a form's save and validation before handing back a value.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Settings;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.PropertyEntry;
import com.lanrerel.image.JImagePanel;
import com.lanrerel.math.Money;
import com.lanrerel.net.web.YouTubeVideo;
import com.lanrerel.sql.ConnectionHelper;
import com.lanrerel.sql.MappingInfo;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.ResourceNotFoundException;
import com.lanrerel.util.Strings;
import com.lanrerel.util.Task;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;
import com.lanrerel.util.VerboseFilter;
import com.lanrerel.util.Wrapped;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public class FormHelper 
{
    /*
     * Dialogs
     */
    //attention: changes ok button and prop change listener of selection comp
    public static <T> T showSelectDialog(
            Component parent,
            String title,
            Component selectionComp,
            ValueRetriever<T> retriever,
            boolean resizable)
    {
        // Shows selectionComp in a modal option pane whose OK button stays disabled while
        // retriever yields null, and returns the retriever's value only when OK closed the pane,
        // otherwise null. The options start as the look-and-feel OK and Cancel texts; the first
        // supplies the action's label here and is later replaced by the real button.
        Object[] options = new Object[] 
        {
            UIManager.get("OptionPane.okButtonText"),
            UIManager.get("OptionPane.cancelButtonText")
        };
        
        // The action and listeners are created before the pane and dialog exist, so these holders
        // are filled later and read only when the action fires.
        final Placeholder<JOptionPane> pholder = new Placeholder<JOptionPane>();
        final Placeholder<JDialog> dholder = new Placeholder<JDialog>();

        MyAbstractAction action = 
                new MyAbstractAction(options[0].toString())
        {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void performAction(ActionEvent ev, Component parent) throws Exception
                    {
                        // Ignores OK while nothing is selected and leaves the dialog open; this
                        // also covers a commit request sent through COMMIT_VALUE_KEY with no
                        // selection.
                        if (retriever.getRelevantValue() == null)
                            return;                     
                        
                        // Sets the pane's value to its first option, which by then is okButton, so
                        // the check after setVisible recognises OK; dispose then closes the
                        // dialog.
                        pholder.getValue().setValue(pholder.getValue().getOptions()[0]);
                        dholder.getValue().dispose();
                    } 
        };
        
        final JButton okButton = new JButton(action);
        
        PropertyChangeListener pcl = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent ev)
            {
                // A property change named COMMIT_VALUE_KEY acts as pressing OK; any other change,
                // and the null event used for initialisation, only recomputes whether OK is
                // enabled.
                if (ev != null && ev.getPropertyName().equals(COMMIT_VALUE_KEY))
                    okButton.getAction().actionPerformed(null);
                else
                {
                    try
                    {
                        okButton.setEnabled(retriever.getRelevantValue() != null);
                    } 
                    catch (IOException ex)
                    {
                        // The retriever may throw IOException, which the listener interface cannot
                        // declare, so it is rethrown unchecked.
                        throw new RuntimeException(ex);
                    }
                }
            }
        };
        // Runs the listener once with null so the button starts disabled when the component begins
        // without a selection.
        pcl.propertyChange(null);
        selectionComp.addPropertyChangeListener(pcl);
        
        // Replaces the text option with the real button so the pane shows this button, tied to the
        // action above, instead of making its own.
        options[0] = okButton;
                
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(selectionComp);
 
        // Focus is requested only once the panel joins a displayed hierarchy, since
        // requestFocusInWindow has no effect on a component that is not yet shown.
        panel.addAncestorListener(new AncestorAdapter()
        {
            @Override
            public void ancestorAdded(AncestorEvent event)
            {
                selectionComp.requestFocusInWindow();
            }
        });

        JOptionPane pane = new JOptionPane(
                panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, 
                null, options, options[0]);
        
        pholder.setValue(pane);
        JDialog dialog = pane.createDialog(parent, title);
        dholder.setValue(dialog);        
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(resizable);
                
        // Blocks until the modal dialog closes through OK, Cancel or the window's close button.
        dialog.setVisible(true);
        
        Object value = pane.getValue();
        try
        {
            // A null value means the window was closed without a button; any value other than
            // okButton, such as the Cancel text, also counts as cancelled.
            if (value == null) return null;
            if (value != okButton) return null;
            
            try { return retriever.getRelevantValue(); }
            catch (IOException ex) { throw new RuntimeException(ex); }
        }
        finally
        {
            // Disposal is queued on the event thread and runs on every exit path, including the
            // rethrown IOException.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.dispose();                
                }
            });
        }
    }

    /**
     * Prompts with the default NumberFormat, no filter and an empty field.
     */
    public static Number enterNumber(
            Component parent,
            String title, 
            Object message)
    {
        return enterNumber(parent, title, message, null, null, null);
    }
    
    public static Number enterNumber(
            Component parent,
            String title, 
            Object message,
            java.text.NumberFormat format,
            Filter<? super Number> filter,
            Object initialValue)
    {
        // A null format falls back to the default locale's NumberFormat; a numeric initial value
        // is formatted so the dialog shows it as text, for example 1500 becomes "1,500" under an
        // English locale.
        format = (format == null ? java.text.NumberFormat.getInstance() : format);
        if (initialValue instanceof Number)
            initialValue = format.format(initialValue);

        // Repeats until a parsed number passes the filter or the user cancels; each failed try
        // shows a warning and reopens the dialog with the rejected text.
        while (true)
        {
            Object value = JOptionPane.showInputDialog(parent,
                    message,
                    title,                    
                    JOptionPane.QUESTION_MESSAGE,
                    null,                
                    null,
                    initialValue);
            
                // Cancel or closing the dialog yields null; otherwise the typed text becomes the
                // next prompt's initial value so the user can correct it.
                if (value == null) return null;
                initialValue = value;

                try
                {
                    // NumberFormat.parse reads the longest numeric prefix, so "12abc" yields 12,
                    // while "abc" throws a ParseException that is shown as a warning below.
                    Number n = format.parse(value.toString());

                    if (filter == null || filter.accept(n)) 
                        return n;
                    else 
                    {
                        // Shows the rejection message that VerboseFilter.Adapter gets from the
                        // filter, then asks again.
                        String msg = VerboseFilter.Adapter.extractMessage(filter, n);
                        JOptionPane.showMessageDialog(parent, msg, "number rejected", JOptionPane.WARNING_MESSAGE);
                    }
                }
                catch (Exception ex) 
                {
                    // Parse errors and exceptions thrown by the filter are reported without
                    // leaving the loop.
                    Menus.showWarning(parent, ex);
                }            
        }
    }
    
    /**
     * Uses the same prompt loop as enterNumber but on the raw text: the string is returned
     * unchanged and untrimmed once the filter accepts it, or at once when the filter is null.
     */
    public static String enterString(
            Component parent,
            String title, 
            Object message,
            Filter<String> filter, 
            Object initialValue)
    {
        while (true)
        {
            Object value = JOptionPane.showInputDialog(parent,
                    message,
                    title,                    
                    JOptionPane.QUESTION_MESSAGE,
                    null,                
                    null,
                    initialValue);
            
                if (value == null) return null;
                initialValue = value;

                try
                {
                    if (filter == null || filter.accept(value.toString())) 
                        return value.toString();
                    else 
                    {
                        String msg = VerboseFilter.Adapter.extractMessage(filter, value.toString());
                        JOptionPane.showMessageDialog(parent, msg, "input rejected", JOptionPane.WARNING_MESSAGE);
                    }
                }
                catch (Exception ex) 
                {
                    Menus.showWarning(parent, ex);
                }            
        }
    }

    public static String enterMessage(Component parent, String title)
    {
        return enterMessage(parent, title, false);
    }

    public static String enterMessage(Component parent, String title, boolean resizable)
    {
        // The default text area is 9 rows by 50 columns with DEFAULT_OPTION.
        return enterMessage(parent, title, 9,50, resizable, JOptionPane.DEFAULT_OPTION);
    }

    public static String enterMessage(Component parent, String title, int rows, int columns)
    {
        return enterMessage(parent, title, rows, columns, false, JOptionPane.DEFAULT_OPTION);
    }
    
    /**
     * Shows an empty, word-wrapping text area in a confirmation dialog and returns its full text
     * on OK, or null for any other result; the text is not trimmed and may be empty.
     */
    public static String enterMessage(Component parent, String title, int rows, int columns, boolean resizable, int optionType)
    {
        JTextArea ta = new JTextArea(rows, columns);
        ta.addAncestorListener(new AncestorAdapter()
        {
            @Override
            public void ancestorAdded(AncestorEvent event)
            {
                // Focuses the area as soon as it is attached to the dialog, so typing starts there
                // without a click.
                event.getComponent().requestFocusInWindow();
            }
        });        
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        // In a JTextArea, Tab would otherwise insert a tab character; after fixTabKeys it moves
        // focus, so the dialog buttons can still be reached from the keyboard.
        fixTabKeys(ta);
        Menus.enableCopyPasteMenu(ta);
        
        int result = Menus.showConfirmDialog(
            parent, 
            title,
            new JScrollPane(ta),
            resizable,
            optionType);
        
        if (result == JOptionPane.OK_OPTION)
            return ta.getText();
        else 
            return null;
    }
    
    /**
     * Works like the other enterMessage but pre-filled, with undo and a filter: after each
     * rejection the dialog reopens with the user's text, and null is returned once the user
     * cancels.
     */
    public static String enterMessage(Component parent, String title, int rows, int columns, boolean resizable, int optionType, Filter<String> filter, String initialValue)
    {
        JTextArea ta = new JTextArea(rows, columns); 
        ta.setText(initialValue);
        // Puts the caret at the start so a long initial text is shown from its first line.
        ta.setCaretPosition(0);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        fixTabKeys(ta);
        Menus.enableCopyPasteMenu(ta);
        Menus.enableUndo(ta);

        // The same text area serves every round, so the user's edits and undo history carry over
        // when the dialog reopens after a rejection.
        while (true)
        {
            ta.addAncestorListener(new AncestorAdapter()
            {
                @Override
                public void ancestorAdded(AncestorEvent event)
                {
                    event.getComponent().requestFocusInWindow();
                }
            });        

            int result = Menus.showConfirmDialog(
                parent, 
                title,
                new JScrollPane(ta),
                resizable,
                optionType);

            if (result != JOptionPane.OK_OPTION)
                return null;
            else
            {
                // The entered text is both the candidate result and the text the rejection message
                // describes.
                initialValue = ta.getText();
                
                try
                {
                    if (filter == null || filter.accept(initialValue)) 
                        return initialValue;
                    else 
                    {
                        String msg = VerboseFilter.Adapter.extractMessage(filter, initialValue);
                        JOptionPane.showMessageDialog(parent, msg, "input rejected", JOptionPane.WARNING_MESSAGE);
                    }
                }
                catch (Exception ex) 
                {
                    Menus.showWarning(parent, ex);
                }
            }
        }        
    }
    
    /**
     * Uses the localised title and prompt from the language bundle and no initial value.
     */
    public static char[] enterPassword(Component parent)
    {
        ResourceBundle language = Menus.language();
        return enterPassword(parent, 
                language.getString("password required"), 
                language.getString("enter password"), 
                null);
    }

    public static char[] enterPassword(
        Component parent, String title, Object message, char[] initialValue)
    {
        // The default icon is loaded through Settings.getResource.
        return enterPassword(parent, title, message, initialValue, new ImageIcon(Settings.getResource("com/lanrerel/resource/image/halt.gif")));
    }
    
    /**
     * Builds its own dialog instead of an option pane, so Enter, Escape, OK, Cancel and the close
     * button can each decide whether the password is kept. The cancelling paths clear the field
     * and make it read-only, and that is what makes the result null.
     */
    public static char[] enterPassword(
        Component parent, String title, Object message, char[] initialValue, ImageIcon icon)
    {
        final JDialog dialog = Menus.createDialog(parent, title, true);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        
        if (message != null)
        {
            JPanel msgPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

            if (message instanceof Component)
                msgPanel.add((Component) message);
            else
                msgPanel.add(new JLabel(message.toString()));

            mainPanel.add(msgPanel);
        }

        // The field is 20 columns wide; a null initialValue leaves it empty.
        final JPasswordField pwd = 
            new JPasswordField(initialValue == null ? null : new String(initialValue), 20);
        
        // Enter in the field acts like OK: the dialog closes and the field stays editable.
        pwd.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                dialog.dispose();
            }
        });
        
        // Closing the window counts as cancel.
        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent ev)
            {
                pwd.setText(null);
                pwd.setEditable(false);
            }
        });
        
        pwd.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ev)
            {
                // Escape clears and locks the field before closing, so the method returns null.
                if (ev.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    pwd.setText(null);
                    pwd.setEditable(false);
                    dialog.dispose();
                }
            }
        });
        
        JPanel pwdPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pwdPanel.add(pwd);
        mainPanel.add(pwdPanel);
        
        ResourceBundle language = Menus.language();        
        JPanel buttonPanel = new JPanel();
        JButton OkButton = new JButton(language.getString("button_ok"));
        OkButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                dialog.dispose();
            }
        });
        buttonPanel.add(OkButton);
        JButton CancelButton = new JButton(language.getString("button_cancel"));
        CancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                pwd.setText(null);
                pwd.setEditable(false);
                dialog.dispose();
            }
        });

        buttonPanel.add(CancelButton);
        mainPanel.add(buttonPanel);
        
        dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);

        // A ResourceNotFoundException raised while the icon label is added is ignored, and the
        // dialog is shown without the icon.
        try
        {
            dialog.getContentPane().add(
                    new JLabel(icon), 
                    BorderLayout.WEST);
        }
        catch (ResourceNotFoundException ignore)
        { }

        // Selects any initial text so that typing replaces it.
        pwd.setSelectionStart(0);
        pwd.setSelectionEnd(pwd.getPassword().length);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);

        // Asks for Caps Lock to be turned off; an UnsupportedOperationException from platforms
        // that cannot do this is ignored.
        try { Menus.setCapsLock(false); }
        catch (UnsupportedOperationException ignore) { }

        dialog.setVisible(true);

        pwd.requestFocusInWindow();        
        // Null only when Escape, Cancel or closing the window marked the field; Enter and OK leave
        // it editable and return its characters.
        if (!pwd.isEditable()) return null;
        return pwd.getPassword();
    }

    /**
     * Returns the trimmed text, or null when Strings.isEmpty treats the raw text as empty.
     */
    public static String getText(JTextComponent comp) 
    {
        String v = comp.getText();
        if (Strings.isEmpty(v)) return null;
        else return v.trim();
    }
    
    /*
     * Convenience functions
     */
    public static void fixTabKeys(Component... cs) 
    {
        // Replaces each component's focus traversal keys: Tab and Ctrl+Tab move forward, Shift+Tab
        // and Ctrl+Shift+Tab move back, so plain Tab also leaves text areas that would otherwise
        // take it as input.
        for (Component c : cs) 
        {
            Set<KeyStroke> tab = new HashSet<KeyStroke>(2);
            tab.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
            tab.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_MASK));
            c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,  tab);
            
            Set<KeyStroke> shiftTab = new HashSet<KeyStroke>(2);
            shiftTab.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK));
            shiftTab.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
            c.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, shiftTab);
        }
    }
    
    /**
     * Property name a selection component can fire to make showSelectDialog press OK.
     */
    public final static String COMMIT_VALUE_KEY = "key_to_submit_value";
    
    /**
     * Passes the limit on to DocumentSizeFilter; the declared ClassCastException comes from there.
     */
    public static void limitSize(
        JTextComponent c, int chars)
            throws ClassCastException
    {
        DocumentSizeFilter.applyLimit(c, chars);
    }
    
    public static void limitSize(
            JTextComponent c, DBClassStore<?> store, String column)
    {
        // Gets the store's MappingInfo through its database and takes the column size from it.
        limitSize(c, store.getDatabase().queryStoreForInterface(store.getEntryClass(), MappingInfo.class), column);
    }
    
    public static void limitSize(
            JTextComponent c, MappingInfo mi, String column)
    {
        // column may be a topic name; when the mapping knows it, the mapped column name replaces
        // it before the checks.
        String tc = mi.getMappingForTopic(column);
        if (tc != null) column = tc;
                
        // Rejects names that are not mapped columns, and columns whose SQL type is not a character
        // type, since only those give a character size to use as the limit.
        if (!Misc.isObjectIn(column, (Object[]) mi.getColumnNames()))
            throw new IllegalArgumentException("not a valid column: " + column);
        
        int type = mi.getSQLTypeforColumn(column);
        if (!ConnectionHelper.isCharType(type))
            throw new IllegalArgumentException("not a text column: " + ConnectionHelper.getTypeNameFor(type));
                
        limitSize(c, mi.getColumnSize(column));
    }
    
    /**
     * Picks an editor component for the value class. The checks run in order and the first match
     * wins; null gives null, and an unknown class falls back to a 10-column text field.
     */
    public JComponent createComponentFor(final Class<?> c)
    {
        if (c == null) return null;
        if (String.class.isAssignableFrom(c))
            return new JTextField(10);
        if (Number.class.isAssignableFrom(c))
        {
            // The field parses with the default NumberFormat, which yields a Long or a Double, and
            // getValue converts the result to the requested class; for Integer.class, a typed
            // "12.7" parses to 12.7 and is returned as 12.
            return new JFormattedTextField(NumberFormat.getInstance())
            {
                private static final long serialVersionUID = 1L;
                
                @Override
                public Object getValue()
                {
                    Number n = (Number) super.getValue();
                    if (n == null) return null;
                    
                    // Money is tested first and built from the parsed number; any other Number
                    // subclass gets the parsed value unchanged.
                    if (Money.class.equals(c)) return new Money(n);                
                    if (Integer.class.equals(c)) return n.intValue();
                    if (Float.class.equals(c)) return n.floatValue();
                    if (Short.class.equals(c)) return n.shortValue();
                    if (Long.class.equals(c)) return n.longValue();
                    if (Double.class.equals(c)) return n.doubleValue();
                    if (Byte.class.equals(c)) return n.byteValue();
                    else return n;
                }
            };
        }
        // Colours get a chooser with an empty panel in place of the default preview.
        if (Boolean.class.isAssignableFrom(c)) return new JCheckBox();
        if (Color.class.isAssignableFrom(c))
        {
            JColorChooser jcc = new JColorChooser();
            jcc.setPreviewPanel(new JPanel());
            return jcc;
        }
        if (Date.class.isAssignableFrom(c)) 
            return new JTimeChooser();
        if (File.class.isAssignableFrom(c)) 
            return new JFileField(10);
        if (YouTubeVideo.class.isAssignableFrom(c))
            return new JYouTubeField(null);
        if (c.isEnum())
        {
            return new JEnumField(c);
        }
        else
            return new JTextField(10);
    }
    
    /**
     * Turns whatever getValueFor returns into a number: numbers pass through, null becomes 0,
     * other values are parsed as text with the default format, and text that cannot be parsed also
     * becomes 0; a text field holding "42" gives the Long 42.
     */
    public Number getNumberFor(JComponent field)
        throws IllegalArgumentException
    {
        Object value = getValueFor(field);
        
        if (value instanceof Number)
            return (Number) value;
        else if (value == null) return 0;
        else 
        {
            try { return NumberFormat.getInstance().parse(value.toString()); }
            catch (ParseException ex) { return 0; }
        }
    }
    
    /**
     * Picks the component from the parameter type of the property's one-argument setter, so a
     * setter taking Integer yields a formatted number field. Without a setter Object.class is
     * used, which falls through to a plain text field, and bind then throws unless obj is a
     * PropertyEntry.
     */
    public JComponent createBoundField(
        Object obj, String property, Runnable runOnUpdate)
        throws IllegalArgumentException
    {
        Method setter = findMethod(obj.getClass(), "set" + Strings.capitalizeFirst(property));
        JComponent field = createComponentFor(setter == null ? Object.class : setter.getParameterTypes()[0]);
        bind(field, obj, property, runOnUpdate, null);
        return field;
    }
    
    /**
     * Copies the property's current value into field, then installs a listener that writes every
     * later edit back and runs runOnUpdate; changePropertyKey is used only for components
     * installChangeListener does not otherwise recognise.
     */
    public void bind(
        final JComponent field, final Object obj, 
        final String property, final Runnable runOnUpdate,
        String changePropertyKey)
        throws IllegalArgumentException
    {
        try 
        {
            Object value;
            try 
            {
                // The getter is tried as getX, then as isX, and last as a PropertyEntry lookup;
                // for property "name", Strings.capitalizeFirst makes these getName and isName.
                value = obj.getClass().getMethod("get" + Strings.capitalizeFirst(property)).invoke(obj);
            }
            catch (NoSuchMethodException ex) 
            {
                try 
                {
                    value = obj.getClass().getMethod("is" + Strings.capitalizeFirst(property)).invoke(obj);
                }
                catch (NoSuchMethodException exx) 
                {
                    if (obj instanceof PropertyEntry)
                        value = ((PropertyEntry) obj).getProperty(property);
                    else throw new IllegalArgumentException("no getter for " + property);
                }
            }
            
            // The initial value is pushed in before the listener is installed, so loading it calls
            // neither the setter nor runOnUpdate.
            setValueFor(value, field);
        }
        catch (IllegalAccessException ex) { throw new RuntimeException(ex); }
        catch (InvocationTargetException ex) { throw new RuntimeException(ex); }
        
        // findMethod matches only the name and a single parameter, so the setter's parameter type
        // is not checked against the field's value; a mismatch shows up as an
        // IllegalArgumentException from Method.invoke when the updater runs.
        final Method method = findMethod(obj.getClass(), "set" + Strings.capitalizeFirst(property));
        if (method == null && !(obj instanceof PropertyEntry)) 
            throw new IllegalArgumentException("no setter for " + property);
        
        Runnable updater = new Runnable()
        {
            @Override
            public void run() 
            {
                // Runs on each change event: reads the field, writes the value through the setter
                // or through PropertyEntry.setProperty, then calls runOnUpdate.
                Object value = getValueFor(field);
                if (method != null) 
                {
                    // Unchecked exceptions pass through unchanged; checked ones, including the
                    // InvocationTargetException from a setter that throws, are wrapped.
                    try { method.invoke(obj, value); }
                    catch (RuntimeException ex) { throw ex; }
                    catch (Exception ex) { throw new RuntimeException(ex); }
                }
                else ((PropertyEntry) obj).setProperty(property, value);

                if (runOnUpdate != null) runOnUpdate.run();
            }
        };
        
        installChangeListener(field, updater, changePropertyKey);
    }

    /**
     * Returns the first public method, inherited ones included, with the given name and exactly
     * one parameter; among overloads, the one chosen follows the order of getMethods.
     */
    protected Method findMethod(Class<?> type, String name)
    {
        for (Method m : type.getMethods()) 
            if (m.getParameterTypes().length == 1 && m.getName().equals(name))
                return m;
        
        return null;
    }
    
    /**
     * Reads a component's value by its runtime type. The order matters because the types overlap:
     * JFormattedTextField is tested before the general JTextComponent so that it gives its parsed
     * value and not its text.
     */
    public Object getValueFor(JComponent field)
        throws IllegalArgumentException
    {
        if (field instanceof JCheckBox) return ((JCheckBox) field).isSelected();

        if (field instanceof JComboBox) return ((JComboBox) field).getSelectedItem();

        if (field instanceof JSpinner) return ((JSpinner) field).getValue();

        if (field instanceof JFormattedTextField)
        {
            // Tries to commit the typed text first; a ParseException is ignored and the last valid
            // value, possibly null, is returned.
            try { ((JFormattedTextField) field).commitEdit(); }
            catch (ParseException ex) { }
            
            return ((JFormattedTextField) field).getValue();
        }
        
        if (field instanceof JTextComponent) return ((JTextComponent) field).getText();

        if (field instanceof JSlider) return ((JSlider) field).getValue();

        if (field instanceof JColorChooser) return ((JColorChooser) field).getColor();

        // Scroll panes are unwrapped to their viewport view, recursively.
        if (field instanceof JScrollPane) 
            return getValueFor((JComponent) ((JScrollPane) field).getViewport().getView());
        
        // Custom components expose their value through ValueRetriever; an IOException is wrapped
        // unchecked.
        if (field instanceof ValueRetriever)
        {
            try { return ((ValueRetriever) field).getRelevantValue(); }
            catch (RuntimeException ex) { throw ex; }
            catch (IOException ex) { throw new RuntimeException(ex); }
        }
                
        throw new IllegalArgumentException("unsupported JComponent: " + field.getClass());
    }
    
    /**
     * Mirrors getValueFor with the same branch order. The casts need matching types, for example a
     * non-null Boolean for a JCheckBox and an Integer for a JSlider, or a ClassCastException or an
     * unboxing NullPointerException follows. Plain text components get value.toString(), and null
     * clears them.
     */
    public void setValueFor(Object value, JComponent field) 
            throws IllegalArgumentException, ClassCastException
    {        
        if (field instanceof JCheckBox) ((JCheckBox) field).setSelected((Boolean) value);

        else if (field instanceof JComboBox) ((JComboBox) field).setSelectedItem(value);

        else if (field instanceof JSpinner) ((JSpinner) field).setValue(value);

        else if (field instanceof JFormattedTextField) 
            ((JFormattedTextField) field).setValue(value);
        
        else if (field instanceof JTextComponent) 
            ((JTextComponent) field).setText(value == null ? null : value.toString());

        else if (field instanceof JSlider) ((JSlider) field).setValue((Integer) value);

        else if (field instanceof JColorChooser) ((JColorChooser) field).setColor((Color) value);

        else if (field instanceof JScrollPane) 
            setValueFor(value, (JComponent) ((JScrollPane) field).getViewport().getView());
        
        else if (field instanceof ValueSetter)
        {
            // ValueSetter components receive the value unchanged; checked exceptions are wrapped.
            try { ((ValueSetter) field).setRelevantValue(value); }
            catch (RuntimeException ex) { throw ex; }
            catch (Exception ex) { throw new RuntimeException(ex); }
        }
        else throw new IllegalArgumentException("unsupported JComponent: " + field.getClass());
    }
    
    /**
     * Applies setEditable to each component in turn; an unsupported component throws and leaves
     * the ones after it unchanged.
     */
    public void setEditable(boolean flag, Component...comp)
    {
        for (Component c : comp)
            setEditable(c, flag);
    }
    
    /**
     * EditableComponent is tested first so custom components decide for themselves; text
     * components toggle editability, while check boxes, combo boxes, spinners, sliders and colour
     * choosers are enabled or disabled instead. Scroll panes and Wrapped objects are unwrapped,
     * and a Wrapped that does not hold a Component is skipped without error.
     */
    public void setEditable(Component c, boolean flag)
    {
        if (c instanceof EditableComponent)
            ((EditableComponent) c).setEditable(flag);
        else if (c instanceof JScrollPane)
            setEditable(((JScrollPane) c).getViewport().getView(), flag);
        else if (c instanceof JCheckBox)
            ((JCheckBox) c).setEnabled(flag);
        else if (c instanceof JComboBox)
            ((JComboBox) c).setEnabled(flag);
        else if (c instanceof JSpinner)
            ((JSpinner) c).setEnabled(flag);
        else if (c instanceof JTextComponent)
            ((JTextComponent) c).setEditable(flag);
        else if (c instanceof JSlider)
            ((JSlider) c).setEnabled(flag);
        else if (c instanceof JColorChooser)
            ((JColorChooser) c).setEnabled(flag);        
        else if (c instanceof Wrapped)
        {
            Object obj = ((Wrapped) c).unwrap();
            if (obj instanceof Component)
                setEditable((Component) obj, flag);
        }        
        else
            throw new IllegalArgumentException("don't know how to change editable status: " + c.toString());
    }
    
    /**
     * Installs the same runnable on every listed component.
     */
    public void installChangeListener(Runnable r, Component...cs)
    {
        for (Component c : cs)
            installChangeListener(c, r);
    }

    public void installChangeListener(
            Component comp, Runnable r)
    {
        // Adapts the runnable to a Task through Misc.asTask and delegates with no fallback
        // property.
        installChangeListener(comp, Misc.asTask(r));
    }
    
    public void installChangeListener(
            Component comp, final Task<? extends RuntimeException> task) 
                throws IllegalArgumentException
    {
        installChangeListener(comp, task, null);
    }
    
    public void installChangeListener(
            Component comp, Runnable r, String changeProperty)
    {
        installChangeListener(comp, Misc.asTask(r), changeProperty);
    }
    
    /**
     * Attaches a listener that runs task on each change the component reports, with the branch
     * chosen by runtime type in order. changeProperty is used only as a last resort for otherwise
     * unknown components; without it they cause an IllegalArgumentException.
     */
    public void installChangeListener(
            Component comp, final Task<? extends RuntimeException> task, String changeProperty) 
                throws IllegalArgumentException
    {
        // These three listener objects cover the action, change and property-change cases below;
        // each branch uses the one its component supports.
        ActionListener al = new ActionListener() 
        { public void actionPerformed(ActionEvent ev) { task.runTask(); } };
        
        ChangeListener cl = new ChangeListener() 
        { public void stateChanged(ChangeEvent ev) { task.runTask(); } };            
        
        PropertyChangeListener pcl = new PropertyChangeListener()
        { public void propertyChange(PropertyChangeEvent ev) { task.runTask(); } };
        
        // A file field is handled through its inner text field, with "value" as that field's
        // fallback property.
        if (comp instanceof JFileField)
            installChangeListener(
                ((JFileField) comp).getJTextField(), 
                task, "value");
        else if (comp instanceof JCheckBox)
            ((JCheckBox) comp).addActionListener(al);
        else if (comp instanceof JRadioButton)
        {
            ((JToggleButton) comp).addItemListener(new ItemListener()
            {
                // Item events fire on both selection and deselection, so task also runs when the
                // radio button is turned off.
                @Override
                public void itemStateChanged(ItemEvent ev) { task.runTask(); }
            });
        }
        else if (comp instanceof JComboBox)
            ((JComboBox) comp).addActionListener(al);
        else if (comp instanceof JSpinner)
            ((JSpinner) comp).addChangeListener(cl);
        else if (comp instanceof JSlider)
            ((JSlider) comp).addChangeListener(cl);
        else if (comp instanceof JColorChooser)
            ((JColorChooser) comp).getSelectionModel().addChangeListener(cl);
        else if (comp instanceof JTextComponent)    
        {    
            // Text edits are observed on the component's document, not on the component itself.
            DocumentAdapter da = new DocumentAdapter(true)
            {
                @Override
                public void documentUpdated(DocumentEvent ev) { task.runTask(); }
            };
            
            ((JTextComponent) comp).getDocument().addDocumentListener(da);
            if (comp instanceof JFormattedTextField)
                da.add((JFormattedTextField) comp);
        }            
        else if (comp instanceof JDateTimeChooser)
            ((JDateTimeChooser) comp).addChangeListener(cl);
        else if (comp instanceof JTagsField)
            comp.addPropertyChangeListener("value", pcl);
        else if (comp instanceof JScrollPane)
            installChangeListener(((JScrollPane) comp).getViewport().getView(), task);
        else if (comp instanceof JPropertyEditor)
            comp.addPropertyChangeListener("value", pcl);
        else if (comp instanceof JCategoryField)
            comp.addPropertyChangeListener("value", pcl);
        else if (comp instanceof JImagePanel)
            comp.addPropertyChangeListener("image", pcl);
        else if (comp instanceof JTable)
        {
            // Tables and lists are watched through the model they hold at this moment; a model set
            // later with setModel is not watched.
            TableModel model = ((JTable) comp).getModel();
            model.addTableModelListener(
                new TableModelListener()
            { 
                public void tableChanged(TableModelEvent e) 
                { task.runTask(); } 
            });
        }
        else if (comp instanceof JYouTubeField)
            comp.addPropertyChangeListener("value", pcl);
        else if (comp instanceof JEnumField)
            comp.addPropertyChangeListener("value", pcl);
        else if (comp instanceof JList)
        {
            ((JList) comp).getModel().addListDataListener(new ListDataListener()
            {
                // Removals, additions and content changes in the list model all run task.
                public void intervalRemoved(ListDataEvent e)
                { task.runTask(); }

                public void intervalAdded(ListDataEvent e)
                { task.runTask(); }

                public void contentsChanged(ListDataEvent e)
                { task.runTask(); }
            });
        }
        else if (changeProperty != null) 
            comp.addPropertyChangeListener(changeProperty, pcl);
        else throw new IllegalArgumentException("unsupported component: " + comp.getClass());
    }
    
    /*
     * Form
     */
    public static <T> T extractInterface(Component comp, Class<T> type)
    {
        // Returns comp itself unwrapped to type or, for a container, the first component in its
        // tree that Misc.unwrap turns into type; null when there is none.
        if (comp instanceof Container)
        {
            LinkedList<Container> list = new LinkedList<>();
            list.add((Container) comp);
            return extractInterface(list, type);
        }
        else
            return Misc.unwrap(comp, type);
    }
    
    /**
     * Breadth-first search: the queue holds containers whose children still have to be examined.
     * Each child is tested as soon as it is listed and containers among them are queued for their
     * own children, so the match nearest the root is found first.
     */
    private static <T> T extractInterface(LinkedList<Container> components, Class<T> type)
    {                        
        while (!components.isEmpty())
        {
            Container c = components.getFirst();
            T t = Misc.unwrap(c, type);

            if (t != null) return t;
            else
                for (int i = 0; i < c.getComponentCount(); i++)
                {
                    Component comp = c.getComponent(i);

                    t = Misc.unwrap(comp, type);
                    if (t != null) return t;

                    if (comp instanceof Container)
                        components.add((Container) comp);
                }

            // The head is removed only after its children are queued; this is what moves the loop
            // forward.
            components.removeFirst();
        }            

        return null;
    }
    
    /**
     * Wraps the fixed default value in a Placeholder that serves as the retriever.
     */
    public static Object getFormValue(
            final Form form, Object defaultValue, String dialogTitle)
                throws IOException
    {
        return getFormValue(form, new Placeholder(defaultValue), dialogTitle);
    }
    
    /**
     * Returns the value to proceed with, or null when the user aborts or validation fails. A dirty
     * form first offers to save: Yes returns whatever performSaveAction gives, No validates and
     * reads the retriever without saving, and Cancel or closing the prompt aborts.
     */
    public static Object getFormValue(
            final Form form, 
            final ValueRetriever<?> retriever,
            String dialogTitle)
                throws IOException
    {        
        Object value = null;
        
        if (form != null && form.isDirty())
        {
            int answer = JOptionPane.showConfirmDialog(
                    form.getFormComponent(), 
                    Menus.language().getObject("save changes before proceeding?"),
                    dialogTitle,
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            
            if (answer == JOptionPane.YES_OPTION)
                value = form.performSaveAction();
            else if (answer == JOptionPane.NO_OPTION)
            {
                try
                {
                    form.getFormValidator().validateForm(form.getFormComponent());
                    value = retriever.getRelevantValue();
                }
                catch (FormValidationWarning ex)
                {
                    // On a validation warning, the offending component is brought to the front,
                    // the warning is shown on the form and null is returned so the caller stops.
                    if (ex.getErrorComponent() != null)
                        Menus.bringToFront(ex.getErrorComponent());

                    Menus.showWarning(ex.getForm(), ex);
                    return null;
                }
            }
            else
                return null; //abort                
        }
        else
        {
            // A form that is not dirty is validated before its value is read; with no form at all,
            // the retriever is read directly.
            if (form != null)
            {
                try
                {
                    form.getFormValidator().validateForm(form.getFormComponent());
                    value = retriever.getRelevantValue();
                }
                catch (FormValidationWarning ex)
                {
                    if (ex.getErrorComponent() != null)
                        Menus.bringToFront(ex.getErrorComponent());

                    Menus.showWarning(ex.getForm(), ex);
                    return null;
                }
            }
            else value = retriever.getRelevantValue();
        }
        
        return value;
    }
    
    /**
     * Whitespace-only text becomes null, but any other text is returned untrimmed, so "  a " stays
     * "  a ".
     */
    public static String nullForEmpty(String text)
    {
        return (text == null ? null : (text.trim().isEmpty() ? null : text));
    }
    
    public static boolean isNotEmpty(String text)
    {
        return !Strings.isEmpty(text);
    }
}
