package com.lanrerel.db;

import com.lanrerel.util.Converter;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.table.FormattedCellRenderer;

import java.text.Format;
import java.util.Hashtable;

/**
 * This interface implements a way to map
 * entry classes to object references and vice versa.
 */
public interface EntryClassMapper {

    /**
     * This class implements a simple convention where every
     * reference type is the class itself.
     */
    public static final EntryClassMapper DEFAULT_MAPPER = new EntryClassMapper() {

        /**
         * Returns the input
         * @param referenceType - the input object
         * @return the same object as <code>Class&lt;? extends DBEntry&gt;</code>
         * @throws ClassNotFoundException if not an instance of <code>Class</code> or not a DBEntry class
         */
        @Override
        @SuppressWarnings("unchecked")
        public Class<? extends DBEntry> objectToEntryClass(Object referenceType) throws ClassNotFoundException {
            // A null reference maps to a null class instead of failing, so null passes through
            // both directions unchanged.
            if (referenceType == null)
                return null;
            if (!(referenceType instanceof Class))
                throw new ClassNotFoundException("class object expected but not found");
            // Any Class object passes the instanceof test; only DBEntry subtypes get through here,
            // which is what keeps the unchecked cast below valid.
            if (!DBEntry.class.isAssignableFrom((Class<?>) referenceType))
                throw new ClassNotFoundException("not a DBEntry class, sorry");
            return (Class<? extends DBEntry>) referenceType;
        }

        /**
         * Returns the input
         * @param resourceClass the class
         * @return the same object
         * @throws ClassCastException if the class is not a DBEntry
         */
        @Override
        public Object entryClassToObject(Class<? extends DBEntry> resourceClass) {
            // The generic bound is not enforced at runtime, so raw callers can pass any class.
            // Unlike STRING_MAPPER, null is not accepted here: isAssignableFrom throws
            // NullPointerException.
            if (!DBEntry.class.isAssignableFrom(resourceClass))
                throw new ClassCastException();
            return resourceClass;
        }

        @Override
        public String getLabelFor(Class<?> entryClass) {
            // getSimpleName returns an empty string for anonymous classes; STRING_MAPPER handles
            // that case and this mapper does not.
            return entryClass.getSimpleName();
        }

        @Override
        public String setLabelFor(Class<?> entryClass, String label)
                throws UnsupportedOperationException {
            // Labels are fixed to the simple name; use an Adapter to set custom labels.
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Uses the class-name as reference string.
     */
    public static final EntryClassMapper STRING_MAPPER = new EntryClassMapper() {

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Class<? extends DBEntry> objectToEntryClass(Object referenceType) throws ClassNotFoundException {
            if (referenceType == null) {
                return null;
            }
            if (!(referenceType instanceof String)) {
                throw new ClassNotFoundException("this mapper cannot convert from a non-String value: "
                        + referenceType.getClass().toString());
            }
            // Unknown names propagate as ClassNotFoundException from Class.forName.
            Class<?> c = Class.forName((String) referenceType);
            if (!DBEntry.class.isAssignableFrom(c)) {
                throw new ClassNotFoundException("not a DBEntry class: " + c.toString());
            }
            // The raw cast is sound because of the assignability check just above.
            return (Class) c;
        }

        @Override
        public String entryClassToObject(Class<? extends DBEntry> resourceClass) {
            if (resourceClass == null) {
                return null;
            }
            if (!DBEntry.class.isAssignableFrom(resourceClass)) {
                throw new ClassCastException();
            }
            // getName gives the binary name, such as "de.test.mapping.MyEntryClass" or
            // "a.Outer$Inner", which Class.forName accepts. That makes objectToEntryClass the
            // exact inverse.
            return resourceClass.getName();
        }

        @Override
        public String getLabelFor(Class<?> entryClass) {
            // Anonymous classes have an empty simple name, so walk up to the first named
            // superclass. An anonymous subclass of MyEntryClass is labelled "MyEntryClass". An
            // anonymous class always has a superclass and Object has a non-empty name, so the loop
            // ends.
            String name = entryClass.getSimpleName();
            while (name == null || name.length() == 0) {
                entryClass = entryClass.getSuperclass();
                assert entryClass != null;
                name = entryClass.getSimpleName();
            }
            return name;
        }

        @Override
        public String setLabelFor(Class<?> entryClass, String label)
                throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Converts an entry class to an object that must only consist of
     * <i>Serializable</i> and <i>Immutable</i> data.
     * The reference type must be an object that constitutes a unique and
     * unambiguous reference to the entry class.
     * @param resourceClass the entry class
     * @return the reference type
     */
    Object entryClassToObject(Class<? extends DBEntry> resourceClass);

    /**
     * Converts a reference type to the respective entry class.
     * @param referencePath the reference type
     * @return the entry class
     * @throws ClassNotFoundException
     */
    Class<? extends DBEntry> objectToEntryClass(Object referencePath) throws ClassNotFoundException;

    /**
     * Determines the user visible label of the input entry class.
     * 
     * @param entryClass the resource entry class
     * @return the label of the entry class
     */
    String getLabelFor(Class<?> entryClass);

    /**
     * Sets the user visible label of the input entry class. These labels are typically used in
     * GUI-type places like in some <i>JCombobox</i> and the respective <code>ListCellRenderers</code>. But
     * they can also be used whenever a non-mnemonical representation is more desirable. Note that this
     * self-defined label allows setting of languaged names in the application.
     * <p>
     * By default, the simple name of the associated entry class is used, i.e. something like <code>MyEntryClass</code>
     * for the class <code>de.test.mapping.MyEntryClass</code>.
     * </p>
     *
     * @param label the new label of the class
     * @param entryClass the associated entry class
     * @throws UnsupportedOperationException if this feature is not supported by the mapper
     * @return the previous mapping
     */
    String setLabelFor(Class<?> entryClass, String label) throws UnsupportedOperationException;

    /**
     * This class maps class objects to an arbitrary set of objects altrough <code>Strings</code> are most popular.
     */
    public class Adapter implements EntryClassMapper {

        /**
         * Hashtable synchronizes each get and put, so getLabelFor can read without taking the lock
         * that setLabelFor holds.
         */
        private final Hashtable<Class<?>, String> labels = new Hashtable<Class<?>, String>();
        private EntryClassMapper defaultMapper;

        /**
         * Uses the default mapper.
         * @see EntryClassMapper#STRING_MAPPER
         */
        public Adapter() {
            // Reference conversion defaults to class-name strings.
            this(STRING_MAPPER);
        }

        /**
         * @param defaultMapper the default mapper
         * @throws NullPointerException
         */
        public Adapter(EntryClassMapper defaultMapper) {
            if (defaultMapper == null)
                throw new NullPointerException();
            this.defaultMapper = defaultMapper;
        }

        @Override
        public Object entryClassToObject(Class<? extends DBEntry> resourceClass) {
            // Reference conversion is always delegated; this class only holds labels.
            return defaultMapper.entryClassToObject(resourceClass);
        }

        @Override
        public Class<? extends DBEntry> objectToEntryClass(Object referenceType) throws ClassNotFoundException {
            return defaultMapper.objectToEntryClass(referenceType);
        }

        /**
         * @param entryClass the resource entry class
         * @return <code>labels.get(entryClass)</code>, or the default mapper's label if none is set
         */
        @Override
        public String getLabelFor(Class<?> entryClass) {
            // A label set here overrides the default mapper's label.
            String label = labels.get(entryClass);
            if (label != null)
                return label;
            return defaultMapper.getLabelFor(entryClass);
        }

        @Override
        public synchronized String setLabelFor(Class<?> entryClass, String label) {
            // A null label removes the custom label so the default mapper's label applies again.
            // Both branches return the previous custom label, or null if there was none.
            if (label == null)
                return labels.remove(entryClass);
            return labels.put(entryClass, label);
        }

        /**
         * The renderer accepts null, Class objects, and reference objects that ecm can resolve.
         */
        public static FormattedCellRenderer getRenderer(final EntryClassMapper ecm) {
            Format format = FormattedCellRenderer.toFormat(
                new PatternExtractor<Object, String>() {

                    @Override
                    public String extractPattern(final Object originalObject) {
                        if (originalObject == null)
                            return "[null]";
                        else if (originalObject instanceof Class)
                            return ecm.getLabelFor((Class<?>) originalObject);
                        else {
                            try {
                                // References that ecm cannot resolve are shown by their own
                                // toString instead of failing the render.
                                return ecm.getLabelFor(ecm.objectToEntryClass(originalObject));
                            } catch (ClassNotFoundException ex) {
                                return originalObject.toString();
                            }
                        }
                    }
                });
            return new FormattedCellRenderer(format);
        }

        public static Converter<Class<? extends DBEntry>, Object> toConverter(final EntryClassMapper ecm) {
            return new Converter<Class<? extends DBEntry>, Object>() {

                @Override
                public Class<? extends DBEntry> convertBack(Object obj) {
                    try {
                        return ecm.objectToEntryClass(obj);
                    } catch (ClassNotFoundException ex) {
                        // Callers see an unchecked exception whose cause is the
                        // ClassNotFoundException.
                        throw new RuntimeException(ex);
                    }
                }

                @Override
                public Object convert(Class<? extends DBEntry> obj) {
                    // convert and convertBack are inverses exactly when ecm's two methods are.
                    return ecm.entryClassToObject(obj);
                }
            };
        }
    }
}
