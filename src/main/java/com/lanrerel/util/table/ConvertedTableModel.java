package com.lanrerel.util.table;

import com.lanrerel.util.Converter;
import com.lanrerel.util.Processor;

import javax.swing.table.TableModel;

/**
 * This class wraps an existing model and applies a specified processor to all
 * values in the table model.
 *
 *
 *
 */
public class ConvertedTableModel extends TableModelWrapper {

    private Converter<Object, Object> converter;

    /**
     * Creates a new ConvertedTableModel wrapping the specified table model.
     *
     * @param model the table model to wrap
     * @param processor the processor to use to modify the values
     */
    public ConvertedTableModel(TableModel model,
            final Processor<Object, ?> processor) {
        // A processor gives one-way conversion: values convert on read, but setValueAt throws
        // UnsupportedOperationException. Checked exceptions from the processor are wrapped in
        // RuntimeException, while unchecked ones pass through unchanged.
        this(model, new Converter<Object, Object>() {

            public Object convertBack(Object obj)
                    throws UnsupportedOperationException {
                throw new UnsupportedOperationException();
            }

            public Object convert(Object obj) {
                try {
                    return processor.process(obj);
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    /**
     * Creates a new ConvertedTableModel wrapping the specified table model.
     *
     * @param model the table model to wrap
     * @param converter the converter to use
     */
    public ConvertedTableModel(TableModel model,
            Converter<Object, Object> converter) {
        super(model);

        this.converter = converter;
    }

    /**
     * Returns the converter being used by this model.
     *
     * @return the converter being used by this model
     */
    public Converter<Object, Object> getConverter() {
        return this.converter;
    }

    @Override
    public synchronized Object getValueAt(int rowIndex, int columnIndex) {
        Object value = this.unwrap().getValueAt(rowIndex, columnIndex);

        // A null converter passes values through unchanged, both here and in setValueAt.
        if (this.converter != null) {
            value = this.converter.convert(value);
        }

        return value;
    }

    @Override
    public synchronized void setValueAt(Object value,
            int rowIndex,
            int columnIndex) {
        if (this.converter != null) {
            value = this.converter.convertBack(value);
        }

        this.unwrap().setValueAt(value, rowIndex, columnIndex);
    }
}
