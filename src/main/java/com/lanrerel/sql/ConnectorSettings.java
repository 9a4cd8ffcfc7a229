/*
 * Holds the settings for one database connection as bean fields and opens connections from them.
 * createInstance turns the fields into "db.*" properties and hands them to a fresh Connector with
 * no prefix and no cipher key, so user and password are used as stored. getRelevantValue runs the
 * same path but reports failures as IOException. equals and hashCode cover all eight fields,
 * comparing the password array by content.
 */
package com.lanrerel.sql;

import com.lanrerel.util.Factory;
import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Properties;

public class ConnectorSettings implements Serializable, Factory<Connection>, ValueRetriever<Connection> {

    private static final long serialVersionUID = -5981792672234867583L;
    private Connector.DBType type;
    private String host, dbname;
    private Integer port;
    private String user;
    private char[] password;
    private boolean ssl;
    /**
     * Extra driver properties; each createInstance call copies them into the new Connector's
     * connection properties.
     */
    private Properties conProps = new Properties();

    public ConnectorSettings() {
    }

    /**
     * Leaves the port null, so the connector takes its no-port path with the driver's default
     * port, and sets SSL off.
     */
    public ConnectorSettings(String server, Connector.DBType type, String dbname, String user, char[] password) {
        this(server, type, dbname, null, user, password, false);
    }

    public ConnectorSettings(String server, Connector.DBType type, String dbname, Integer port, String user, char[] pwd, boolean ssl) {
        this.host = server;
        this.type = type;
        this.dbname = dbname;
        this.user = user;
        // Keeps the caller's array itself, so later changes to it show up in connections, equals
        // and hashCode.
        this.password = pwd;
        this.port = port;
        this.ssl = ssl;
    }

    public Connector.DBType getDBType() {
        return type;
    }

    public synchronized void setDBType(Connector.DBType type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public synchronized void setHost(String host) {
        this.host = host;
    }

    public String getDbname() {
        return dbname;
    }

    public synchronized void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public Integer getPort() {
        return port;
    }

    public synchronized void setPort(Integer port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public synchronized void setUser(String user) {
        this.user = user;
    }

    /**
     * Returns the stored array rather than a copy.
     */
    public char[] getPassword() {
        return password;
    }

    public synchronized void setPassword(char[] password) {
        this.password = password;
    }

    public boolean isSSL() {
        return ssl;
    }

    public synchronized void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * Returns the live object, so entries put into it reach the next connection created.
     */
    public Properties getConectionProperties() {
        return conProps;
    }

    @Override
    public Connection createInstance(EventObject eo) throws SQLException {
        // type, host and dbname must be set: a null type fails at type.name(), and Properties
        // rejects null values with NullPointerException.
        Properties props = new Properties();
        // Uses the enum name so that DBType.valueOf in the connector parses it back exactly.
        props.put("db.type", type.name());
        props.put("db.server", host);
        props.put("db.name", dbname);
        if (user != null) {
            props.put("db.user", user);
        }
        if (password != null) {
            props.put("db.password", new String(password));
        }
        // Without "db.port" the connector calls the overload without a port.
        if (port != null) {
            props.put("db.port", String.valueOf(port));
        }
        props.put("db.ssl", String.valueOf(ssl));
        Connector c = new Connector();
        // getConnectionFromProperties replaces this flag with the "db.ssl" value from props
        // while the call runs.
        c.setUseSSL(ssl);
        c.getConnectionProperties().putAll(conProps);
        // The null key skips decryption; the null prefix means plain keys such as "db.user".
        return c.getConnectionFromProperties(null, props, null);
    }

    @Override
    public Connection getRelevantValue() throws IOException {
        try {
            // createInstance does not read the event, so null is accepted.
            return createInstance(null);
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((conProps == null) ? 0 : conProps.hashCode());
        result = prime * result + ((dbname == null) ? 0 : dbname.hashCode());
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        // Arrays.hashCode gives 0 for a null password, matching Arrays.equals treating two nulls
        // as equal.
        result = prime * result + Arrays.hashCode(password);
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (ssl ? 1231 : 1237);
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConnectorSettings other = (ConnectorSettings) obj;
        if (conProps == null) {
            if (other.conProps != null) {
                return false;
            }
        } else if (!conProps.equals(other.conProps)) {
            return false;
        }
        if (dbname == null) {
            if (other.dbname != null) {
                return false;
            }
        } else if (!dbname.equals(other.dbname)) {
            return false;
        }
        if (host == null) {
            if (other.host != null) {
                return false;
            }
        } else if (!host.equals(other.host)) {
            return false;
        }
        if (!Arrays.equals(password, other.password)) {
            return false;
        }
        if (port == null) {
            if (other.port != null) {
                return false;
            }
        } else if (!port.equals(other.port)) {
            return false;
        }
        if (ssl != other.ssl) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        if (user == null) {
            if (other.user != null) {
                return false;
            }
        } else if (!user.equals(other.user)) {
            return false;
        }
        return true;
    }
}
