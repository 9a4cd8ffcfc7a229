/*
 * Looks up one column value from the table row whose id column equals a given value, opening a new
 * connection for each lookup. The connection comes from ConnectorSettings and is closed again
 * before getRelevantValue returns, so nothing is held between calls. The five fields are read
 * without locking in the lookup but written under the instance lock by the setters. equals and
 * hashCode both cover all five fields, so two retrievers match only when they would query the same
 * row and column through equal settings.
 */
package com.lanrerel.sql;

import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

public class SQLValueRetriever implements ValueRetriever<Object>, Serializable {

	private static final long serialVersionUID = 5871976973706771171L;

	private ConnectorSettings conSettings;
	private String table;
	private String idColumn;
	private String idValue;
	private String valueColumn;

	public SQLValueRetriever(ConnectorSettings conSettings, String table,
			String idColumn, String idValue, String valueColumn) {
		this.conSettings = conSettings;
		this.table = table;
		this.idColumn = idColumn;
		this.idValue = idValue;
		this.valueColumn = valueColumn;
	}

	public ConnectorSettings getConnectorSettings() {
		return conSettings;
	}

	public synchronized void setConnectorSettings(ConnectorSettings conSettings) {
		this.conSettings = conSettings;
	}

	public String getTable() {
		return table;
	}

	public synchronized void setTable(String table) {
		this.table = table;
	}

	public String getIdColumn() {
		return idColumn;
	}

	public synchronized void setIdColumn(String idColumn) {
		this.idColumn = idColumn;
	}

	public String getIdValue() {
		return idValue;
	}

	public synchronized void setIdValue(String idValue) {
		this.idValue = idValue;
	}

	public String getValueColumn() {
		return valueColumn;
	}

	public synchronized void setValueColumn(String valueColumn) {
		this.valueColumn = valueColumn;
	}

	@Override
	public Object getRelevantValue() throws IOException {
        // A fresh connection is taken on every call.
        Connection con = conSettings.getRelevantValue();
		try {
			ConnectionHelper helper = new ConnectionHelper(con);
			// Any SQLException from the lookup reaches the caller as an IOException wrapping it.
			return helper.getValue(table, idColumn, idValue, valueColumn);
		} catch (SQLException ex) {
			throw new IOException(ex);
		} finally {
            try {
                // Closing runs whether the lookup returned or threw; a failure to close is also
                // wrapped in an IOException.
                con.close();
            } catch (SQLException exx) {
                throw new IOException(exx);
            }
		}
	}


	/**
	 * Each field is mixed in with the multiplier 31 and a null field adds 0; with all five null
	 * the result is 31 to the fifth power, 28629151.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((conSettings == null) ? 0 : conSettings.hashCode());
		result = prime * result
				+ ((idColumn == null) ? 0 : idColumn.hashCode());
		result = prime * result + ((idValue == null) ? 0 : idValue.hashCode());
		result = prime * result + ((table == null) ? 0 : table.hashCode());
		result = prime * result
				+ ((valueColumn == null) ? 0 : valueColumn.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		SQLValueRetriever other = (SQLValueRetriever) obj;
		// Each field is compared null-safely: two nulls match, and a null against a non-null
		// doesn't.
		if (conSettings == null) {
			if (other.conSettings != null)
				return false;
		} else if (!conSettings.equals(other.conSettings))
			return false;
		if (idColumn == null) {
			if (other.idColumn != null)
				return false;
		} else if (!idColumn.equals(other.idColumn))
			return false;
		if (idValue == null) {
			if (other.idValue != null)
				return false;
		} else if (!idValue.equals(other.idValue))
			return false;
		if (table == null) {
			if (other.table != null)
				return false;
		} else if (!table.equals(other.table))
			return false;
		if (valueColumn == null) {
			if (other.valueColumn != null)
				return false;
		} else if (!valueColumn.equals(other.valueColumn))
			return false;
		return true;
	}

}
