/*
 * Implements PreparedStatement by forwarding each call to the statement returned by unwrap(), the
 * PreparedStatement given to the constructor. Parameter setters, batching, clearing and metadata
 * calls pass their arguments and results through unchanged. executeQuery is the only method that
 * alters a result: it wraps the driver's ResultSet in a ResultSetWrapper. Everything not declared
 * here, such as closing or fetching update counts, comes from StatementWrapper.
 */
package com.lanrerel.sql.profile;

import com.lanrerel.Todo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

@Todo("not done yet")
class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {
	public PreparedStatementWrapper(PreparedStatement statement) {
		super(statement);
	}

	/**
	 * Narrows the superclass's statement to PreparedStatement; the cast holds because the
	 * constructor accepts only a PreparedStatement. Every method below reaches the driver through
	 * this call.
	 */
	@Override
	public PreparedStatement unwrap() {
		return (PreparedStatement) super.unwrap();
	}

	/**
	 * The driver's ResultSet is wrapped, while executeUpdate's row count and execute's boolean
	 * below pass straight through.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException {
		return new ResultSetWrapper(unwrap().executeQuery());
	}

	@Override
	public int executeUpdate() throws SQLException {
		return unwrap().executeUpdate();
	}

	/**
	 * Per JDBC, true means the first result is a ResultSet and false means an update count or no
	 * result.
	 */
	@Override
	public boolean execute() throws SQLException {
		return unwrap().execute();
	}

	/**
	 * Parameter indexes throughout are 1-based as in JDBC, so the first placeholder is 1; sqlType
	 * is a java.sql.Types code.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		unwrap().setNull(parameterIndex, sqlType);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		unwrap().setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		unwrap().setByte(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		unwrap().setShort(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		unwrap().setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		unwrap().setLong(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		unwrap().setFloat(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		unwrap().setDouble(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		unwrap().setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		unwrap().setString(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		unwrap().setBytes(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		unwrap().setDate(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		unwrap().setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		unwrap().setTimestamp(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		unwrap().setAsciiStream(parameterIndex, x, length);
	}

	@Override
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		unwrap().setUnicodeStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		unwrap().setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Drops every current parameter value on the driver statement at once, instead of waiting for
	 * each to be overwritten.
	 */
	@Override
	public void clearParameters() throws SQLException {
		unwrap().clearParameters();
	}

	/**
	 * The driver converts x to the given java.sql.Types code before sending it.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		unwrap().setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		unwrap().setObject(parameterIndex, x);
	}

	/**
	 * Queues the current parameter values as one batch entry on the wrapped statement; the queued
	 * entries run through the Statement executeBatch method.
	 */
	@Override
	public void addBatch() throws SQLException {
		unwrap().addBatch();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		unwrap().setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		unwrap().setRef(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		unwrap().setBlob(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		unwrap().setClob(parameterIndex, x);
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		unwrap().setArray(parameterIndex, x);
	}

	/**
	 * Comes straight from the driver; per JDBC it may be null when the column layout is unknown
	 * before execution.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return unwrap().getMetaData();
	}

	/**
	 * The Calendar overloads let the driver build the value in the calendar's time zone instead of
	 * the default one.
	 */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		unwrap().setDate(parameterIndex, x, cal);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		unwrap().setTime(parameterIndex, x, cal);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		unwrap().setTimestamp(parameterIndex, x, cal);
	}

	/**
	 * typeName carries the SQL type name for user-defined and REF parameters, where sqlType alone
	 * is not enough.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		unwrap().setNull(parameterIndex, sqlType, typeName);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		unwrap().setURL(parameterIndex, x);
	}

	/**
	 * Describes the placeholders, such as their count and SQL types, as reported by the driver.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return unwrap().getParameterMetaData();
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		unwrap().setRowId(parameterIndex, x);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		unwrap().setNString(parameterIndex, value);
	}

	/**
	 * The long-length stream overloads accept lengths beyond the int range of the older int forms.
	 */
	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		unwrap().setNCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		unwrap().setNClob(parameterIndex, value);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		unwrap().setClob(parameterIndex, reader, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		unwrap().setBlob(parameterIndex, inputStream, length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		unwrap().setNClob(parameterIndex, reader, length);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		unwrap().setSQLXML(parameterIndex, xmlObject);
	}

	/**
	 * For DECIMAL and NUMERIC targets scaleOrLength is the number of digits after the decimal
	 * point; for stream or reader values it is the length.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		unwrap().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		unwrap().setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		unwrap().setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		unwrap().setCharacterStream(parameterIndex, reader, length);
	}

	/**
	 * The overloads without a length leave the driver to read the stream or reader until it ends.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		unwrap().setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		unwrap().setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		unwrap().setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		unwrap().setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		unwrap().setClob(parameterIndex, reader);
	}

	/**
	 * Unlike setBinaryStream, this tells the driver the data is to be sent as a BLOB.
	 */
	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		unwrap().setBlob(parameterIndex, inputStream);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		unwrap().setNClob(parameterIndex, reader);
	}
}
