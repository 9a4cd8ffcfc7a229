package com.lanrerel.util.table;

import java.awt.Color;

import javax.swing.JColorChooser;

/**
 * This editor allows to use a color chooser to edit color values.
 *
 *
 *
 */
public class ColorDialogCellEditor extends AbstractDialogCellEditor<Color> {

    private static final long serialVersionUID = -193783086351037274L;

    /**
     * Creates a new color dialog cell editor.
     *
     */
    public ColorDialogCellEditor() {
        // The color chooser is the dialog content. The cell value preloads it, and its selected
        // color becomes the editor value.
        super(new JColorChooser());
    }

    @Override
    public Color getRelevantValue() {
        return ((JColorChooser) this.dialogComponent).getColor();
    }

    @Override
    public void setRelevantValue(Color c) throws Exception {
        ((JColorChooser) this.dialogComponent).setColor(c);
    }

}
