package com.lanrerel.db;

import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.Filter;
import com.lanrerel.util.IterationException;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.Processor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Convenience class that can be extended. The finalizer is implemented to call {@link #close()} to make sure that an enumeration
 * is closed when or before it is discarded by the GC. Since the finalizer can not be guaranteed to be called there is no
 * guarantee that {@link #close()} is called in all cases.
 */
public abstract class AbstractDBEnumeration<T extends DBEntry> extends AbstractIterator<T> implements DBEnumeration<T> {

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    /**
     * Wraps an enumeration and provides a filter feature.
     *
     * @param i the native enumeration must not be null
     * @param filter the filter to apply; if null the data is not filtered
     */
    public static <E extends DBEntry> AbstractDBEnumeration<E> filter(final DBEnumeration<E> i, Filter<? super E> filter) {
        AbstractDBEnumeration<E> ai
                = new AbstractDBEnumeration<E>() {

            @Override
            protected E getNextElement() throws Exception {
                if (!i.hasMoreElements()) {
                    stopIteration();
                    throw
                            new RuntimeException("this should never surface");
                }
                return i.nextElement();
            }

            @Override
            public void close() throws IOException {
                i.close();
            }
        };
        ai.setFilter(filter);
        ai.setAllowNull(true);
        ai.setPropagateException(true);
        return ai;
    }

    /**
     * Wraps an iterator and returns a DBEnumeration. No additional handling is done. The close method only marks the
     * enumeration as closed (no exception).
     */
    public static <T extends DBEntry> DBEnumeration<T> wrap(final Iterator<T> i) {
        return wrap(enumerate(i));
    }

    /**
     * Wraps an enumeration and returns a DBEnumeration; a DBEnumeration is returned as is. No additional handling is done.
     * The close method only marks the enumeration as closed (no exception).
     */
    public static <T extends DBEntry> DBEnumeration<T> wrap(final Enumeration<T> e) {
        if (e instanceof DBEnumeration) {
            return (DBEnumeration<T>) e;
        }
        return new DBEnumeration<T>() {

            boolean closed = false;

            @Override
            public void close() throws DatabaseException {
                closed = true;
            }

            @Override
            public boolean hasMoreElements() {
                if (closed) {
                    return false;
                }
                return e.hasMoreElements();
            }

            @Override
            public T nextElement() {
                if (closed) {
                    throw
                            new NoSuchElementException();
                }
                return e.nextElement();
            }
        };
    }

    public static <E extends DBEntry> DBEnumeration<E> monitor(final DBEnumeration<E> i, final Monitor monitor) {
        return new DBEnumeration<E>() {

            @Override
            public void close() throws IOException {
                i.close();
            }

            @Override
            public boolean hasMoreElements() {
                if (monitor != null && monitor.disabled()) {
                    try {
                        i.close();
                    } catch (IOException ignore) {
                    }
                    return false;
                }
                return i.hasMoreElements();
            }

            @Override
            public E nextElement() {
                if (monitor != null) {
                    monitor.increment();
                }
                return i.nextElement();
            }
        };
    }

    /**
     * Applies the given processor to each element of the given enumeration.
     */
    public static <T extends DBEntry, E extends Exception> DBEnumeration<T> processDB(final DBEnumeration<T> e, final Processor<T, E> p) {
        return new DBEnumeration<T>() {

            @Override
            public void close() throws IOException {
                e.close();
            }

            @Override
            public boolean hasMoreElements() {
                return e.hasMoreElements();
            }

            @Override
            public T nextElement() {
                try {
                    return p.process(e.nextElement());
                } catch (Exception ex) {
                    throw new IterationException(ex);
                }
            }
        };
    }

    public static <T extends DBEntry, X extends T, Y extends T> DBEnumeration<T> add(
            final DBEnumeration<X> e1, final DBEnumeration<Y> e2) {
        return new DBEnumeration<T>() {

            @Override
            public boolean hasMoreElements() {
                if (e1.hasMoreElements()) {
                    return true;
                }
                return e2.hasMoreElements();
            }

            @Override
            public T nextElement() {
                return e1.hasMoreElements() ? e1.nextElement() : e2.nextElement();
            }

            @Override
            public void close() throws IOException {
                try {
                    e2.close();
                } finally {
                    e1.close();
                }
            }
        };
    }

    /**
     * Returns an enumerations that enumerates no elements.
     */
    public static <T extends DBEntry> DBEnumeration<T> emptyDBEnumeration() {
        return new DBEnumeration<T>() {

            @Override
            public void close() throws DatabaseException {
            }

            @Override
            public boolean hasMoreElements() {
                return false;
            }

            @Override
            public T nextElement() {
                throw new NoSuchElementException();
            }
        };
    }
}
