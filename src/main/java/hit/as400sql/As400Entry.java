package hit.as400sql;

import hit.as400io.HexInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A single column value of a row returned by the server.
 * Each column comes with a null indicator (non-zero for SQL null) followed
 * by its data; variable-length data is prefixed with a two-byte length.
 */
public class As400Entry extends ConnectionBase {
	/**
	 * Metadata corresponding to this entry. As400Entry accesses the
	 * underlying data as a specific type as indicated by the metadata.
	 */
	public ColumnMetaData metadata = null;

	/**
	 * Data of this column as returned by the server.
	 * Note: If this is a field with variable length, then the
	 * length of data may be less than metadata.size.  This is handled
	 * by all of the external methods of As400Entry.
	 */
	private byte[] data = null;
	/**
	 * Number of data bytes read for the current row. For variable-length columns it comes from the
	 * two-byte prefix; otherwise it is the full column size. Zero makes getString return "" for
	 * every column type.
	 */
	private int dataLength;

	/**
	 * True if the data is a SQL null value, otherwise false.
	 */
	public boolean sqlNull = true;

	/**
	 * True if 65535 ccsids are converted to the connection ccsid before
	 * returning data to the application, false if 65535 ccsids are returned
	 * without conversion.
	 */
	public boolean convertCcsid65535;

	/**
	 * The ccsid of the connection.
	 */
	public int connectionCcsid;

	// Server-side locator of a BLOB or CLOB column, read from the column data.
	// Used by EntryBlob and EntryClob, which retrieve their contents on demand.
	public int handle = -1;

	/**
	 * Handle to the statement which produced the row containing
	 * this column.
	 */
	public As400Statement statement;

	/**
	 * When true, getString trims CHAR, VARCHAR and LONGVARCHAR values.
	 */
	public boolean trimPadding = false;

	// Hex digits stored in order of their binary value.  For instance,
	// 'A' is the 10th element, and has binary value of 10.
	private static final byte[] hexDigits = {'0','1','2','3','4','5','6','7',
		'8','9', 'A','B','C','D','E','F'};

	// Decimal digits stored in order of their binary value.  For instance,
	// '3' is the 3rd element with a binary value of 3.
	private static final char[] decimalDigits = {'0','1','2','3','4','5','6',
		'7','8','9'};


	/**
	 * Constructs an As400Entry from a stream and a SQL null character
	 * indicator.
	 */
	public As400Entry(ColumnMetaData metadata, As400InputStream stream,
		byte nullFlag, As400Statement statement) throws SQLException {
		this.metadata = metadata;
		this.statement = statement;
		convertCcsid65535 = this.statement.connection.convertCcsid65535;
		connectionCcsid = this.statement.connection.ccsid;
		// Reads at once, so the stream must be positioned at this column's data.
		reload(stream, nullFlag);
	}


	/**
	 * Replaces the data in the entry with the next entry in the stream.
	 */
	public void reload(As400InputStream stream, byte nullFlag)
		throws SQLException {
		try {
			// Cleared first so that a null or zero-length value does not keep the previous row's
			// bytes. The numeric and string getters check data for null; the byte and stream getters
			// read it as empty.
			data = null;
			sqlNull = (nullFlag != 0);
			if (sqlNull) {
				// A null column still takes up its full slot, so its size is skipped to keep the
				// stream aligned with the next column.
				stream.skipBytes(metadata.getSize());
			}
			// flag 2: variable-length column
			else if (metadata.hasFlag(2)) {
				// The two-byte length counts toward the slot size. For example, size 12 with
				// length 5 reads 5 bytes and skips 12 - 2 - 5 = 5 padding bytes.
				dataLength = stream.readByte2();
				// A zero length leaves data null, so numeric getters return 0.
				if (dataLength > 0)
					data = stream.readBytes(dataLength);
				int padding = metadata.getSize() - 2 - dataLength;
				if (padding > 0)
					stream.skipBytes(padding);
			}
			else {
				dataLength = metadata.getSize();
				data = stream.readBytes(dataLength);
			}
			// For LOB columns the data is a big-endian four-byte locator that LobBase sends back
			// to the server.
			if (data != null && (metadata.getColumnType() == Types.CLOB
				|| metadata.getColumnType() == Types.BLOB))
				handle = readInt(data, 0);
		}
		catch (IOException ioe) {
			throw new As400SqlException(ioe);
		}
	}

	/**
	 * Returns true if the data is a SQL null value.  This method will
	 * not do any conversion or throw a SQLException.
	 */
	public final boolean isNull() {
		return sqlNull;
	}

	/**
	 * Returns the value as a string, or null for a SQL null value.
	 */
	public final String getString() throws SQLException {
		if (sqlNull)
			return null;
		if (dataLength == 0)
			return "";
		String result = null;
		switch(metadata.getColumnType()) {
			case Types.CHAR:
			case Types.VARCHAR:
				result = new String(CodePageRegistry.nativeToUnicode(metadata.dataCcsid, data));
				if (trimPadding)
					result = result.trim();
				break;
			case Types.LONGVARCHAR:
				result = new String(CodePageRegistry.nativeToUnicode(metadata.dataCcsid, data));
				if (trimPadding)
					result = result.trim();
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				Object object = getObject();
				if (object != null)
					result = object.toString();
				break;
			case Types.BIT:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				result = Integer.toString(getInt());
				break;
			case Types.BIGINT:
				result = Long.toString(getLong());
				break;
			case Types.REAL:
				result = Float.toString((float)getDouble());
				break;
			case Types.DOUBLE:
				result = Double.toString(getDouble());
				break;
			case Types.TIME:
				result = getTime().toString();
				break;
			case Types.DATE:
				result = getDate().toString();
				break;
			case Types.TIMESTAMP:
				result = getTimestamp().toString();
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				// Without conversion, each byte becomes two uppercase hex digits. For example,
				// bytes 0x0A 0xFF give "0AFF".
				if (convertCcsid65535)
					result = new String(CodePageRegistry.nativeToUnicode(connectionCcsid, data));
				else {
					int maxLength = data.length;
					byte bytes[] = new byte[maxLength*2];
					int nibble;
					int index = 0;
					for (int i=0; i<maxLength; ++i) {
						nibble = data[i];
						// Without the mask a negative byte would give a negative index. With it,
						// -1 becomes 255, which gives "FF".
						nibble &= 0xFF;		// the byte is interpreted as unsigned
						bytes[index++] = hexDigits[ (nibble>>4)%16 ];
						bytes[index++] = hexDigits[ nibble%16 ];
					}
					result = new String(bytes);
				}
				break;
			case Types.CLOB:
				Clob clob = getClob();
				result = clob.getSubString(1, (int)clob.length());
				break;

			default:
				throwInvalidType();
		}
		return result;
	}

	/**
	 * Big-endian read of four bytes from offset. For example, 00 00 01 02 gives 258.
	 */
	private static final int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) +
			((data[offset+1] & 0xFF) << 16) +
			((data[offset+2] & 0xFF) << 8) +
			((data[offset+3] & 0xFF) << 0);
	}

	/**
	 * Big-endian read of eight bytes from offset. The low word is masked so that its sign bit
	 * does not subtract from the high word.
	 */
	private static final long readLong(byte[] data, int offset) {
		return (((long)readInt(data, offset)) << 32) + (readInt(data, offset + 4) & 0xFFFFFFFFL);
	}

	private static final short readShort(byte[] data, int offset) {
		// The cast sign-extends, so FF FE gives -2.
		return (short)(((data[offset] & 0xFF) << 8) + ((data[offset+1] & 0xFF) << 0));
	}

	/**
	 * Returns the value as an int, or 0 for a SQL null value.
	 */
	public final int getInt() throws SQLException {
		int result = 0;
		if (data != null && !sqlNull) {
			switch (metadata.getColumnType()) {
				case Types.INTEGER:
					result = (data.length == 2) ? readShort(data, 0) : readInt(data, 0);
					break;
				case Types.SMALLINT:
					result = readShort(data, 0);
					break;
				case Types.BIGINT:
					result = (int)getLong();
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.REAL:
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					// Truncated toward zero after conversion. For example, "12.9" gives 12.
					result = (int)getDouble();
					break;
				case Types.TINYINT:
					// Signed, so 0xFF gives -1.
					result = data[0];
					break;
				case Types.BIT:
					result = (data[0] != 0) ? 1 : 0;
					break;
				default:
					throwInvalidType();
			}
		}

		return result;
	}

	/**
	 * Returns the value as a long, or 0 for a SQL null value.
	 */
	public final long getLong() throws SQLException {
		switch (metadata.getColumnType()) {
			case Types.NUMERIC:
			case Types.DECIMAL:
				BigDecimal decimal = getBigDecimal(0);
				return (decimal != null) ? decimal.longValue() : 0;
			case Types.BIGINT:
				// Eight-byte big-endian integer.
				return (data != null && !sqlNull) ? readLong(data, 0) : 0;
			case Types.DOUBLE:
			case Types.REAL:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return (long)getDouble();
		}
		return getInt();
	}

	/**
	 * Returns the value as a double, or 0 for a SQL null value.
	 */
	public final double getDouble() throws SQLException {
		double result = 0;
		if (data != null && !sqlNull) {
			switch (metadata.getColumnType()) {
				case Types.BIT:
				case Types.TINYINT:
				case Types.INTEGER:
				case Types.SMALLINT:
					result = getInt();
					break;

				case Types.BIGINT:
					result = getLong();
					break;

				case Types.DOUBLE:
					// Eight-byte big-endian IEEE double.
					result = Double.longBitsToDouble(readLong(data, 0));
					break;

				case Types.REAL:
					result = Float.intBitsToFloat(readInt(data, 0));
					break;

				case Types.NUMERIC:
				case Types.DECIMAL:
					BigDecimal decimal = getBigDecimal(metadata.getScale());
					if (decimal != null)
						result = decimal.doubleValue();
					break;

				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
					// Uses getString, so the text is converted from the native code page first.
					// Text that does not parse yields 1 for "true", "yes" or "y" in any case, and
					// 0 otherwise.
					String string = getString().trim();
					try {
						result = (new Double(string)).doubleValue();
					} catch (NumberFormatException nfe) {
						string = string.toLowerCase();
						if (string.equals("true") || string.equals("yes") || string.equals("y"))
							result = 1;
						else
							result = 0;
					}
					break;

				default:
					throwInvalidType();
			}
		}
		return result;
	}



	/**
	 * Returns the value as a new BigDecimal, or null for a SQL null value.
	 * If scale is positive, the result is rounded half up to that scale.
	 */
	public final BigDecimal getBigDecimal(int scale)
		throws SQLException {
		BigDecimal result = null;
		if (data != null && !sqlNull) {
			switch (metadata.getColumnType()) {
				case Types.BIT:
				case Types.TINYINT:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.DOUBLE:
				case Types.REAL:
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					double d = getDouble();
					// new BigDecimal(double) keeps the full binary expansion, so 0.1 gives
					// 0.1000000000000000055511151231257827.... Only a positive scale below rounds
					// it.
					result = new BigDecimal(d);
					break;

				case Types.BIGINT:
					result = BigDecimal.valueOf(getLong());
					break;

				case Types.DECIMAL:
					// The packed digits are scaled by the column scale. For example, digits 12345
					// with scale 2 give 123.45.
					result = new BigDecimal(new BigInteger(As400Util.packedToString(data)),
						metadata.getScale());
					break;

				case Types.NUMERIC:
					result = new BigDecimal(new BigInteger(As400Util.zonedToString(data)),
						metadata.getScale());
					break;

				default:
					throwInvalidType();
			}
			// A zero or negative scale leaves the value as converted.
			if (scale > 0)
				result = result.setScale(scale, BigDecimal.ROUND_HALF_UP);
		}
		return result;
	}


	/**
	 * Returns a copy of the raw data, or the LOB contents for BLOB and CLOB columns.
	 */
	public final byte[] getBytes() throws SQLException {
		if (!sqlNull) {
			byte[] data = this.data != null ? this.data : new byte[0];
				switch(metadata.getColumnType()) {
					case Types.BLOB:
						Blob blob = getBlob();
						return blob.getBytes(1, (int) blob.length());
					case Types.CLOB:
						Clob clob = getClob();
						return clob.getSubString(1, (int) clob.length()).getBytes();
					default:
						// A copy, so callers cannot change this entry's buffer.
						byte[] result = new byte[data.length];
						if (result != null) {
							System.arraycopy(data, 0, result, 0, data.length);
							return result;
						} else
							return data;
				}
		}
		return null;
	}

	/**
	 * Returns the date part of the value.
	 */
	public final Date getDate() throws SQLException {
		Timestamp ts = getTimestamp();
		// Timestamp's year (offset by 1900) and zero-based month pass straight to the Date
		// constructor.
		return (ts != null) ? new Date(ts.getYear(), ts.getMonth(),
			ts.getDate()) : null;
	}

	/**
	 * Returns the time part of the value.
	 */
	public final Time getTime() throws SQLException {
		Timestamp ts = getTimestamp();
		return (ts != null) ? new Time(ts.getHours(), ts.getMinutes(),
			ts.getSeconds()) : null;
	}

	/**
	 * Parses a character, date, time or timestamp value into a Timestamp.
	 */
	public final Timestamp getTimestamp() throws SQLException {
		Timestamp result = null;
		if (data != null && !sqlNull) {
			// Converted for every type, but only the TIME, DATE and TIMESTAMP branches use it.
			String unicodeString = new String(CodePageRegistry.nativeToUnicode(metadata.dataCcsid, data));
			switch(metadata.getColumnType()) {
				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.VARCHAR: {
					// Character data must match Timestamp.valueOf's format, or an
					// IllegalArgumentException is thrown.
					result = Timestamp.valueOf(getString());
					break;
				}
				case Types.TIME: {
					// The date fields are placeholders. Only the time fields are read back by
					// getTime.
					result = new Timestamp(99, 0, 0,
						/*hh.mm.ss*/
						Integer.parseInt(unicodeString.substring(0,2)),
						Integer.parseInt(unicodeString.substring(3,5)),
						Integer.parseInt(unicodeString.substring(6,8)),
						0
					);
					break;
				}
				case Types.DATE: {
					// The year is stored minus 1900 and the month is zero-based, as the deprecated
					// constructor expects.
					result = new Timestamp(
						/*yyyy-mm-dd*/
						Integer.parseInt(unicodeString.substring(0,4))-1900,
						Integer.parseInt(unicodeString.substring(5,7))-1,
						Integer.parseInt(unicodeString.substring(8,10)),
						0, 0, 0, 0
					);
					break;
				}
				case Types.TIMESTAMP: {
					result = new Timestamp(
						/*yyyy-mm-dd-hh.mm.ss.ffffff*/
						Integer.parseInt(unicodeString.substring(0,4))-1900,
						Integer.parseInt(unicodeString.substring(5,7))-1,
						Integer.parseInt(unicodeString.substring(8,10)),
						Integer.parseInt(unicodeString.substring(11,13)),
						Integer.parseInt(unicodeString.substring(14,16)),
						Integer.parseInt(unicodeString.substring(17,19)),
						Integer.parseInt(unicodeString.substring(20,26))*1000
					);
					break;
				}
				default:
					throwInvalidType();
			}
		}
		return result;
	}

	/**
	 * Returns character data as a stream of double-byte Unicode.
	 */
	public InputStream getUnicodeStream() throws SQLException {
		if (!sqlNull) {
			byte[] data = this.data != null ? this.data : new byte[0];
			switch (metadata.getColumnType()) {
				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
					return new ByteArrayInputStream(CodePageRegistry.nativeToUnicodeDoubleByte(metadata.dataCcsid, data));
				default:
					throwInvalidType();
			}
		}
		return null;
	}

	/**
	 * Returns the raw data as a stream.
	 */
	public InputStream getBinaryStream() throws SQLException {
		if (!sqlNull) {
			byte[] data = this.data != null ? this.data : new byte[0];
			switch (metadata.getColumnType()) {
				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
					return new ByteArrayInputStream(data);
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
					return new ByteArrayInputStream(data);
				default:
					throwInvalidType();
			}
		}
		return null;
	}

	/*
	 * Returns character data converted from the native code page, or
	 * binary data as hex.
	 */
	public final InputStream getStream() throws SQLException {
		if (!sqlNull) {
			byte[] data = this.data != null ? this.data : new byte[0];
			switch(metadata.getColumnType()) {
				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
					return new ByteArrayInputStream(CodePageRegistry.nativeToUnicodeByte(metadata.dataCcsid, data));
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
					return new HexInputStream(new ByteArrayInputStream(data));
			default:
				throwInvalidType();
			}
		}
		return null;
	}

	public final Blob getBlob() throws SQLException {
		if (sqlNull)
			return null;
		if (metadata.getColumnType() != Types.BLOB)
			throwInvalidType();

		// The locator in handle is what lets EntryBlob fetch the contents later.
		return new EntryBlob(this);
	}

	public final Clob getClob() throws SQLException {
		if (sqlNull)
			return null;
		if (metadata.getColumnType() != Types.CLOB)
			throwInvalidType();

		return new EntryClob(this);
	}


	/*
	 * Convenience method for getObject methods.
	 * @return object - this will be of a corresponding reference type for
	 * the primitive types.
	 */
	public final Object getObject() throws SQLException {
		if (sqlNull)
			return null;
		switch(metadata.getColumnType()) {
			case Types.DECIMAL:
			case Types.NUMERIC:
				return getBigDecimal(metadata.getScale());
			case Types.REAL:
				return new Float(getDouble());
			case Types.DOUBLE:
				return new Double(getDouble());
			case Types.BIT:
				return new Boolean(getInt() != 0);
			case Types.INTEGER:
			case Types.TINYINT:
			case Types.SMALLINT:
				return new Integer(getInt());
			case Types.BIGINT:
				return new Long(getLong());
			case Types.CHAR:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				return getString();
			case Types.DATE:
				return getDate();
			case Types.TIME:
				return getTime();
			case Types.TIMESTAMP:
				return getTimestamp();
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return getBytes();
			case Types.BLOB:
				return getBlob();
			case Types.CLOB:
				return getClob();
		}
		// Reached for every type not handled above. The return only satisfies the compiler.
		throwInvalidType();
		return null;
	}

	private void throwInvalidType() throws SQLException {
		String sqlState = "IM001";
		//Driver not capable.
		String message = "getXXX cannot be used to get type "+metadata.getColumnType()+
			" ("+metadata.getColumnTypeName()+").";
		throw new As400SqlException(message, sqlState);
	}

	/**
	 * Overridden Object method.
	 */
	public String toString() {
		try {
			// toString never throws; a SQLException is put into the returned text instead.
			return "As400Entry - "+(((data != null) && !sqlNull) ?
				getObject().toString() : "sql null value");
		}
		catch(SQLException e1) {
			return "As400Entry.toString - "+e1;
		}
	}
}
