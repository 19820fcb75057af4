/*
 * Runs a CALL to a stored procedure over the connection's data stream and exposes its OUT values
 * and any result set through the JDBC CallableStatement getters. The constructor prepares the
 * statement on a newly allocated cursor. When the server returns a parameter format, the
 * constructor builds the parameter descriptors from it. execute() sends the parameter values and
 * the execute request, builds outRow (a one-row result set holding the OUT values), and describes
 * the first dynamic result set if one is pending. Index and name getters call reset() and then
 * read outRow, so they depend on an earlier execute() that got parameter data back.
 */
package hit.as400sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * This class represents a CALL to a stored procedure on the AS400 server.
 */
public class As400CallableStatement extends As400PreparedStatement
		implements CallableStatement {
	/**
	 * Set by the constructor from the prepare reply. execute() builds outRow only when this is
	 * true, because the OUT row's column names come from paramFormat.
	 */
	public boolean parameterFormatReturned = false;
	/**
	 * Replaced whenever execute() gets parameter data back; otherwise it keeps its earlier value,
	 * and it is null before the first such call. Every parameter getter reads through it.
	 */
	public AS400ResultSet outRow = null;
	/**
	 * Parameter format parsed in the constructor. Its column names become the OUT row's column
	 * names, which is what the name-based getters look up.
	 */
	public As400ResultSetMetaData paramFormat = null;

	/**
	 * Uses a forward-only, read-only result set type.
	 */
	public As400CallableStatement(As400Connection connection, String sql) throws SQLException {
		this(connection, sql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
	}

	public As400CallableStatement(As400Connection connection, String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		super(connection, resultSetType, resultSetConcurrency);
		// With escape processing on, JDBC escape syntax is translated first, so the CALL check
		// below sees the native text.
		if (escapeProcessing) {
			super.sql = connection.nativeSQL(sql);
		}
		// Leading whitespace and case are ignored, so " call lib.proc(?)" passes. Any other
		// statement is rejected before a cursor is allocated.
		if (super.sql.trim().toUpperCase().startsWith("CALL") == false) {
			throw new As400SqlException("Not a CALL statement.");
		}
		try {
			// Clears the statement's outcome state before the prepare round trip.
			resultSet = null;
			updateCount = -1;
			pendingResultSets = 0;
			// Streams opened here are closed in the finally block, on success and on error alike.
			openStreams();
			// The cursor is kept for the statement's lifetime; execute() reuses it for the execute
			// and open-describe requests.
			cursorId = connection.allocateCursor();
			createRPB(connection.packageSet);
			// Builds the prepare request for super.sql on this cursor into the request block just
			// created. sendQuery() then performs the round trip and fills reply.
			dataStream.prepare(cursorId, super.sql, -2105540608);
			sendQuery();
			// Any nonzero server reply aborts construction with an error tagged [PREPDESC].
			if (reply.getServerReply() != 0) {
				throwServerError("[PREPDESC]");
			}
			// The assignment inside the test records whether a parameter format came back. Without
			// one, no descriptors are built here and execute() never builds outRow.
			if ((parameterFormatReturned = reply.parmFormatReturned()) == true) {
				setParameterDescriptors(paramFormat = new As400ResultSetMetaData(
												new As400InputStream(reply.getParmFormat()),
												connection.convertCcsid65535,
												connection.ccsid,
												connection.sqlLogging));
				// parameterCount is taken from the descriptor list just built, so later index
				// checks use the count the server described.
				parameterCount = parameters.size();
			}
		} catch (IOException ioe) {
			// I/O failures are wrapped, so callers only ever see SQLException.
			throw new As400SqlException(ioe);
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				// Runs even while an exception is propagating. An IOException thrown here replaces
				// that earlier exception.
				closeStreams();
			} catch (IOException ioe) {
				throw new As400SqlException(ioe);
			}
		}
	}

	public boolean execute() throws SQLException {
		if (connection.getLogLevel() >= 2) {
			connection
					.logMessage("execute()");
		}
		// reset() runs before any reply state is touched, as in every getter.
		reset();
		connection.recordOperation();
		try {
			updateCount = -1;
			resultSet = null;
			pendingResultSets = 0;
			openStreams();
			// Runs before any new request is built on cursorId.
			closeOpenedCursor();
			// Send the parameters if they are not linked yet or fetching was
			// enabled.
			if (rpbLinked == false || fetchEnabled == true) {
				dataStream.sendParameters(cursorId, parameters,
						connection.sqlLogging);
				// Once the block is linked, later executions skip sendParameters unless
				// fetchEnabled has been set again.
				rpbLinked = true;
				fetchEnabled = false;
			}
			// The execute request always carries the current parameters, whether or not
			// sendParameters ran above.
			dataStream.sendExecute(cursorId, parameters, -2046820352,
					connection.sqlLogging);
			sendQuery();
			if (reply.getServerReply() != 0) {
				// If the server reported a conversion warning ignore it.
				if (!isConversionWarning()) {
					throwServerError("[EXECUTE]");
				}
			}
			// Check if there was a result set.
			pendingResultSets = reply.getResultSetCount();

			// OUT values are parsed only when three conditions hold: the prepare returned a
			// parameter format, this reply carries row data, and the statement has parameters. If
			// any fails, outRow keeps whatever it held before.
			if (this.parameterFormatReturned && this.reply.dataReturned()
					&& this.parameters.size() > 0) {
				//Parse values of out parameters
				cursorOpen = false;
				// Columns are added in parameter order, so parameter N is column N of the row the
				// getters read; each column has its parameter's name from the parameter format.
				RowBuffer rowBuffer = new RowBuffer(parameters.size());
				// Every parameter gets a column, IN ones included, so column positions match
				// parameter indexes. In a CALL with three markers, the value of the second marker
				// is read as column 2.
				for (int i = 0; i < this.parameters.size(); i++) {

					As400Parameter p = (As400Parameter) this.parameters
							.elementAt(i);
					// paramFormat columns are 1-based, while the parameter vector is 0-based.
					String name = paramFormat.getColumnName(i + 1);
					// The synthesized column uses the parameter's own native type, field length,
					// scale, precision and CCSID, so OUT bytes decode with the same layout the
					// server described.
					rowBuffer.addColumn(p.getNativeType(), p.getFieldLength(),
							p.getScale(), p.getPrecision(), p.getCcsid(),
							name.length(),
							37, name);
				}

				// The synthesized descriptor buffer is parsed by the same metadata class that
				// parses server formats. outRow can therefore decode OUT data like an ordinary
				// row.
				As400ResultSetMetaData outFormat = new As400ResultSetMetaData(
						new As400InputStream(rowBuffer.getBuffer()),
						connection.convertCcsid65535,
						connection.ccsid);

				// Reads from reply.getResultData() with a row limit of 1. The boolean here is
				// true, whereas the dynamic result set below passes false.
				this.outRow = new AS400ResultSet(this,

						outFormat,
						1, this.reply.getResultData(),
						true,
						connection.sqlLogging);
				// Positions outRow on its single row, so callers can use the parameter getters
				// without calling next() themselves.
				this.outRow.next();
			}

			// Only the first dynamic result set is described here. The count left in
			// pendingResultSets is what remains after it.
			if (pendingResultSets > 0) {
				// Marks the cursor open and counts this result set as consumed before it is
				// described.
				cursorOpen = true;
				pendingResultSets--;

				// Clears the request buffer before the open-describe request is built on the same
				// cursor.
				dataStream.resetBuffer();

				dataStream.openDescribe(cursorId);

				// This round trip replaces reply. The format check below therefore sees the
				// open-describe reply when a result set was pending, and the execute reply
				// otherwise.
				sendQuery();
				if (reply.getServerReply() != 0) {
					throwServerError("[OPENDESC]");
				}
			}

			// If format data was returned, then it's a query.
			// Otherwise, it's an update count.
			if (reply.dataFormatReturned()) {
				// A data format means a query result. The cursor stays open until the next
				// execute() closes it.
				cursorOpen = true;
				// Construct a meta data object from the input stream
				As400ResultSetMetaData metaData = new As400ResultSetMetaData(
						new As400InputStream(reply.getFormatData()),
						connection.convertCcsid65535,
						connection.ccsid,
						connection.sqlLogging);
				// Unlike outRow, this result set is capped by getMaxRows().
				resultSet = new AS400ResultSet(this,
						metaData,
						getMaxRows(),
						reply.getResultData(),
						false,
						connection.sqlLogging);
				// Returning true tells JDBC callers to fetch the result set rather than an update
				// count.
				return true;
			} else {
				// Without a data format, the reply's row count becomes the update count and
				// execute() returns false.
				updateCount = reply.getRowCount();
				return false;
			}
		} catch (IOException ioe) {
			throw new As400SqlException(ioe);
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				closeStreams();
			} catch (IOException ioe) {
				throw new As400SqlException(ioe);
			}
		}
	}

	/**
	 * Always throws, so CALL statements cannot be queued in a batch through this class.
	 */
	public void addBatch() throws SQLException {
		throw new SQLException(
				"addBatch() is not supported because stored procedures do not return an update count");
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws java.sql.SQLException {
		// Same path as the other index getters: reset() first, then a read of the matching OUT
		// column.
		reset();
		return outRow.getBigDecimal(parameterIndex);
	}

	public void registerOutParameter(int parameterIndex, int sqlType)
			throws java.sql.SQLException {
		// Delegates with a scale of 0.
		registerOutParameter(parameterIndex, sqlType, 0);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
			throws java.sql.SQLException {
		if (connection.getLogLevel() >= 2) {
			connection
					.logMessage("registerOutParameter(int,int,int)");
		}
		// The index is checked first, so elementAt below receives a valid 0-based position.
		checkParameterIndex(parameterIndex);
		As400Parameter p = (As400Parameter) parameters.elementAt(parameterIndex - 1);
		// Just verify output capability.
		if (p.isOutput() == false) {
			// An IN-only parameter fails with SQLState 07002 and vendor code -99999.
			throw new SQLException("Parameter #" + parameterIndex
					+ " is not an OUT parameter.", "07002", -99999);
		}
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Reports on the value most recently read from outRow, so it must follow a getter call.
		// Unlike the getters, it does not call reset().
		return outRow.wasNull();
	}

	/**
	 * This is valid only after execute() has filled outRow. reset() runs before each read, and
	 * the index selects the matching column of the OUT row.
	 */
	@Override
	public String getString(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getString(parameterIndex);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		this.reset();
		// outRow converts the OUT column to the requested Java type; the types come from the
		// parameter format, not from registerOutParameter.
		return outRow.getBoolean(parameterIndex);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getByte(parameterIndex);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getShort(parameterIndex);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getInt(parameterIndex);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getLong(parameterIndex);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getFloat(parameterIndex);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getDouble(parameterIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale)
			throws SQLException {
		this.reset();
		// The scale argument is applied by outRow's two-argument getBigDecimal.
		return outRow.getBigDecimal(parameterIndex, scale);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getBytes(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getDate(parameterIndex);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getTime(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		this.reset();
		return outRow.getTimestamp(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		this.reset();
		// outRow picks the Java class from the synthesized column metadata built in execute().
		return outRow.getObject(parameterIndex);
	}

	@Override
	public Object getObject(int arg0, Map<String, Class<?>> arg1)
			throws SQLException {
		// Returns null without reading outRow, whatever type map is given.
		return null;
	}

	@Override
	public Ref getRef(int arg0) throws SQLException {
		// Returns null without reading outRow.
		return null;
	}

	@Override
	public Blob getBlob(int arg0) throws SQLException {
		this.reset();
		// Blob and Clob values come from outRow, like the scalar getters.
		return outRow.getBlob(arg0);
	}

	@Override
	public Clob getClob(int arg0) throws SQLException {
		this.reset();
		return outRow.getClob(arg0);
	}

	@Override
	public Array getArray(int arg0) throws SQLException {
		// Returns null without reading outRow.
		return null;
	}



	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		this.reset();
		// The Calendar is handed to outRow unchanged.
		return outRow.getDate(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		this.reset();
		return outRow.getTime(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
			throws SQLException {
		this.reset();
		return outRow.getTimestamp(parameterIndex, cal);
	}



	@Override
	public void registerOutParameter(int arg0, int arg1, String arg2)
			throws SQLException {
		// The type name is dropped and index-only registration runs, so it validates exactly as
		// the two-argument form does.
		registerOutParameter(arg0, arg1);
	}

	@Override
	public void registerOutParameter(String arg0, int arg1) throws SQLException {
		// Named registration is not supported. Every name-keyed setter in this class throws as
		// well.
		throw new SQLException("Not yet support");
	}

	@Override
	public void registerOutParameter(String arg0, int arg1, int arg2)
			throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void registerOutParameter(String arg0, int arg1, String arg2)
			throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public URL getURL(int arg0) throws SQLException {
		// Index-based URL reads throw rather than delegating to outRow.
		throw new SQLException("Not yet support");
	}

	@Override
	public void setURL(String arg0, URL arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setNull(String arg0, int arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setBoolean(String arg0, boolean arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setByte(String arg0, byte arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setShort(String arg0, short arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setInt(String arg0, int arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setLong(String arg0, long arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setFloat(String arg0, float arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setDouble(String arg0, double arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setBigDecimal(String arg0, BigDecimal arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setString(String arg0, String arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setBytes(String arg0, byte[] arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setDate(String arg0, Date arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setTime(String arg0, Time arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setTimestamp(String arg0, Timestamp arg1) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setAsciiStream(String arg0, InputStream arg1, int arg2)
			throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setBinaryStream(String arg0, InputStream arg1, int arg2)
			throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setObject(String arg0, Object x, int targetSqlType, int scale)
			throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setObject(String arg0, Object x, int targetSqlType)
			throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setObject(String arg0, Object x) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setCharacterStream(String arg0, Reader reader, int length)
			throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setDate(String arg0, Date x, Calendar cal) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setTime(String arg0, Time x, Calendar cal) throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setTimestamp(String arg0, Timestamp x, Calendar cal)
			throws SQLException {
		throw new SQLException("Not yet support");
	}

	@Override
	public void setNull(String arg0, int sqlType, String typeName)
			throws SQLException {
		throw new SQLException("Not yet support");
	}

	/**
	 * The name lookup is done by outRow against the OUT row built in execute().
	 */
	@Override
	public String getString(String arg0) throws SQLException {
		this.reset();
		return outRow.getString(arg0);
	}

	@Override
	public boolean getBoolean(String arg0) throws SQLException {
		this.reset();
		return outRow.getBoolean(arg0);
	}

	@Override
	public byte getByte(String arg0) throws SQLException {
		this.reset();
		return outRow.getByte(arg0);
	}

	@Override
	public short getShort(String arg0) throws SQLException {
		this.reset();
		return outRow.getShort(arg0);
	}

	@Override
	public int getInt(String arg0) throws SQLException {
		this.reset();
		return outRow.getInt(arg0);
	}

	@Override
	public long getLong(String arg0) throws SQLException {
		this.reset();
		return outRow.getLong(arg0);
	}

	@Override
	public float getFloat(String arg0) throws SQLException {
		this.reset();
		return outRow.getFloat(arg0);
	}

	@Override
	public double getDouble(String arg0) throws SQLException {
		this.reset();
		return outRow.getDouble(arg0);
	}

	@Override
	public byte[] getBytes(String arg0) throws SQLException {
		this.reset();
		return outRow.getBytes(arg0);
	}

	@Override
	public Date getDate(String arg0) throws SQLException {
		this.reset();
		return outRow.getDate(arg0);
	}

	@Override
	public Time getTime(String arg0) throws SQLException {
		this.reset();
		return outRow.getTime(arg0);
	}

	@Override
	public Timestamp getTimestamp(String arg0) throws SQLException {
		this.reset();
		return outRow.getTimestamp(arg0);
	}

	@Override
	public Object getObject(String arg0) throws SQLException {
		this.reset();
		return outRow.getObject(arg0);
	}

	@Override
	public BigDecimal getBigDecimal(String arg0) throws SQLException {
		this.reset();
		return outRow.getBigDecimal(arg0);
	}

	@Override
	public Object getObject(String arg0, Map<String, Class<?>> arg1)
			throws SQLException {

		// Named getters with no outRow counterpart throw here, while the index versions of
		// getObject with a map, getRef and getArray return null.
		throw new SQLException("Not support");
	}

	@Override
	public Ref getRef(String arg0) throws SQLException {
		throw new SQLException("Not support");
	}

	@Override
	public Blob getBlob(String arg0) throws SQLException {
		this.reset();
		return outRow.getBlob(arg0);
	}

	@Override
	public Clob getClob(String arg0) throws SQLException {
		this.reset();
		return outRow.getClob(arg0);
	}

	@Override
	public Array getArray(String arg0) throws SQLException {
		throw new SQLException("Not support");
	}

	@Override
	public Date getDate(String arg0, Calendar arg1) throws SQLException {
		this.reset();
		return outRow.getDate(arg0, arg1);
	}

	@Override
	public Time getTime(String arg0, Calendar arg1) throws SQLException {
		this.reset();
		return outRow.getTime(arg0, arg1);
	}

	@Override
	public Timestamp getTimestamp(String arg0, Calendar arg1)
			throws SQLException {
		this.reset();
		return outRow.getTimestamp(arg0, arg1);
	}

	@Override
	public URL getURL(String arg0) throws SQLException {
		throw new SQLException("Not support");
	}

	// JDBC 4
	public java.sql.RowId getRowId(int parameterIndex) throws SQLException {
		// JDBC 4 types with no reader here throw SQLFeatureNotSupportedException.
		throw new java.sql.SQLFeatureNotSupportedException("getRowId");
	}

	public java.sql.RowId getRowId(String parameterName) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("getRowId");
	}

	public java.sql.NClob getNClob(int parameterIndex) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("getNClob");
	}

	public java.sql.NClob getNClob(String parameterName) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("getNClob");
	}

	public java.sql.SQLXML getSQLXML(int parameterIndex) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("getSQLXML");
	}

	public java.sql.SQLXML getSQLXML(String parameterName) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("getSQLXML");
	}

	public String getNString(int parameterIndex) throws SQLException {
		// Reuses getString, including its reset() and outRow lookup.
		return getString(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return getString(parameterName);
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		// Delegates to getCharacterStream, which reads the OUT column through outRow.
		return getCharacterStream(parameterIndex);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return getCharacterStream(parameterName);
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		this.reset();
		// outRow supplies the reader for the OUT column at this index.
		return outRow.getCharacterStream(parameterIndex);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		this.reset();
		return outRow.getCharacterStream(parameterName);
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		// type.cast throws ClassCastException when the value is not an instance of the requested
		// class. A null value passes through as null.
		return type.cast(getObject(parameterIndex));
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		// Same cast rule as the index form, applied to the value looked up by name.
		return type.cast(getObject(parameterName));
	}

	public void setRowId(String parameterName, java.sql.RowId x) throws SQLException {
		// The JDBC 4 named setters throw SQLFeatureNotSupportedException, unlike the plain
		// SQLException thrown by the older named setters.
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setNString(String parameterName, String value) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setNClob(String parameterName, java.sql.NClob value) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setSQLXML(String parameterName, java.sql.SQLXML xmlObject) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("named parameters");
	}
}
