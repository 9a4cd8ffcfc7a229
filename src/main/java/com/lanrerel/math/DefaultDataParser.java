package com.lanrerel.math;

import com.lanrerel.util.PatternExtractor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Default data parser with named axes, each backed by a pattern extractor.
 *
 */
public class DefaultDataParser<T> implements DataParser<T> {
    private final PatternExtractor<? super T, ? extends Number> numberExtractor;
    private final ArrayList<String> list = new ArrayList<String>();
    private final Hashtable<String, PatternExtractor<? super T, ?>> map = new Hashtable<String, PatternExtractor<? super T, ?>>();
    private final Hashtable<String, Class<?>> types = new Hashtable<String, Class<?>>();
    private boolean flag;

    /**
     * Creates a parser whose number extractor throws an
     * <code>UnsupportedOperationException</code> when used.
     */
    public DefaultDataParser() {
        this(new PatternExtractor<Object, Number>() {
            @Override
            public Number extractPattern(final Object originalObject) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Creates an empty parser that uses <code>numberExtractor</code> to extract
     * the number from the data.
     *
     * @param numberExtractor
     *            the number extractor
     */
    public DefaultDataParser(
            final PatternExtractor<? super T, ? extends Number> numberExtractor) {
        this.numberExtractor = numberExtractor;
    }

    public DefaultDataParser(
            final PatternExtractor<? super T, ? extends Number> numberExtractor,
                    final DefaultDataParser<T> parser) {
        this(numberExtractor);
        synchronized(parser) {
            list.addAll(parser.list);
            map.putAll(parser.map);
            types.putAll(parser.types);
        }
    }

    public <P> void addAxis(final String name, final PatternExtractor<? super T, P> pe)
            throws IllegalArgumentException, IllegalStateException {
        addAxis(name, pe, null);
    }

    /**
     * Defines an axis for this parser. The parser must not already be in use.
     *
     * @param <P>
     *            the result type of the pattern extractor
     * @param name
     *            the name of the axis
     * @param pe
     *            the algorithm to use to extract map domains and values from
     *            the original data
     * @param type
     *            the result type of the pattern extractor
     *
     * @throws IllegalStateException
     *             if the parser has already been used
     * @throws IllegalArgumentException
     *             if the parser already includes an axis by the name specified
     *             by <code>name</code>
     */
    public synchronized <P> void addAxis(final String name, final PatternExtractor<? super T, P> pe,
            final Class<P> type) throws IllegalStateException, IllegalArgumentException {
        if(flag) throw new IllegalStateException("parser already in use");
        if(map.containsKey(name)) throw new IllegalArgumentException("axis name already exists");
        map.put(name, pe);
        types.put(name, type==null?Object.class:type);
        list.add(name);
    }

    @Override
    public synchronized Object extractAxisValue(final T entry, final int axis) {
        flag = true;
        return map.get(list.get(axis)).extractPattern(entry);
    }

    @Override
    public synchronized Number extractNumber(final T entry) {
        flag = true;
        return numberExtractor.extractPattern(entry);
    }

    @Override
    public synchronized int getAxisCount() {
        flag = true;
        return list.size();
    }

    @Override
    public synchronized String getAxisName(final int axis) {
        flag = true;
        return list.get(axis);
    }

    @Override
    public synchronized Class<?> getAxisType(final int axis) {
        flag = true;
        Class<?> type = types.get(list.get(axis));
        return type==null?Object.class:type;
    }
}
