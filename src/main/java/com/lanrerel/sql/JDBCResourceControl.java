package com.lanrerel.sql;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A control that generates <code>JDBCResourceBundle</code> and
 * <code>TableListResourceBundle</code> objects.
 * <p>
 * When not using the control that caches key-value pairs, then every access to a
 * key will produce a new query with the JDBC connection instance. The
 * <code>ResourceBundle</code>'s cache can be purged by calling
 * e.g.,{@link ResourceBundle#clearCache()}.
 */
public class JDBCResourceControl extends ResourceBundle.Control {
    private String controlFormat = "jdbc";
    private Connection con;
    private String keyColumn;
    private String valueBaseColumn;
    private boolean useCaching;

    /**
     * Constructor
     * 
     * @param con
     *            JDBC connection instance
     * @param keyColumn
     *            name of DB table's column that holds the keys
     * @param valueBaseColumn
     *            name of DB table's column that holds the values
     * @param useCaching
     *            whether to use caching
     * @see TableListResourceBundle
     */
    public JDBCResourceControl(Connection con, String keyColumn,
            String valueBaseColumn, boolean useCaching) {
        this.con = con;
        this.keyColumn = keyColumn;
        this.valueBaseColumn = valueBaseColumn;
        this.useCaching = useCaching;
    }

    @Override
    public Locale getFallbackLocale(String baseName, Locale l) {
        return null;
    }

    @Override
    public List<String> getFormats(String baseName) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(controlFormat);
        list.addAll(super.getFormats(baseName));
        return list;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale,
            String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        if (baseName == null || locale == null || format == null
                || loader == null) {
            throw new NullPointerException();
        }

        if (format.equals(controlFormat)) {
            if (useCaching) {
                return new TableListResourceBundle(con, baseName, keyColumn,
                        toBundleName(valueBaseColumn, locale));
            } else {
                return new JDBCResourceBundle(con, baseName, keyColumn,
                        toBundleName(valueBaseColumn, locale));
            }
        }

        return super.newBundle(baseName, locale, format, loader, reload);
    }
}
