/*
 * Implements CallableStatement by forwarding OUT-parameter registration, OUT-value getters and
 * name-based setters to the CallableStatement handed to the constructor, leaving the remaining
 * statement behaviour to PreparedStatementWrapper. Each method fetches its target anew through
 * unwrap, which narrows the superclass's target to CallableStatement, then passes arguments and
 * results through untouched, so callers see the driver's own values, nulls and SQLExceptions. The
 * usual JDBC order still holds through the wrapper: register OUT parameters, set IN parameters,
 * execute, then read OUT values and check wasNull after each read.
 */
package com.lanrerel.sql.profile;

import com.lanrerel.Todo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

@Todo("not done yet")
class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement {

  /**
   * Accepting only a CallableStatement is what the cast in unwrap relies on, provided the
   * superclass hands back the statement it was given.
   */
  public CallableStatementWrapper(CallableStatement statement) {
    super(statement);
  }

  @Override
  public CallableStatement unwrap() {
    // Narrows the superclass's result so each forwarding method can call CallableStatement
    // methods; if the superclass returned any other kind of statement, this cast would throw
    // ClassCastException on every call below.
    return (CallableStatement) super.unwrap();
  }

  @Override
  public void registerOutParameter(int parameterIndex, int sqlType)
      throws SQLException {
    // JDBC requires OUT parameters to be registered before the statement executes; indices start
    // at 1 and sqlType is a java.sql.Types code passed on unchanged.
    unwrap().registerOutParameter(parameterIndex, sqlType);
  }

  @Override
  public void registerOutParameter(int parameterIndex, int sqlType, int scale)
      throws SQLException {
    // The scale overload matters for NUMERIC and DECIMAL OUT values, telling the driver how many
    // digits follow the decimal point.
    unwrap().registerOutParameter(parameterIndex, sqlType, scale);
  }

  @Override
  public boolean wasNull() throws SQLException {
    // Reports whether the OUT value read last was SQL NULL; because the getters here forward
    // straight to the target without reading anything in between, the answer matches the caller's
    // previous get call.
    return unwrap().wasNull();
  }

  @Override
  public String getString(int parameterIndex) throws SQLException {
    return unwrap().getString(parameterIndex);
  }

  @Override
  public boolean getBoolean(int parameterIndex) throws SQLException {
    // Primitive getters such as this one return false or zero for SQL NULL, so callers must check
    // wasNull to tell NULL from a genuine false or 0.
    return unwrap().getBoolean(parameterIndex);
  }

  @Override
  public byte getByte(int parameterIndex) throws SQLException {
    return unwrap().getByte(parameterIndex);
  }

  @Override
  public short getShort(int parameterIndex) throws SQLException {
    return unwrap().getShort(parameterIndex);
  }

  @Override
  public int getInt(int parameterIndex) throws SQLException {
    return unwrap().getInt(parameterIndex);
  }

  @Override
  public long getLong(int parameterIndex) throws SQLException {
    return unwrap().getLong(parameterIndex);
  }

  @Override
  public float getFloat(int parameterIndex) throws SQLException {
    return unwrap().getFloat(parameterIndex);
  }

  @Override
  public double getDouble(int parameterIndex) throws SQLException {
    return unwrap().getDouble(parameterIndex);
  }

  @Deprecated
  @Override
  public BigDecimal getBigDecimal(int parameterIndex, int scale)
      throws SQLException {
    // Deprecated in JDBC in favour of the one-argument form further down; forwarded as is, so the
    // driver decides how the scale is applied.
    return unwrap().getBigDecimal(parameterIndex, scale);
  }

  @Override
  public byte[] getBytes(int parameterIndex) throws SQLException {
    // Arrays and objects returned by getters come straight from the driver; no copying or
    // conversion happens in this class.
    return unwrap().getBytes(parameterIndex);
  }

  @Override
  public Date getDate(int parameterIndex) throws SQLException {
    // Without a Calendar argument the driver builds Date, Time and Timestamp values in the JVM's
    // default time zone.
    return unwrap().getDate(parameterIndex);
  }

  @Override
  public Time getTime(int parameterIndex) throws SQLException {
    return unwrap().getTime(parameterIndex);
  }

  @Override
  public Timestamp getTimestamp(int parameterIndex) throws SQLException {
    return unwrap().getTimestamp(parameterIndex);
  }

  @Override
  public Object getObject(int parameterIndex) throws SQLException {
    return unwrap().getObject(parameterIndex);
  }

  @Override
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
    return unwrap().getBigDecimal(parameterIndex);
  }

  @Override
  public Object getObject(int parameterIndex, Map<String, Class<?>> map)
      throws SQLException {
    // The map ties SQL user-defined type names to Java classes and is handed to the driver
    // untouched.
    return unwrap().getObject(parameterIndex, map);
  }

  @Override
  public Ref getRef(int parameterIndex) throws SQLException {
    return unwrap().getRef(parameterIndex);
  }

  @Override
  public Blob getBlob(int parameterIndex) throws SQLException {
    return unwrap().getBlob(parameterIndex);
  }

  @Override
  public Clob getClob(int parameterIndex) throws SQLException {
    return unwrap().getClob(parameterIndex);
  }

  @Override
  public Array getArray(int parameterIndex) throws SQLException {
    return unwrap().getArray(parameterIndex);
  }

  @Override
  public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
    // Calendar overloads let the driver build the value in the calendar's time zone instead of the
    // default one; getTime and getTimestamp below work the same way.
    return unwrap().getDate(parameterIndex, cal);
  }

  @Override
  public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
    return unwrap().getTime(parameterIndex, cal);
  }

  @Override
  public Timestamp getTimestamp(int parameterIndex, Calendar cal)
      throws SQLException {
    return unwrap().getTimestamp(parameterIndex, cal);
  }

  @Override
  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    // The only index-based setter overridden in this class; the other index-based setters are
    // inherited.
    unwrap().setBlob(parameterIndex, x);
  }

  @Override
  public void registerOutParameter(int parameterIndex, int sqlType,
      String typeName) throws SQLException {
    // The typeName overload serves user-defined and REF OUT parameters, where a Types code alone
    // does not name the SQL type.
    unwrap().registerOutParameter(parameterIndex, sqlType, typeName);
  }

  @Override
  public void registerOutParameter(String parameterName, int sqlType)
      throws SQLException {
    // Name-based registration; matching the name against the procedure's parameters is done by the
    // driver, as no lookup happens here.
    unwrap().registerOutParameter(parameterName, sqlType);
  }

  @Override
  public void registerOutParameter(String parameterName, int sqlType, int scale)
      throws SQLException {
    unwrap().registerOutParameter(parameterName, sqlType, scale);
  }

  @Override
  public void registerOutParameter(String parameterName, int sqlType,
      String typeName) throws SQLException {
    unwrap().registerOutParameter(parameterName, sqlType, typeName);
  }

  @Override
  public URL getURL(int parameterIndex) throws SQLException {
    return unwrap().getURL(parameterIndex);
  }

  @Override
  public void setURL(String parameterName, URL val) throws SQLException {
    unwrap().setURL(parameterName, val);
  }

  @Override
  public void setNull(String parameterName, int sqlType) throws SQLException {
    // setNull needs the SQL type because a Java null carries none; the three-argument form further
    // down adds the type name for user-defined and REF types.
    unwrap().setNull(parameterName, sqlType);
  }

  @Override
  public void setBoolean(String parameterName, boolean x) throws SQLException {
    unwrap().setBoolean(parameterName, x);
  }

  @Override
  public void setByte(String parameterName, byte x) throws SQLException {
    unwrap().setByte(parameterName, x);
  }

  @Override
  public void setShort(String parameterName, short x) throws SQLException {
    unwrap().setShort(parameterName, x);
  }

  @Override
  public void setInt(String parameterName, int x) throws SQLException {
    unwrap().setInt(parameterName, x);
  }

  @Override
  public void setLong(String parameterName, long x) throws SQLException {
    unwrap().setLong(parameterName, x);
  }

  @Override
  public void setFloat(String parameterName, float x) throws SQLException {
    unwrap().setFloat(parameterName, x);
  }

  @Override
  public void setDouble(String parameterName, double x) throws SQLException {
    unwrap().setDouble(parameterName, x);
  }

  @Override
  public void setBigDecimal(String parameterName, BigDecimal x)
      throws SQLException {
    unwrap().setBigDecimal(parameterName, x);
  }

  @Override
  public void setString(String parameterName, String x) throws SQLException {
    unwrap().setString(parameterName, x);
  }

  @Override
  public void setBytes(String parameterName, byte[] x) throws SQLException {
    unwrap().setBytes(parameterName, x);
  }

  @Override
  public void setDate(String parameterName, Date x) throws SQLException {
    unwrap().setDate(parameterName, x);
  }

  @Override
  public void setTime(String parameterName, Time x) throws SQLException {
    unwrap().setTime(parameterName, x);
  }

  @Override
  public void setTimestamp(String parameterName, Timestamp x)
      throws SQLException {
    unwrap().setTimestamp(parameterName, x);
  }

  @Override
  public void setAsciiStream(String parameterName, InputStream x, int length)
      throws SQLException {
    // The int-length stream setters differ from the long-length overloads further down only in
    // parameter type; each goes to the matching target overload, so no length is narrowed or
    // widened here.
    unwrap().setAsciiStream(parameterName, x, length);
  }

  @Override
  public void setBinaryStream(String parameterName, InputStream x, int length)
      throws SQLException {
    // Binary streams are sent as raw bytes with no character conversion, unlike the ASCII and
    // character stream setters.
    unwrap().setBinaryStream(parameterName, x, length);
  }

  @Override
  public void setObject(String parameterName, Object x, int targetSqlType,
      int scale) throws SQLException {
    // For DECIMAL and NUMERIC targets the scale gives the digits after the decimal point; JDBC
    // ignores it for most other types.
    unwrap().setObject(parameterName, x, targetSqlType, scale);
  }

  @Override
  public void setObject(String parameterName, Object x, int targetSqlType)
      throws SQLException {
    unwrap().setObject(parameterName, x, targetSqlType);
  }

  @Override
  public void setObject(String parameterName, Object x) throws SQLException {
    // Without a target type the driver picks the SQL type from the Java class of x.
    unwrap().setObject(parameterName, x);
  }

  @Override
  public void setCharacterStream(String parameterName, Reader reader, int length)
      throws SQLException {
    unwrap().setCharacterStream(parameterName, reader, length);
  }

  @Override
  public void setDate(String parameterName, Date x, Calendar cal)
      throws SQLException {
    unwrap().setDate(parameterName, x, cal);
  }

  @Override
  public void setTime(String parameterName, Time x, Calendar cal)
      throws SQLException {
    unwrap().setTime(parameterName, x, cal);
  }

  @Override
  public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
      throws SQLException {
    unwrap().setTimestamp(parameterName, x, cal);
  }

  @Override
  public void setNull(String parameterName, int sqlType, String typeName)
      throws SQLException {
    unwrap().setNull(parameterName, sqlType, typeName);
  }

  @Override
  public String getString(String parameterName) throws SQLException {
    // Named getters read OUT values after execution just like the index-based ones, and they also
    // set what wasNull reports.
    return unwrap().getString(parameterName);
  }

  @Override
  public boolean getBoolean(String parameterName) throws SQLException {
    return unwrap().getBoolean(parameterName);
  }

  @Override
  public byte getByte(String parameterName) throws SQLException {
    return unwrap().getByte(parameterName);
  }

  @Override
  public short getShort(String parameterName) throws SQLException {
    return unwrap().getShort(parameterName);
  }

  @Override
  public int getInt(String parameterName) throws SQLException {
    return unwrap().getInt(parameterName);
  }

  @Override
  public long getLong(String parameterName) throws SQLException {
    return unwrap().getLong(parameterName);
  }

  @Override
  public float getFloat(String parameterName) throws SQLException {
    return unwrap().getFloat(parameterName);
  }

  @Override
  public double getDouble(String parameterName) throws SQLException {
    return unwrap().getDouble(parameterName);
  }

  @Override
  public byte[] getBytes(String parameterName) throws SQLException {
    return unwrap().getBytes(parameterName);
  }

  @Override
  public Date getDate(String parameterName) throws SQLException {
    return unwrap().getDate(parameterName);
  }

  @Override
  public Time getTime(String parameterName) throws SQLException {
    return unwrap().getTime(parameterName);
  }

  @Override
  public Timestamp getTimestamp(String parameterName) throws SQLException {
    return unwrap().getTimestamp(parameterName);
  }

  @Override
  public Object getObject(String parameterName) throws SQLException {
    // The Java type returned follows the SQL type given to registerOutParameter for this
    // parameter.
    return unwrap().getObject(parameterName);
  }

  @Override
  public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    return unwrap().getBigDecimal(parameterName);
  }

  @Override
  public Object getObject(String parameterName, Map<String, Class<?>> map)
      throws SQLException {
    return unwrap().getObject(parameterName, map);
  }

  @Override
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
    // These two generic getters ask the driver to convert the value to the requested class, and
    // the driver throws SQLException if it cannot.
    return unwrap().getObject(parameterIndex, type);
  }

  @Override
  public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
    return unwrap().getObject(parameterName, type);
  }

  @Override
  public Ref getRef(String parameterName) throws SQLException {
    return unwrap().getRef(parameterName);
  }

  @Override
  public Blob getBlob(String parameterName) throws SQLException {
    return unwrap().getBlob(parameterName);
  }

  @Override
  public Clob getClob(String parameterName) throws SQLException {
    return unwrap().getClob(parameterName);
  }

  @Override
  public Array getArray(String parameterName) throws SQLException {
    return unwrap().getArray(parameterName);
  }

  @Override
  public Date getDate(String parameterName, Calendar cal) throws SQLException {
    return unwrap().getDate(parameterName, cal);
  }

  @Override
  public Time getTime(String parameterName, Calendar cal) throws SQLException {
    return unwrap().getTime(parameterName, cal);
  }

  @Override
  public Timestamp getTimestamp(String parameterName, Calendar cal)
      throws SQLException {
    return unwrap().getTimestamp(parameterName, cal);
  }

  @Override
  public URL getURL(String parameterName) throws SQLException {
    return unwrap().getURL(parameterName);
  }

  @Override
  public RowId getRowId(int parameterIndex) throws SQLException {
    return unwrap().getRowId(parameterIndex);
  }

  @Override
  public RowId getRowId(String parameterName) throws SQLException {
    return unwrap().getRowId(parameterName);
  }

  @Override
  public void setRowId(String parameterName, RowId x) throws SQLException {
    unwrap().setRowId(parameterName, x);
  }

  @Override
  public void setNString(String parameterName, String value) throws SQLException {
    // The N-prefixed methods handle national character data and forward like the rest.
    unwrap().setNString(parameterName, value);
  }

  @Override
  public void setNCharacterStream(String parameterName, Reader value,
      long length) throws SQLException {
    unwrap().setNCharacterStream(parameterName, value, length);
  }

  @Override
  public void setNClob(String parameterName, NClob value) throws SQLException {
    unwrap().setNClob(parameterName, value);
  }

  @Override
  public void setClob(String parameterName, Reader reader, long length)
      throws SQLException {
    unwrap().setClob(parameterName, reader, length);
  }

  @Override
  public void setBlob(String parameterName, InputStream inputStream, long length)
      throws SQLException {
    // The length states how many bytes the stream supplies; the length-free overload near the end
    // leaves the driver to read until the stream ends.
    unwrap().setBlob(parameterName, inputStream, length);
  }

  @Override
  public void setNClob(String parameterName, Reader reader, long length)
      throws SQLException {
    unwrap().setNClob(parameterName, reader, length);
  }

  @Override
  public NClob getNClob(int parameterIndex) throws SQLException {
    return unwrap().getNClob(parameterIndex);
  }

  @Override
  public NClob getNClob(String parameterName) throws SQLException {
    return unwrap().getNClob(parameterName);
  }

  @Override
  public void setSQLXML(String parameterName, SQLXML xmlObject)
      throws SQLException {
    unwrap().setSQLXML(parameterName, xmlObject);
  }

  @Override
  public SQLXML getSQLXML(int parameterIndex) throws SQLException {
    return unwrap().getSQLXML(parameterIndex);
  }

  @Override
  public SQLXML getSQLXML(String parameterName) throws SQLException {
    return unwrap().getSQLXML(parameterName);
  }

  @Override
  public String getNString(int parameterIndex) throws SQLException {
    return unwrap().getNString(parameterIndex);
  }

  @Override
  public String getNString(String parameterName) throws SQLException {
    return unwrap().getNString(parameterName);
  }

  @Override
  public Reader getNCharacterStream(int parameterIndex) throws SQLException {
    // Readers from getNCharacterStream and getCharacterStream are returned without wrapping, so
    // reads go directly to the driver's stream.
    return unwrap().getNCharacterStream(parameterIndex);
  }

  @Override
  public Reader getNCharacterStream(String parameterName) throws SQLException {
    return unwrap().getNCharacterStream(parameterName);
  }

  @Override
  public Reader getCharacterStream(int parameterIndex) throws SQLException {
    return unwrap().getCharacterStream(parameterIndex);
  }

  @Override
  public Reader getCharacterStream(String parameterName) throws SQLException {
    return unwrap().getCharacterStream(parameterName);
  }

  @Override
  public void setBlob(String parameterName, Blob x) throws SQLException {
    // Blob, Clob and NClob setters accept ready-made LOB objects, Readers or InputStreams; each
    // form maps to its own target overload, so the driver chooses how to send the data.
    unwrap().setBlob(parameterName, x);
  }

  @Override
  public void setClob(String parameterName, Clob x) throws SQLException {
    unwrap().setClob(parameterName, x);
  }

  @Override
  public void setAsciiStream(String parameterName, InputStream x, long length)
      throws SQLException {
    unwrap().setAsciiStream(parameterName, x, length);
  }

  @Override
  public void setBinaryStream(String parameterName, InputStream x, long length)
      throws SQLException {
    unwrap().setBinaryStream(parameterName, x, length);
  }

  @Override
  public void setCharacterStream(String parameterName, Reader reader, long length)
      throws SQLException {
    unwrap().setCharacterStream(parameterName, reader, length);
  }

  @Override
  public void setAsciiStream(String parameterName, InputStream x)
      throws SQLException {
    // The stream setters without a length, from here to the end, leave the driver to read the
    // stream until it is exhausted.
    unwrap().setAsciiStream(parameterName, x);
  }

  @Override
  public void setBinaryStream(String parameterName, InputStream x)
      throws SQLException {
    unwrap().setBinaryStream(parameterName, x);
  }

  @Override
  public void setCharacterStream(String parameterName, Reader reader)
      throws SQLException {
    unwrap().setCharacterStream(parameterName, reader);
  }

  @Override
  public void setNCharacterStream(String parameterName, Reader value)
      throws SQLException {
    unwrap().setNCharacterStream(parameterName, value);
  }

  @Override
  public void setClob(String parameterName, Reader reader) throws SQLException {
    unwrap().setClob(parameterName, reader);
  }

  @Override
  public void setBlob(String parameterName, InputStream inputStream)
      throws SQLException {
    unwrap().setBlob(parameterName, inputStream);
  }

  @Override
  public void setNClob(String parameterName, Reader reader) throws SQLException {
    // This class keeps no copy of the reader, so the caller must keep it readable until the driver
    // has consumed it.
    unwrap().setNClob(parameterName, reader);
  }
}
