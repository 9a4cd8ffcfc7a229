/*
 * Wraps one ResultSet fixed at construction and answers every ResultSet call by making the same
 * call on it, returning its result or letting its SQLException pass through unchanged. The cursor,
 * pending row updates, the insert row and the last-read null flag all live in the wrapped result
 * set. Calls made through the wrapper and calls made directly on the wrapped object therefore act
 * on one shared state. Objects it hands out, such as the Statement, metadata, streams and LOBs,
 * come straight from the wrapped result set and are not wrapped. The class is package-private, so
 * only code in this package can create one.
 */
package com.lanrerel.sql.profile;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Forwards every ResultSet method to the wrapped result set.
 */
class ResultSetWrapper implements ResultSet {

	/**
	 * Final and set once: the wrapper targets the same result set for its whole life and holds no
	 * state of its own beyond it.
	 */
	private final ResultSet wrapped;

	/**
	 * Stores the argument as given; a null argument is accepted here and only surfaces as a
	 * NullPointerException at the first forwarded call.
	 */
	public ResultSetWrapper(ResultSet wrapped) {
		this.wrapped = wrapped;
	}

	/**
	 * JDBC row numbers start at 1, and negative numbers count back from the end. absolute(1) is
	 * the first row, absolute(-1) the last, and absolute(0) moves before the first row. The result
	 * is false when the cursor ends up outside the rows.
	 */
	@Override
	public boolean absolute(int rows) throws SQLException {
		return wrapped.absolute(rows);
	}

	/**
	 * afterLast and beforeFirst put the cursor outside the rows, so a getter called before next or
	 * previous raises an SQLException from the wrapped result set.
	 */
	@Override
	public void afterLast() throws SQLException {
		wrapped.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException {
		wrapped.beforeFirst();
	}

	/**
	 * Discards the updateXxx values set on the current row that updateRow has not yet written.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {
		wrapped.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws SQLException {
		wrapped.clearWarnings();
	}

	/**
	 * Closes the wrapped result set; the Statement that produced it is not closed by this call.
	 */
	@Override
	public void close() throws SQLException {
		wrapped.close();
	}

	/**
	 * Deletes the current row in the wrapped result set and in the database; rowDeleted reports
	 * whether the row then stays visible.
	 */
	@Override
	public void deleteRow() throws SQLException {
		wrapped.deleteRow();
	}

	/**
	 * Maps a column label to its 1-based index. Each label-taking method below has an index-taking
	 * twin, and the label lookup happens inside the wrapped result set.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		return wrapped.findColumn(columnLabel);
	}

	/**
	 * first and last return false when there are no rows.
	 */
	@Override
	public boolean first() throws SQLException {
		return wrapped.first();
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		return wrapped.getArray(columnLabel);
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		return wrapped.getArray(columnIndex);
	}

	/**
	 * The stream is read from the wrapped result set's current row. JDBC expects it to be read to
	 * the end before another column is read or the cursor moves.
	 */
	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return wrapped.getAsciiStream(columnLabel);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return wrapped.getAsciiStream(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		// Keeps the full decimal precision the wrapped result set returns, whereas getDouble and
		// getFloat go through binary floating point.
		return wrapped.getBigDecimal(columnLabel);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return wrapped.getBigDecimal(columnIndex);
	}

	/**
	 * Deprecated in ResultSet yet still abstract there, so the wrapper must forward it like the
	 * rest; x goes on unchanged.
	 */
	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int x) throws SQLException {
		return wrapped.getBigDecimal(columnLabel, x);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int x) throws SQLException {
		return wrapped.getBigDecimal(columnIndex, x);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return wrapped.getBinaryStream(columnLabel);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return wrapped.getBinaryStream(columnIndex);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return wrapped.getBlob(columnLabel);
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		return wrapped.getBlob(columnIndex);
	}

	/**
	 * Primitive getters such as getBoolean, getByte, getInt and getDouble return false or zero for
	 * SQL NULL; only wasNull tells a real zero from a NULL.
	 */
	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return wrapped.getBoolean(columnLabel);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return wrapped.getBoolean(columnIndex);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return wrapped.getByte(columnLabel);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return wrapped.getByte(columnIndex);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return wrapped.getBytes(columnLabel);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return wrapped.getBytes(columnIndex);
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return wrapped.getCharacterStream(columnLabel);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return wrapped.getCharacterStream(columnIndex);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return wrapped.getClob(columnLabel);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		return wrapped.getClob(columnIndex);
	}

	/**
	 * getConcurrency and getType report the wrapped result set's own modes, so the wrapper is
	 * updatable or scrollable only when the wrapped one is.
	 */
	@Override
	public int getConcurrency() throws SQLException {
		return wrapped.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		return wrapped.getCursorName();
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return wrapped.getDate(columnLabel);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return wrapped.getDate(columnIndex);
	}

	/**
	 * The Calendar supplies the time zone the driver uses to build the Date when the database
	 * stores none. The same holds for the getTime and getTimestamp overloads that take a Calendar.
	 */
	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return wrapped.getDate(columnLabel, cal);
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return wrapped.getDate(columnIndex, cal);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return wrapped.getDouble(columnLabel);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return wrapped.getDouble(columnIndex);
	}

	/**
	 * Fetch direction and size are hints held by the wrapped result set; setting them through the
	 * wrapper changes them there.
	 */
	@Override
	public int getFetchDirection() throws SQLException {
		return wrapped.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return wrapped.getFetchSize();
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return wrapped.getFloat(columnLabel);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return wrapped.getFloat(columnIndex);
	}

	@Override
	public int getHoldability() throws SQLException {
		return wrapped.getHoldability();
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return wrapped.getInt(columnLabel);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		return wrapped.getInt(columnIndex);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return wrapped.getLong(columnLabel);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return wrapped.getLong(columnIndex);
	}

	/**
	 * The metadata object belongs to the wrapped result set; its column count and 1-based indexes
	 * apply unchanged to calls through the wrapper.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return wrapped.getMetaData();
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return wrapped.getNCharacterStream(columnLabel);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return wrapped.getNCharacterStream(columnIndex);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		return wrapped.getNClob(columnLabel);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		return wrapped.getNClob(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return wrapped.getNString(columnLabel);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return wrapped.getNString(columnIndex);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return wrapped.getObject(columnLabel);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return wrapped.getObject(columnIndex);
	}

	/**
	 * Asks the wrapped result set to convert the column to the given class; which conversions
	 * succeed is up to the driver.
	 */
	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return wrapped.getObject(columnLabel, type);
	}

	/**
	 * The map names the Java classes to use for SQL user-defined types found in this column.
	 */
	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return wrapped.getObject(columnLabel, map);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return wrapped.getObject(columnIndex, type);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return wrapped.getObject(columnIndex, map);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		return wrapped.getRef(columnLabel);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		return wrapped.getRef(columnIndex);
	}

	/**
	 * Gives the 1-based number of the current row, or 0 when there is no current row, for example
	 * before the first row.
	 */
	@Override
	public int getRow() throws SQLException {
		return wrapped.getRow();
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		return wrapped.getRowId(columnLabel);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return wrapped.getRowId(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return wrapped.getSQLXML(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return wrapped.getSQLXML(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return wrapped.getShort(columnLabel);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return wrapped.getShort(columnIndex);
	}

	/**
	 * Returns the wrapped result set's Statement as it is, not a wrapper. Closing that statement
	 * closes the wrapped result set too, and with it every call through this wrapper.
	 */
	@Override
	public Statement getStatement() throws SQLException {
		return wrapped.getStatement();
	}

	/**
	 * getString returns null for SQL NULL, unlike the primitive getters.
	 */
	@Override
	public String getString(String columnLabel) throws SQLException {
		return wrapped.getString(columnLabel);
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return wrapped.getString(columnIndex);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return wrapped.getTime(columnLabel);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return wrapped.getTime(columnIndex);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return wrapped.getTime(columnLabel, cal);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return wrapped.getTime(columnIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return wrapped.getTimestamp(columnLabel);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return wrapped.getTimestamp(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return wrapped.getTimestamp(columnLabel, cal);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return wrapped.getTimestamp(columnIndex, cal);
	}

	@Override
	public int getType() throws SQLException {
		return wrapped.getType();
	}

	/**
	 * The wrapped result set raises an SQLException when the value is not a well-formed URL.
	 */
	@Override
	public URL getURL(String columnLabel) throws SQLException {
		return wrapped.getURL(columnLabel);
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		return wrapped.getURL(columnIndex);
	}

	/**
	 * Deprecated in ResultSet and still required of every implementation, so it is forwarded like
	 * the rest.
	 */
	@Deprecated
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return wrapped.getUnicodeStream(columnLabel);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return wrapped.getUnicodeStream(columnIndex);
	}

	/**
	 * Warnings come from the wrapped result set's chain; clearWarnings on the wrapper empties that
	 * same chain.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		return wrapped.getWarnings();
	}

	/**
	 * Writes the insert row's values to the database; only valid after moveToInsertRow.
	 */
	@Override
	public void insertRow() throws SQLException {
		wrapped.insertRow();
	}

	/**
	 * isAfterLast and isBeforeFirst are both false on a result set with no rows.
	 */
	@Override
	public boolean isAfterLast() throws SQLException {
		return wrapped.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		return wrapped.isBeforeFirst();
	}

	/**
	 * True after close, whether close was called through the wrapper or on the wrapped object
	 * directly.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return wrapped.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		return wrapped.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException {
		return wrapped.isLast();
	}

	/**
	 * Asks only the wrapped result set, so the answer never takes this wrapper's own class into
	 * account.
	 */
	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		return wrapped.isWrapperFor(type);
	}

	@Override
	public boolean last() throws SQLException {
		return wrapped.last();
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		wrapped.moveToCurrentRow();
	}

	/**
	 * Moves to the insert row and remembers the previous position in the wrapped result set; after
	 * insertRow, moveToCurrentRow returns there.
	 */
	@Override
	public void moveToInsertRow() throws SQLException {
		wrapped.moveToInsertRow();
	}

	/**
	 * next returns false once the cursor passes the last row, and also on the first call when
	 * there are no rows.
	 */
	@Override
	public boolean next() throws SQLException {
		return wrapped.next();
	}

	@Override
	public boolean previous() throws SQLException {
		return wrapped.previous();
	}

	/**
	 * Reloads the current row's values from the database, dropping any updates not yet sent with
	 * updateRow.
	 */
	@Override
	public void refreshRow() throws SQLException {
		wrapped.refreshRow();
	}

	/**
	 * Moves by a signed count from the current row: relative(-1) acts like previous(), and
	 * relative(0) stays put.
	 */
	@Override
	public boolean relative(int rows) throws SQLException {
		return wrapped.relative(rows);
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		// rowDeleted, rowInserted and rowUpdated report only what the wrapped result set can
		// detect; the wrapper adds no tracking of its own.
		return wrapped.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return wrapped.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return wrapped.rowUpdated();
	}

	@Override
	public void setFetchDirection(int fetchDirection) throws SQLException {
		wrapped.setFetchDirection(fetchDirection);
	}

	@Override
	public void setFetchSize(int fetchSize) throws SQLException {
		wrapped.setFetchSize(fetchSize);
	}

	/**
	 * Unwrapping, like isWrapperFor, is answered by the wrapped result set alone.
	 */
	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		return wrapped.unwrap(type);
	}

	/**
	 * Each updateXxx method changes only the current row or the insert row held by the wrapped
	 * result set; nothing reaches the database until updateRow or insertRow.
	 */
	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		wrapped.updateArray(columnLabel, x);
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		wrapped.updateArray(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		wrapped.updateAsciiStream(columnLabel, x);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		wrapped.updateAsciiStream(columnIndex, x);
	}

	/**
	 * The int and long length overloads each go to the matching wrapped overload, so a length
	 * above Integer.MAX_VALUE needs the long form.
	 */
	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int scaleOrLength) throws SQLException {
		wrapped.updateAsciiStream(columnLabel, x, scaleOrLength);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		wrapped.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int scaleOrLength) throws SQLException {
		wrapped.updateAsciiStream(columnIndex, x, scaleOrLength);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		wrapped.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		wrapped.updateBigDecimal(columnLabel, x);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		wrapped.updateBigDecimal(columnIndex, x);
	}

	/**
	 * Overloads without a length leave the driver to read the stream until its end.
	 */
	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		wrapped.updateBinaryStream(columnLabel, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		wrapped.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int scaleOrLength) throws SQLException {
		wrapped.updateBinaryStream(columnLabel, x, scaleOrLength);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		wrapped.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int scaleOrLength) throws SQLException {
		wrapped.updateBinaryStream(columnIndex, x, scaleOrLength);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		wrapped.updateBinaryStream(columnIndex, x, length);
	}

	/**
	 * The InputStream forms of updateBlob, and the Reader forms of updateClob and updateNClob,
	 * have the wrapped result set build the LOB from the stream.
	 */
	@Override
	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		wrapped.updateBlob(columnLabel, x);
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		wrapped.updateBlob(columnLabel, x);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		wrapped.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		wrapped.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		wrapped.updateBlob(columnLabel, x, length);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		wrapped.updateBlob(columnIndex, x, length);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		wrapped.updateBoolean(columnLabel, x);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		wrapped.updateBoolean(columnIndex, x);
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		wrapped.updateByte(columnLabel, x);
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		wrapped.updateByte(columnIndex, x);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		wrapped.updateBytes(columnLabel, x);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		wrapped.updateBytes(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		wrapped.updateCharacterStream(columnLabel, x);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		wrapped.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int scaleOrLength) throws SQLException {
		wrapped.updateCharacterStream(columnLabel, x, scaleOrLength);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		wrapped.updateCharacterStream(columnLabel, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int scaleOrLength) throws SQLException {
		wrapped.updateCharacterStream(columnIndex, x, scaleOrLength);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		wrapped.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateClob(String columnLabel, Reader x) throws SQLException {
		wrapped.updateClob(columnLabel, x);
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		wrapped.updateClob(columnLabel, x);
	}

	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException {
		wrapped.updateClob(columnIndex, x);
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		wrapped.updateClob(columnIndex, x);
	}

	@Override
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		wrapped.updateClob(columnLabel, x, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		wrapped.updateClob(columnIndex, x, length);
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		wrapped.updateDate(columnLabel, x);
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		wrapped.updateDate(columnIndex, x);
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		wrapped.updateDouble(columnLabel, x);
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		wrapped.updateDouble(columnIndex, x);
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		wrapped.updateFloat(columnLabel, x);
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		wrapped.updateFloat(columnIndex, x);
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		wrapped.updateInt(columnLabel, x);
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		wrapped.updateInt(columnIndex, x);
	}

	@Override
	public void updateLong(String columnLabel, long length) throws SQLException {
		wrapped.updateLong(columnLabel, length);
	}

	@Override
	public void updateLong(int columnIndex, long length) throws SQLException {
		wrapped.updateLong(columnIndex, length);
	}

	/**
	 * updateNCharacterStream, updateNClob and updateNString are the forms for national character
	 * columns such as NCHAR, NVARCHAR and NCLOB.
	 */
	@Override
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		wrapped.updateNCharacterStream(columnLabel, x);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		wrapped.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		wrapped.updateNCharacterStream(columnLabel, x, length);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		wrapped.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		wrapped.updateNClob(columnLabel, x);
	}

	@Override
	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		wrapped.updateNClob(columnLabel, x);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		wrapped.updateNClob(columnIndex, x);
	}

	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		wrapped.updateNClob(columnIndex, x);
	}

	@Override
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		wrapped.updateNClob(columnLabel, x, length);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		wrapped.updateNClob(columnIndex, x, length);
	}

	@Override
	public void updateNString(String columnLabel, String x) throws SQLException {
		wrapped.updateNString(columnLabel, x);
	}

	@Override
	public void updateNString(int columnIndex, String x) throws SQLException {
		wrapped.updateNString(columnIndex, x);
	}

	/**
	 * Sets the column to SQL NULL on the current row or the insert row.
	 */
	@Override
	public void updateNull(String columnLabel) throws SQLException {
		wrapped.updateNull(columnLabel);
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		wrapped.updateNull(columnIndex);
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		wrapped.updateObject(columnLabel, x);
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		wrapped.updateObject(columnIndex, x);
	}

	/**
	 * scaleOrLength goes on unchanged. JDBC reads it as digits after the decimal point for DECIMAL
	 * and NUMERIC values, and as the length for streams and readers.
	 */
	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		wrapped.updateObject(columnLabel, x, scaleOrLength);
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		wrapped.updateObject(columnIndex, x, scaleOrLength);
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		wrapped.updateRef(columnLabel, x);
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		wrapped.updateRef(columnIndex, x);
	}

	/**
	 * Writes the pending updateXxx values of the current row to the database; it is not valid on
	 * the insert row.
	 */
	@Override
	public void updateRow() throws SQLException {
		wrapped.updateRow();
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		wrapped.updateRowId(columnLabel, x);
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		wrapped.updateRowId(columnIndex, x);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		wrapped.updateSQLXML(columnLabel, x);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		wrapped.updateSQLXML(columnIndex, x);
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		wrapped.updateShort(columnLabel, x);
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		wrapped.updateShort(columnIndex, x);
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		wrapped.updateString(columnLabel, x);
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		wrapped.updateString(columnIndex, x);
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		wrapped.updateTime(columnLabel, x);
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		wrapped.updateTime(columnIndex, x);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		wrapped.updateTimestamp(columnLabel, x);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		wrapped.updateTimestamp(columnIndex, x);
	}

	/**
	 * Reports on the last getter call made on the wrapped result set, whether that call came
	 * through this wrapper or directly. It must therefore follow that getter with no other read in
	 * between.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return wrapped.wasNull();
	}
}
