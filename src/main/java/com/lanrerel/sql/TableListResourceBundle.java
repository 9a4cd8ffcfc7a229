package com.lanrerel.sql;

import com.lanrerel.util.Refreshable;
import com.lanrerel.util.SoftHolder;
import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A resource bundle that keeps its key-value pairs in a database table.<p />
 * The contents of the object are refreshed every time the refreshContent() function is invoked.
 * 
 */
public class TableListResourceBundle extends ResourceBundle implements Refreshable {
    protected Connection con;
    protected String tableName, keyFieldName, valueFieldName;

    /**
     * The retriever may only throw IOException, so SQL failures are wrapped. The soft holder
     * reloads through loadData when asked to refresh.
     */
    private SoftHolder<Object[][]> holder = new SoftHolder<Object[][]>(new ValueRetriever<Object[][]>() {
        @Override
        public Object[][] getRelevantValue() throws IOException {
            try {
                return loadData();
            }
            catch (SQLException ex) {
                throw new IOException(ex);
            }
        }
    });

    /**
     * Creates a new TableListResourceBundle that will read key-value pairs from the named table and field names via the given Connection.
     * @param con the Connection to the database
     * @param tableName the name of the data table
     * @param keyFieldName the name of the key field
     * @param valueFieldName the name of the value field
     * @throws InstantiationException if refreshContent throws an IOException
     */
    public TableListResourceBundle(Connection con, String tableName, String keyFieldName, String valueFieldName) throws InstantiationException {
        this.con=con;
        this.tableName=tableName;
        this.keyFieldName=keyFieldName;
        this.valueFieldName=valueFieldName;
        try {
            // Data is loaded eagerly, so a bad connection, table or column fails at construction.
            refreshContent();
        }
        catch (IOException ex) {
            InstantiationException iex= new InstantiationException(ex.getMessage());
            // InstantiationException has no constructor taking a cause, so the cause is attached
            // afterwards.
            iex.initCause(ex);
            throw iex;
        }
    }

    @Override
    public synchronized void refreshContent() throws IOException {
        holder.refreshContent();
    }

    protected Object[][] loadData() throws SQLException {
        final HashMap<String, Object> map=new HashMap<String, Object>();

        Statement st=null;
        try {
            final ConnectionHelper helper=new ConnectionHelper(con);
            st=con.createStatement();
            final String q="select "+helper.escape(keyFieldName)+", "+helper.escape(valueFieldName)+" from "+helper.escape(tableName);
            final ResultSet rs=st.executeQuery(q);
            while (rs.next()) {
                final String key=rs.getString(keyFieldName);
                // Rows with a null key or a null value are skipped. With duplicate keys, the last
                // row read wins.
                if (key==null) continue;
                final Object value=rs.getObject(valueFieldName);
                if (value==null) continue;
                map.put(key, value);
            }
            // The map is converted into the key/value pairs that getContents returns, in hash
            // order.
            Object[][] newc=new Object[map.size()][2]; int i=0;
            for (String key: map.keySet()) {
                newc[i][0]=key; newc[i++][1]=map.get(key);
            }
            return newc;
        }
        finally {
            // Close failures are swallowed so they cannot hide an exception thrown by the query.
            // Closing the statement also closes its result set.
            try {
                if (st!=null) st.close();
            }
            catch (SQLException ignore) {}
        }
    }

    public Connection getConnection() {
        return con;
    }

    protected Object[][] getContents() {
        // getContents cannot throw checked exceptions, so load failures surface as a
        // RuntimeException.
        try {
            return holder.getRelevantValue();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Lookups and keys are read from the current contents each time, so they follow refreshContent.
     */
    @Override
    public Object handleGetObject(String key) {
        if (key==null) throw new NullPointerException();
        for (Object[] pair: getContents()) {
            if (key.equals(pair[0])) return pair[1];
        }
        return null;
    }

    @Override
    protected Set<String> handleKeySet() {
        final HashSet<String> keys=new HashSet<String>();
        for (Object[] pair: getContents()) keys.add((String)pair[0]);
        return keys;
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(keySet());
    }
}
