package com.lanrerel.sql;

import com.lanrerel.Settings;
import com.lanrerel.ThirdParty;
import com.lanrerel.util.CipherKey;
import com.lanrerel.util.Factory;
import com.lanrerel.util.Processor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.Properties;

/**
 * Helper class for connecting to different types of SQL databases.
 *
 */
@ThirdParty("JDBC driver classes if used")
public class Connector implements Factory<Connection> {

    /**
     * Types of databases for connection.
     * <p/>
     * Please provide the classes for JDBC.
     */
    public enum DBType {

        /**
         * Constant names must match the "db.type" setting exactly, because
         * getConnectionFromProperties resolves it with valueOf, not with fromString.
         */
        MySQL, SQLServer, JavaDB, HSQLDB, SQLite, SAPDB, Firebird, ODBC;

        /**
         * Lenient lookup by substring of the lower-cased input. The first matching check wins, so
         * "ms-sqlserver" finds "lser" and gives SQLServer. Null or unmatched text gives null.
         */
        public static DBType fromString(String str) {
            if (str == null) {
                return null;
            }
            // Lower-casing makes every check case-insensitive, e.g. "HSQLDB" becomes "hsqldb" and
            // matches "hs".
            str = str.toLowerCase();
            if (str.contains("my")) {
                return MySQL;
            }
            if (str.contains("lser")) {
                return SQLServer;
            }
            if (str.contains("java")) {
                return JavaDB;
            }
            if (str.contains("hs")) {
                return HSQLDB;
            }
            if (str.contains("lite")) {
                return SQLite;
            }
            if (str.contains("sap")) {
                return SAPDB;
            }
            if (str.contains("fire")) {
                return Firebird;
            }
            if (str.contains("od")) {
                return ODBC;
            }
            return null;
        }
    }

    /**
     * JDBC-ODBC bridge driver shared by all ODBC and MDB methods.
     */
    public static final String ODBC_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
    /**
     * Protected and not final, so a subclass can point MySQL connections at another driver class.
     */
    protected String MYSQL_DRIVER_CLASS = "com.mysql.jdbc.Driver";
    /**
     * Only the default. setSQLServerDriver accepts just three class names, and
     * getSQLServerConnection builds a different URL form for each.
     */
    private String sqlServerDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private String propertiesPrefix = null;
    /**
     * Extra driver properties merged into Firebird, MySQL and default SQL Server connections.
     * getConnectionProperties hands out this object itself, so callers fill it in place.
     */
    private final Properties conProperties = new Properties();
    private CipherKey cipherKey;
    private boolean ssl;
    /**
     * Optional step that init applies to every new connection.
     */
    private Processor<Connection, SQLException> handler;

    public Connector() {
        this(null);
    }

    public Connector(String propertiesPrefix) {
        this.propertiesPrefix = propertiesPrefix;
    }

    /**
     * Factory entry point. The event is ignored and the connection is built from the global
     * Settings under the current prefix.
     */
    @Override
    public Connection createInstance(EventObject eo) throws Exception {
        return getConnectionFromSettings();
    }

    public boolean isUseSSL() {
        return ssl;
    }

    public synchronized void setUseSSL(boolean flag) {
        this.ssl = flag;
    }

    public Processor<Connection, SQLException> getHandler() {
        return handler;
    }

    public synchronized void setHandler(Processor<Connection, SQLException> handler) {
        this.handler = handler;
    }

    /**
     * Every connection getter passes its new connection through here. With a handler set, the
     * handler's return value replaces the connection, so it may wrap or swap it.
     */
    protected synchronized Connection init(Connection con) throws SQLException {
        if (handler != null) {
            return handler.process(con);
        }
        return con;
    }

    public CipherKey getCipherKey() {
        return cipherKey;
    }

    public synchronized void setCipherKey(CipherKey cipherKey) {
        this.cipherKey = cipherKey;
    }

    public String getPropertiesPrefix() {
        return propertiesPrefix;
    }

    public synchronized void setPropertiesPrefix(String propertiesPrefix) {
        this.propertiesPrefix = propertiesPrefix;
    }

    public Connection getConnectionFromSettings() throws SQLException, GeneralSecurityException {
        return getConnectionFromSettings(propertiesPrefix);
    }

    public Connection getConnectionFromSettings(String prefix) throws SQLException, GeneralSecurityException {
        return getConnectionFromProperties(prefix, Settings.getProperties());
    }

    /**
     * A "cipherKey" entry, prefixed like the other keys, builds a new CipherKey. For this call
     * only, it takes precedence over the key set on this instance.
     */
    public synchronized Connection getConnectionFromProperties(String prefix, Properties props) throws SQLException, GeneralSecurityException {

        CipherKey key = cipherKey;
        String keyPass = props.getProperty((prefix == null ? "" : prefix) + "cipherKey");
        if (keyPass != null) {
            key = new CipherKey(keyPass);
        }
        return getConnectionFromProperties(prefix, props, key);
    }

    /**
     * Resolution order is "db.odbc" first, then "db.driver.class" with "db.driver.url", then
     * "db.type" with server, name and optional port. Keys are the prefix plus a fixed suffix, so
     * prefix "main." reads "main.db.user" and a null prefix reads "db.user".
     */
    public synchronized Connection getConnectionFromProperties(String prefix, Properties props, CipherKey key) throws SQLException {

        if (prefix == null) {
            prefix = "";
        }
        String user = props.getProperty(prefix + "db.user");
        String password = props.getProperty(prefix + "db.password");
        // With a key, user and password are read in stored form and passed through key.get before
        // use. Without one they are used as read.
        if (key != null) {
            if (user != null) {
                user = key.get(user);
            }
            if (password != null) {
                password = key.get(password);
            }
        }

        // During this call the instance SSL flag holds the "db.ssl" value from props. The
        // finally block restores the old value whichever branch returns or throws.
        boolean sslFlag = ssl;
        ssl = Settings.isValueTrue(props.getProperty(prefix + "db.ssl"));
        try {
            String odbc = props.getProperty(prefix + "db.odbc");
            if (odbc != null) {
                if (user == null) {
                    return getODBCConnection(odbc);
                }
                return getODBCConnection(odbc, user, password);
            }

            String className = props.getProperty(prefix + "db.driver.class");
            String url = props.getProperty(prefix + "db.driver.url");
            if (className != null && url != null) {
                // Read from the global Settings, not from props. Only "true", ignoring case, asks
                // for a new instance of the driver class.
                boolean flag = Settings.getProperty(prefix + "db.driver.class.init", "false").equalsIgnoreCase("true");
                loadDriverClass(className, flag);
                // This branch calls DriverManager directly and passes the result through init.
                return init(DriverManager.getConnection(url, user, password));
            }

            String name = props.getProperty(prefix + "db.name");
            String typeString = props.getProperty(prefix + "db.type");
            String server = props.getProperty(prefix + "db.server");
            String port = props.getProperty(prefix + "db.port");
            // valueOf needs the exact constant name, such as "MySQL". A missing type throws
            // NullPointerException, and other text throws IllegalArgumentException.
            DBType type = DBType.valueOf(typeString);
            if (port == null) {
                return getConnection(type, server, name, user, password);
            }
            // A non-numeric port throws NumberFormatException.
            return getConnection(type, server, Integer.parseInt(port), name, user, password);
        } finally {
            ssl = sslFlag;
        }
    }

    public Properties getConnectionProperties() {
        return conProperties;
    }

    /**
     * JavaDB maps to the remote Derby client on port 1527 with create off. Embedded Derby is
     * reached only through the two- and four-argument getDerbyConnection. SQLite ignores server,
     * user and password. ODBC with a null or empty user connects without credentials.
     */
    public synchronized Connection getConnection(DBType type, String server, String dbname, String user, String password) throws SQLException {

        switch (type) {
            case SQLServer:
                return getSQLServerConnection(server, dbname, user, password);
            case MySQL:
                return getMySQLConnection(server, dbname, user, password);
            case HSQLDB:
                return getHsqldbConnection(server, dbname, user, password);
            case JavaDB:
                return getDerbyConnection(server, dbname, user, password, false);
            case SAPDB:
                return getSAPDBConnection(server, dbname, user, password);
            case Firebird:
                return getFirebirdConnection(server, dbname, user, password);
            case SQLite:
                return getSQLiteConnection(dbname);
            case ODBC:
                if (user == null || user.length() < 1) {
                    return getODBCConnection(dbname);
                }
                return getODBCConnection(dbname, user, password);
            default:
                throw new IllegalArgumentException("unknown type: " + type.toString());
        }
    }

    /**
     * Types without a port form, SQLite and ODBC, fall back to the portless overload, and the port
     * is dropped.
     */
    public synchronized Connection getConnection(DBType type, String server, int port, String dbname, String user, String password) throws SQLException {

        switch (type) {
            case SQLServer:
                return getSQLServerConnection(server, port, dbname, user, password);
            case MySQL:
                return getMySQLConnection(server, port, dbname, user, password);
            case HSQLDB:
                return getHsqldbConnection(server, port, dbname, user, password);
            case JavaDB:
                return getDerbyConnection(server, port, dbname, user, password, false);
            case SAPDB:
                return getSAPDBConnection(server, port, dbname, user, password);
            case Firebird:
                return getFirebirdConnection(server, port, dbname, user, password);
            default:
                return getConnection(type, server, dbname, user, password);
        }
    }

    /**
     * Without jar URLs, Class.forName initialises the class so a JDBC driver can register itself,
     * and initNewInstance also creates one instance. With jar URLs the class comes from a new
     * URLClassLoader, and an instance is registered wrapped in DriverWrapper because DriverManager
     * only hands out drivers whose class the caller's class loader can see. Failures other than
     * SQLException are rethrown as SQLException with the original as cause.
     */
    public synchronized Class<?> loadDriverClass(String driverClass, boolean initNewInstance, URL... driverJarUrls) throws SQLException {

        try {
            Class<?> c;
            if (driverJarUrls != null && driverJarUrls.length > 0) {
                URLClassLoader ucl = new URLClassLoader(driverJarUrls);
                c = Class.forName(driverClass, initNewInstance, ucl);
                Driver d = (Driver) c.newInstance();
                DriverManager.registerDriver(new DriverWrapper(d));
            } else {
                c = Class.forName(driverClass);
                if (initNewInstance) {
                    c.newInstance();
                }
            }
            return c;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            SQLException sx = new SQLException("Driver class cannot be initialized: " + driverClass);
            sx.initCause(ex);
            throw sx;
        }
    }

    /**
     * Creates a database connection to Firebird or Interbase databases.
     *
     * @param server
     * @param dbFileName
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getFirebirdConnection(String server, String dbFileName) throws SQLException {
        // Falls back to the stock Firebird administrator account.
        return getFirebirdConnection(server, dbFileName, "sysdba", "masterkey");
    }

    public Connection getFirebirdConnection(String server, String dbFileName, String user, String password) throws SQLException {
        // 3050 is the standard Firebird server port.
        return getFirebirdConnection(server, 3050, dbFileName, user, password);
    }

    public Connection getFirebirdConnection(String server, int port, String dbFileName, String user, String password) throws SQLException {
        loadDriverClass("org.firebirdsql.jdbc.FBDriver", false);
        // Firebird puts the port after a slash, e.g. server "db1", port 3050 and file
        // "/data/a.fdb" give "jdbc:firebirdsql:db1/3050:/data/a.fdb".
        String url = "jdbc:firebirdsql:" + server + "/" + port + ":" + dbFileName;

        Properties p = new Properties();
        p.putAll(conProperties);
        // Set after conProperties is copied, so these two override any entries there. Properties
        // rejects null values, so user and password must be non-null.
        p.setProperty("user", user);
        p.setProperty("password", password);
        return init(DriverManager.getConnection(url, p));
    }

    /**
     * Creates a database connection to SAPDB family databases.
     *
     * @param host
     * @param dbName
     * @param user
     * @param password
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getSAPDBConnection(String host, String dbName, String user, String password) throws SQLException {
        loadDriverClass("com.sap.dbtech.jdbc.DriverSapDB", false);
        String url = "jdbc:sapdb://" + host + "/" + dbName;
        Connection connection = DriverManager.getConnection(url, user, password);
        return init(connection);
    }

    /**
     * Creates a database connection to SAPDB family databases.
     *
     * @param host
     * @param port
     * @param dbName
     * @param user
     * @param password
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getSAPDBConnection(String host, int port, String dbName, String user, String password) throws SQLException {
        loadDriverClass("com.sap.dbtech.jdbc.DriverSapDB", false);
        String url = "jdbc:sapdb://" + host + ":" + port + "/" + dbName;

        Connection connection = DriverManager.getConnection(url, user, password);
        return init(connection);
    }

    /**
     * Creates a MySQL database connection, uses the Connector/J driver.
     *
     * @param host
     * @param dbName
     * @param login
     * @param password
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getMySQLConnection(String host, String dbName, String login, String password) throws SQLException {
        // 3306 is the standard MySQL port.
        return getMySQLConnection(host, 3306, dbName, login, password);
    }

    public Connection getMySQLConnection(String host, int port, String dbName, String login, String password) throws SQLException {
        loadDriverClass(MYSQL_DRIVER_CLASS, false);
        String url = "jdbc:mysql://" + host + ":" + port + "/" + dbName;
        Properties props = new Properties();
        props.put("user", login);
        props.put("password", password);
        // Makes Connector/J return null for all-zero DATETIME values instead of throwing.
        props.put("zeroDateTimeBehavior", "convertToNull");
        // Merged last, so conProperties can override user, password and zeroDateTimeBehavior.
        // Login and password must be non-null, since Properties rejects null values.
        props.putAll(conProperties);
        // create a connection to the database
        Connection connection = DriverManager.getConnection(url, props);
        return init(connection);
    }

    /**
     * Creates a connection to a MDB database. It uses the JDBC-ODBC bridge driver.
     *
     * @param mdbFile
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getMDBConnection(File mdbFile) throws SQLException {
        return getMDBConnection(mdbFile, null);
    }

    /**
     * Creates a connection to a MDB database with the given properties.
     * It uses the JDBC-ODBC bridge driver.
     *
     * @param mdbFile
     * @param props Connection properties for example for username and password
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getMDBConnection(File mdbFile, Properties props) throws SQLException {
        loadDriverClass(ODBC_DRIVER, false);
        String url = "jdbc:odbc:" + "Driver={Microsoft Access Driver (*.mdb)};DBQ=";
        url += mdbFile.toString();
        url += ";DriverID=22}";
        if (props == null) {
            return init(DriverManager.getConnection(url));
        }
        return init(DriverManager.getConnection(url, props));
    }

    /**
     * Creates a connection to a MDB database. It uses the JDBC-ODBC bridge driver.
     *
     * @param mdbFile
     * @param workGroupFile
     * @param user
     * @param password
     * @param props
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getMDBConnection(File mdbFile, File workGroupFile, String user, String password, Properties props) throws SQLException {
        // Writes the credentials into the caller's props, which must not be null and stays changed
        // after the call.
        props.setProperty("user", user);
        props.setProperty("password", password);
        return getMDBConnection(mdbFile, workGroupFile, props);
    }

    public Connection getMDBConnection(File mdbFile, File workGroupFile, Properties props) throws SQLException {
        loadDriverClass(ODBC_DRIVER, false);
        String url = "jdbc:odbc:" + "Driver={Microsoft Access Driver (*.mdb)};DBQ=";
        url += mdbFile.toString();
        url += ";SYSTEMDB=";
        url += workGroupFile.toString();
        url += ";DriverID=25}";
        if (props == null) {
            return init(DriverManager.getConnection(url));
        }
        return init(DriverManager.getConnection(url, props));
    }

    /**
     * Creates a connection to a database over ODBC. It uses the JDBC-ODBC bridge driver.
     *
     * @param dbName
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getODBCConnection(String dbName) throws SQLException {
        return getODBCConnection(dbName, (Properties) null);
    }

    /**
     * Creates a connection to a database over ODBC. It uses the JDBC-ODBC bridge driver.
     *
     * @param dbName
     * @param props
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getODBCConnection(String dbName, Properties props) throws SQLException {
        loadDriverClass(ODBC_DRIVER, false);
        String url = "jdbc:odbc:" + dbName;
        if (props == null) {
            return init(DriverManager.getConnection(url));
        }
        return init(DriverManager.getConnection(url, props));
    }

    /**
     * Creates a connection to a database over ODBC. It uses the JDBC-ODBC bridge driver.
     *
     * @param dbName
     * @param login
     * @param password
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getODBCConnection(String dbName, String login, String password) throws SQLException {
        loadDriverClass(ODBC_DRIVER, false);
        String url = "jdbc:odbc:" + dbName;
        Connection connection = DriverManager.getConnection(url, login, password);
        return init(connection);
    }

    public String getSQLServerDriver() {
        return sqlServerDriver;
    }

    /**
     * Sets the driver class to use to connect to a Microsoft SQL Server database.
     * The default is the current Microsoft JDBC driver.
     * Another one is from the jTDS project.
     *
     * @param driverClassName
     * @throws IllegalArgumentException
     * @see com.microsoft.jdbc.sqlserver.SQLServerDriver
     * @see net.sourceforge.jtds.jdbc.Driver
     * @see com.microsoft.sqlserver.jdbc.SQLServerDriver
     */
    public void setSQLServerDriver(String driverClassName) throws IllegalArgumentException {
        // Only these three class names are accepted, each matching one URL form in
        // getSQLServerConnection. A null name throws NullPointerException.
        if (driverClassName.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver")
                || driverClassName.equals("net.sourceforge.jtds.jdbc.Driver")
                || driverClassName.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
            this.sqlServerDriver = driverClassName;
            return;
        }
        throw new IllegalArgumentException("sorry, unknown/unsupported driver class: " + driverClassName);
    }

    /**
     * Creates a connection to a Microsoft SQL database.
     *
     * @param host
     * @param dbName
     * @param login
     * @param password
     * @return JDBC connection
     * @throws SQLException
     * @see com.microsoft.jdbc.sqlserver.SQLServerDriver
     * @see net.sourceforge.jtds.jdbc.Driver
     * @see com.microsoft.sqlserver.jdbc.SQLServerDriver
     */
    public Connection getSQLServerConnection(String host, String dbName, String login, String password) throws SQLException {
        // 1433 is the standard SQL Server port.
        return getSQLServerConnection(host, 1433, dbName, login, password);
    }

    /**
     * Creates a connection to a Microsoft SQL database.
     *
     * @param host
     * @param port
     * @param dbName
     * @param login
     * @param password
     * @return JDBC connection
     * @throws SQLException
     * @see com.microsoft.jdbc.sqlserver.SQLServerDriver
     * @see net.sourceforge.jtds.jdbc.Driver
     * @see com.microsoft.sqlserver.jdbc.SQLServerDriver
     */
    public Connection getSQLServerConnection(String host, int port, String dbName, String login, String password) throws SQLException {
        // For the current Microsoft driver, database name and credentials go into properties, and
        // "adaptive" response buffering lets the driver stream large results instead of holding
        // them whole. conProperties is merged last and can override any of these.
        if (sqlServerDriver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
            loadDriverClass("com.microsoft.sqlserver.jdbc.SQLServerDriver", false);
            String url = "jdbc:sqlserver://" + host + ":" + port;
            Properties props = new Properties();
            props.put("databaseName", dbName);
            props.put("user", login);
            props.put("password", password);
            props.put("responseBuffering", "adaptive");
            props.putAll(conProperties);
            Connection connection = DriverManager.getConnection(url, props);
            return init(connection);
        } else if (sqlServerDriver.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver")) {
            loadDriverClass("com.microsoft.jdbc.sqlserver.SQLServerDriver", false);
            String url = "jdbc:microsoft:sqlserver://" + host + ":" + port + ";databaseName=" + dbName;
            Connection connection = DriverManager.getConnection(url, login, password);
            return init(connection);
        } else if (sqlServerDriver.equals("net.sourceforge.jtds.jdbc.Driver")) {
            loadDriverClass("net.sourceforge.jtds.jdbc.Driver", false);
            String url = "jdbc:jtds:sqlserver://" + host + ":" + port + "/" + dbName;
            Connection connection = DriverManager.getConnection(url, login, password);
            return init(connection);
        }
        throw new SQLException("no suitable driver configured: " + sqlServerDriver);
    }

    /**
     * Creates a connection to a HSQL database in local memory.
     *
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getHsqldbInMemory() throws SQLException {
        // The in-memory database has a fixed name, so every call in the same JVM reaches the same
        // database.
        loadDriverClass("org.hsqldb.jdbcDriver", true);
        String url = "jdbc:hsqldb:mem:mydbname";

        Connection connection = DriverManager.getConnection(url, "sa", "");
        return init(connection);
    }

    /**
     * Creates a connection over TCP to a HSQL database.
     *
     * @param host
     * @param dbName
     * @param login
     * @param password
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getHsqldbConnection(String host, String dbName, String login, String password) throws SQLException {
        loadDriverClass("org.hsqldb.jdbcDriver", true);
        String url = "jdbc:hsqldb:hsql://" + host + "/" + dbName;
        Connection connection = DriverManager.getConnection(url, login, password);
        return init(connection);
    }

    /**
     * Creates a connection over TCP to a HSQL database.
     *
     * @param host
     * @param port
     * @param dbName
     * @param login
     * @param password
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getHsqldbConnection(String host, int port, String dbName, String login, String password) throws SQLException {
        loadDriverClass("org.hsqldb.jdbcDriver", true);
        String url = "jdbc:hsqldb:hsql://" + host + ":" + port + "/" + dbName;
        Connection connection = DriverManager.getConnection(url, login, password);
        return init(connection);
    }

    /**
     * Creates a connection to a HSQL database as a file on the local disk.
     *
     * @param dbName
     * @param login
     * @param password
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getHsqldbConnection(String dbName, String login, String password) throws SQLException {
        loadDriverClass("org.hsqldb.jdbcDriver", true);
        // dbName is a path on the local disk, relative to the working directory unless absolute.
        String url = "jdbc:hsqldb:file:" + dbName;
        Connection connection = DriverManager.getConnection(url, login, password);
        return init(connection);
    }

    public void setDerbySystemHome(String directory) {
        // Sets a JVM-wide system property. The embedded Derby engine reads it when it boots, so
        // set it before the first embedded connection.
        System.setProperty("derby.system.home", directory);
    }

    /**
     * Closes a Java DB database when it was opened embedded.
     *
     * @param dbName
     * @throws SQLException
     */
    public void shutDownDerby(String dbName) throws SQLException {
        shutDownDerby(dbName, null, null);
    }

    /**
     * Closes a Java DB database opened embedded.
     *
     * @param dbName
     * @param user
     * @param password
     * @throws SQLException
     */
    public void shutDownDerby(String dbName, String user, String password) throws SQLException {
        // A null name gives "jdbc:derby:;shutdown=true", which shuts down the whole embedded Derby
        // engine rather than one database.
        if (dbName == null) {
            dbName = "";
        }
        StringBuilder sb = new StringBuilder(
                "jdbc:derby:" + dbName + ";shutdown=true");

        if (user != null) {
            sb.append(";user=" + user);
        }
        if (password != null) {
            sb.append(";password=" + password);
        }

        // Derby reports a completed shutdown by throwing SQLException with SQLState 08006 for one
        // database or XJ015 for the whole engine, so those are expected here and discarded. Any
        // other SQLException is rethrown.
        try {
            DriverManager.getConnection(sb.toString());
        } catch (SQLException ex) {
            if (!"08006".equals(ex.getSQLState()) && !"XJ015".equals(ex.getSQLState())) {
                throw ex;
            }
        }
    }

    /**
     * Creates an embedded connection to a Java DB database.
     *
     * @param dbName
     * @param createOption
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getDerbyConnection(String dbName, boolean createOption) throws SQLException {
        return getDerbyConnection(dbName, null, null, createOption);
    }

    /**
     * Creates an embedded connection to a Java DB database.
     *
     * @param dbName
     * @param user
     * @param password
     * @param createOption
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getDerbyConnection(String dbName, String user, String password, boolean createOption) throws SQLException {
        // Uses the embedded driver, and createOption creates the database if it does not exist
        // yet. Credentials are added only when non-null, since Properties rejects null values.
        loadDriverClass("org.apache.derby.jdbc.EmbeddedDriver", true);
        String url = "jdbc:derby:" + dbName;
        if (createOption) {
            url += ";create=true";
        }
        Properties props = new Properties();
        if (user != null) {
            props.put("user", user);
        }
        if (password != null) {
            props.put("password", password);
        }

        Connection connection = DriverManager.getConnection(url, props);
        return init(connection);
    }

    /**
     * Creates a remote connection to a Java DB database on port 1527.
     *
     * @param hostName
     * @param dbName
     * @param user
     * @param password
     * @param createOption
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getDerbyConnection(String hostName, String dbName, String user, String password, boolean createOption) throws SQLException {
        // 1527 is the default port of the Derby network server.
        return getDerbyConnection(hostName, 1527, dbName, user, password, createOption);
    }

    /**
     * Creates a remote connection to a Java DB database.
     *
     * @param hostName
     * @param port
     * @param dbName
     * @param user
     * @param password
     * @param createOption
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getDerbyConnection(String hostName, int port, String dbName, String user, String password, boolean createOption) throws SQLException {
        loadDriverClass("org.apache.derby.jdbc.ClientDriver", true);
        String url = "jdbc:derby://" + hostName + ":" + port + "/" + dbName;
        if (createOption) {
            url += ";create=true";
        }
        Properties props = new Properties();
        // Unlike the embedded form, both are always put, so user and password must be non-null.
        props.put("user", user);
        props.put("password", password);
        Connection connection = DriverManager.getConnection(url, props);
        return init(connection);
    }

    /**
     * Creates a connection to a SQLite database using the JDBC driver.
     *
     * @param dbname
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getSQLiteConnection(String dbname) throws SQLException {
        loadDriverClass("SQLite.JDBCDriver", false);
        // A slash always follows "jdbc:sqlite:", e.g. dbname "tmp/a.db" gives
        // "jdbc:sqlite:/tmp/a.db".
        Connection connection = DriverManager.getConnection("jdbc:sqlite:/" + dbname);
        return init(connection);
    }

    /**
     * Creates an in-memory connection to a SQLite database.
     *
     * @return JDBC connection
     * @throws SQLException
     */
    public Connection getSQLiteMemoryConnection() throws SQLException {
        // Gives the URL "jdbc:sqlite:/:memory:".
        return getSQLiteConnection(":memory:");
    }

    /**
     * Checks if a file is a SQLite database or not.
     *
     * @param file
     * @return TRUE if it is a SQLite database
     * @throws IOException
     */
    public boolean isSQLiteFile(File file) throws IOException {
        // The pattern is 15 characters long, so the length check below rejects files under 30
        // bytes. Otherwise the first 15 characters, read as UTF-8, must equal the pattern.
        String pattern = "SQLite format 3";
        char[] buffer = pattern.toCharArray();

        // require a minimal file length before reading the header
        if (file.length() < buffer.length * 2) {
            return false;
        }

        InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        reader.read(buffer);
        reader.close();

        return pattern.equals(new String(buffer));
    }

    /**
     * Access to MS Access using the UCanAccess driver.
     *
     * @param msAccessFile
     * @return JDBC connection
     * @throws SQLException
     */
    @ThirdParty("net.ucanaccess.jdbc.UcanaccessDriver")
    public Connection getAccessConnection(File msAccessFile) throws SQLException {
        return getAccessConnection(msAccessFile, null, null, true);
    }

    /**
     * Access to MS Access using the UCanAccess driver.
     *
     * @param msAccessFile
     * @param user
     * @param password
     * @param memoryOnly
     * @return JDBC connection
     * @throws SQLException
     */
    @ThirdParty("net.ucanaccess.jdbc.UcanaccessDriver")
    public Connection getAccessConnection(File msAccessFile, String user, String password, boolean memoryOnly) throws SQLException {
        loadDriverClass("net.ucanaccess.jdbc.UcanaccessDriver", false);
        // Backslashes become forward slashes, e.g. "C:\data\a.accdb" gives "C:/data/a.accdb" in
        // the URL.
        String fileName = msAccessFile.toString().replace("\\", "/");
        // The one-argument overload passes memoryOnly as true.
        String url = "jdbc:ucanaccess://" + fileName + ";memory=" + (memoryOnly ? "true" : "false");
        Connection con;
        if (user != null) {
            con = DriverManager.getConnection(url, user, password);
        } else {
            con = DriverManager.getConnection(url);
        }
        // The handler runs, but its return value is not used. The caller gets the connection from
        // DriverManager.
        init(con);
        return con;
    }
}
