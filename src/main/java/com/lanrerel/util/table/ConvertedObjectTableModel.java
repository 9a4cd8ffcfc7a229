package com.lanrerel.util.table;

import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.Converter;

import java.io.IOException;

/**
 * This class is an ObjectTableModel wrapper that allows to generically convert
 * rows.
 *
 *
 *
 */
public class ConvertedObjectTableModel<X, T> extends TableModelWrapper
        implements ObjectTableModel<T> {

    private Converter<X, T> converter;

    /**
     * Creates a new ConvertedObjectTableModel wrapping the specified table
     * model.
     *
     * @param model the table model wrap
     * @param converter the converter to use
     */
    public ConvertedObjectTableModel(ObjectTableModel<X> model,
            Converter<X, T> converter) {
        super(model);
        this.converter = converter;
    }

    @Override
    public ObjectTableModel<X> unwrap() {
        // This holds for the model given to the constructor, which must be an ObjectTableModel.
        return (ObjectTableModel<X>) super.unwrap();
    }

    @Override
    public void refreshContent() throws IOException {
        unwrap().refreshContent();
    }

    @Override
    public T getRowValue(int row) {
        // Rows convert forward when read. getRowFor and setRowValues convert back, so they need a
        // converter whose convertBack works.
        return this.converter.convert(unwrap().getRowValue(row));
    }

    @Override
    public int getRowFor(T entry) {
        return unwrap().getRowFor(this.converter.convertBack(entry));
    }

    @Override
    public void setRowValues(Iterable<? extends T> updatedList)
            throws UnsupportedOperationException {
        // Each new row is converted back to X before the wrapped model receives it.
        unwrap().setRowValues(AbstractIterator.asIterable(
                AbstractIterator.convert(updatedList.iterator(),
                Converter.Adapter.toExtractor(
                Converter.Adapter.reverse(this.converter)))));
    }
}
