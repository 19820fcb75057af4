package hit.as400sql;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * Holds one parsed database server reply. Each getServerReply call overwrites the fields it reads,
 * so values are only meaningful until the next call.
 */
public class DbServerReply {
	// Variables ------------------------------------------------------
	public As400InputStream stream = null; // input stream to use

	public int classId = -1; // server return class ID
	public int returnCode = -1; // server return code
	public As400Statement statement = null;

	public String firstLevelText = null;
	public String secondLevelText = null;
	public String messageId; // error values for exceptions
	public byte[] resultData; // actual result data bytes
	public int lobLength; // lob data length from server

	public byte[] formatData = null; // data format bytes
	public byte[] parmFormat = null; // parameter marker format bytes
	public String relDbName = null; // from extended data replies
	public String srvFuncLvl = null; // from extended data replies
	public byte[] sqlcaBytes = null; // SQLCA bytes from server

	public String sqlState; // sql dbReply values from SQLCA
	public String messageTokens;
	public String productId;
	public int sqlCode;
	public int resultSetCount;
	public int rowCount; // attempted rows affected
	public int sqlErrd2;
	public int sqlErrd3;
	public int sqlErrd4;
	public int sqlWarn0;
	public int sqlWarn1; // dbReply's warning markers from SQLCA
	public int sqlWarn2;
	public int sqlWarn3;
	public int sqlWarn4;
	public int sqlWarn5;
	public int sqlWarn6;
	public int sqlWarn7;
	public int sqlWarn8;
	public int sqlWarn9;
	public int sqlWarn10;
	public byte[] xidBytes = null; // XID list bytes
	public int xidCount = 0; // number of XIDs in the list

	// Constructors ---------------------------------------------------

	// Constructor
	public DbServerReply(As400InputStream stream, As400Statement statement) {
		this.stream = stream;
		this.statement = statement;
	}

	// Accessors ------------------------------------------------------

	public int getClassID() {
		return classId;
	} // get server return class ID

	public int getClassRC() {
		return returnCode;
	} // get server return code

	public byte[] getResultData() {
		return resultData;
	}

	public int getLobLength() {
		return lobLength;
	}

	public byte[] getFormatData() {
		return formatData;
	}

	public byte[] getParmFormat() {
		return parmFormat;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getResultSetCount() {
		return resultSetCount;
	}

	public String getMessageID() {
		return messageId;
	}

	public String getSqlState() {
		return sqlState;
	}

	public String getRelDbName() {
		return relDbName;
	}

	public String getSrvFuncLvl() {
		return srvFuncLvl;
	}

	public String getFirstLevelText() {
		return (firstLevelText == null) ? "" : firstLevelText;
	}

	public String getSecondLevelText() {
		return (secondLevelText == null) ? "" : secondLevelText;
	}

	public boolean dataFormatReturned() {
		return (formatData != null);
	}

	public boolean parmFormatReturned() {
		return (parmFormat != null);
	}

	public boolean dataReturned() {
		return (resultData != null);
	}

	public byte[] getXIDByteArray() {
		return xidBytes;
	}

	public int getXIDCount() {
		return xidCount;
	}

	// Methods --------------------------------------------------------

	/**
	 * Get the DB2 for OS/400 server's reply.
	 * 
	 * @return The return code from the DB2 for OS/400 server.
	 * 
	 * @exception SQLException
	 *                Based on IO or Server Codes
	 */
	public synchronized int getServerReply() throws SQLException {
		try {
			// reset param format and result data markers
			formatData = null;
			parmFormat = null;
			resultData = null;
			resultSetCount = 0;
			rowCount = -1;
			firstLevelText = null;
			secondLevelText = null;
			lobLength = 0;

			// receive all of the next data packet
			stream.receivePacket(statement);

			// get reply length excluding HEADER
			int replyLength = stream.readByte4();
			// The length field, these header fields, the class ID and the return code total 40
			// bytes. That is why the remaining parameter data is replyLength - 40.
			stream.readByte2(); // ReqRepID
			stream.readByte2(); // ReqRepID
			stream.readByte4(); // consistency token
			stream.readByte4(); // correlation
			stream.readByte2(); // template length
			stream.readByte2(); // ID length
			stream.readByte4(); // error class
			stream.readByte4(); // return code
			stream.readByte2(); // server ID length
			stream.readByte2(); // CCSID
			stream.readByte2(); // number of parameters

			// read completion class
			classId = stream.readByte2();

			// read server return code
			returnCode = stream.readByte4();

			if (statement.connection.getLogLevel() >= 2) {
				statement.connection.logMessage("Server Reply Length    = " + replyLength);
				statement.connection.logMessage("Server Return Class ID = 0x" + As400Util.toHex(classId));
				statement.connection.logMessage("Server Return Code     = " + returnCode);
			}

			// set up remaining data length
			int remaining = (replyLength < 40) ? 0 : replyLength - 40;

			// read remaining parameters
			while (remaining > 0) {
				// length of this parameter
				int length = stream.readByte4();
				// Each parameter starts with a 4-byte length and a 2-byte ID, so 6 is the minimum.
				// A length beyond the remaining reply would read into the next packet.
				if (length < 6 || length > remaining)
					throw new IOException("Invalid parameter length: " + length);

				// Every case must consume exactly length - 6 bytes after the ID; otherwise the
				// next length is read from the wrong position.
				int usedParmLength = length;

				// look at parm id to see what needs to be done
				int parmID = stream.readByte2();
				switch (parmID) {
					case 14337: // message ID
						// The 6-byte header plus the 2-byte CCSID are 8, and the message ID text
						// fills the rest.
						if (usedParmLength > 8) {
							int CCSID = stream.readByte2();
							messageId = stream.readStringEbcdic(CCSID, usedParmLength - 8);
						}
						break;

					case 14338: // first level text
						// The header, CCSID and a 2-byte text length make 10 bytes; the text
						// length comes from the field, not from the parameter length.
						if (usedParmLength > 9) {
							int CCSID = stream.readByte2();
							int textLen = stream.readByte2();
							firstLevelText = stream.readStringEbcdic(CCSID, textLen);
						}
						break;

					case 14339: // second level text
						if (usedParmLength > 9) {
							int CCSID = stream.readByte2();
							int textLen = stream.readByte2();
							secondLevelText = stream.readStringEbcdic(CCSID, textLen);
						}
						break;

					case 14340: // server attributes
						// The layout is fixed at 96 bytes: 6 header + 20 offset/length + 1 option
						// + 4 CCSID fields = 31, plus strings of 3+10+10+4+10+18+10 = 65.
						if (usedParmLength >= 96) {
							stream.readByte2(); // lang id offset
							stream.readByte2(); // lang id length
							stream.readByte2(); // srv lang table offset
							stream.readByte2(); // srv lang table length
							stream.readByte2(); // table library offset
							stream.readByte2(); // table library length
							stream.readByte2(); // srv lang func code offset
							stream.readByte2(); // srv lang func code length
							stream.readByte2(); // srv func level offset
							stream.readByte2(); // srv func level length
							stream.readByte1(); // options byte
							// The value read here is used as the CCSID for every string below.
							int CCSID = stream.readByte2(); // CCSID offset
							stream.readByte2(); // CCSID length

							String srvLangID = stream.readStringEbcdic(CCSID, 3);
							String srvLangTable = stream.readStringEbcdic(CCSID, 10);
							String tablesLib = stream.readStringEbcdic(CCSID, 10);
							String srvLangFCode = stream.readStringEbcdic(CCSID, 4);
							srvFuncLvl = stream.readStringEbcdic(CCSID, 10);
							relDbName = stream.readStringEbcdic(CCSID, 18);
							String defLibName = stream.readStringEbcdic(CCSID, 10);

							// skip any remaining part of parm we don't understand
							if (usedParmLength > 96)
								stream.skipBytes(usedParmLength - 96);

							if (statement.connection.getLogLevel() >= 2) {
								statement.connection.logMessage("srvLangID    = <" + srvLangID + ">");
								statement.connection.logMessage("srvLangTable = <" + srvLangTable + ">");
								statement.connection.logMessage("tablesLib    = <" + tablesLib + ">");
								statement.connection.logMessage("srvLangFCode = <" + srvLangFCode + ">");
								statement.connection.logMessage("srvFuncLvl   = <" + srvFuncLvl + ">");
								statement.connection.logMessage("relDbName    = <" + relDbName + ">");
								statement.connection.logMessage("defLibName   = <" + defLibName + ">");
							}
						}
						break;

					case 14341: // data format
					case 14348: // extended data format
						// The payload is everything after the 6-byte header, kept as raw bytes.
						if (usedParmLength > 6) {
							formatData = stream.readBytes(usedParmLength - 6);
							if (statement.connection.getLogLevel() >= 2)
								statement.connection
										.logMessage("Read DATA_FORMAT, length = " + (usedParmLength - 6));
						}
						break;

					case 14342: // result data
					case 14350: // extended result data
						if (usedParmLength > 6) {
							resultData = stream.readBytes(usedParmLength - 6);
							if (statement.connection.getLogLevel() >= 2)
								statement.connection
										.logMessage("Read RESULT_DATA, length = " + (usedParmLength - 6));
						}
						break;

					case 14343: { // SQLCA
						// A full SQLCA here is 6 header + 136 body = 142 bytes. Shorter ones are
						// skipped unparsed and leave the SQL fields unchanged.
						if (usedParmLength <= 141) {
							stream.skipBytes(usedParmLength - 6);
							break;
						}
						// Captured before the reads below. getAutoGeneratedKey takes 16 bytes at
						// offset 72 of this array.
						sqlcaBytes = stream.getCurrBytes();
						if (statement.connection.getLogLevel() >= 5)
							statement.connection.logMessage("Read SQLCA, length = " + usedParmLength);

						stream.skipBytes(8); // from "Reserved1" up to "Year"
						stream.skipBytes(4); // from "Reserved2" up to reserved3
						stream.readByte4(); // extended error code

						// Values above 70 are forced to 0. The token field itself is always read
						// as a fixed 70 bytes in CCSID 37, as are productId and sqlState.
						int messageTokenLen = stream.readByte2(); // >70 Default to 0
						if (messageTokenLen > 70)
							messageTokenLen = 0;

						// get simple values from SQLCA
						messageTokens = stream.readStringEbcdic(37, 70);
						productId = stream.readStringEbcdic(37, 8);

						// clean these up..
						messageTokens = messageTokens.trim();
						productId = productId.trim();

						// numbers from SQLCA
						sqlCode = stream.readByte4();
						resultSetCount = stream.readByte4();
						// This replaces the -1 set at the start of the call.
						rowCount = stream.readByte4(); // attempted rows affected
						sqlErrd2 = stream.readByte4();
						sqlErrd3 = stream.readByte4();
						sqlErrd4 = stream.readByte4();

						// bytes from SQLCA
						sqlWarn0 = stream.readByte1();
						sqlWarn1 = stream.readByte1();
						sqlWarn2 = stream.readByte1();
						sqlWarn3 = stream.readByte1();
						sqlWarn4 = stream.readByte1();
						sqlWarn5 = stream.readByte1();
						sqlWarn6 = stream.readByte1();
						sqlWarn7 = stream.readByte1();
						sqlWarn8 = stream.readByte1();
						sqlWarn9 = stream.readByte1();
						sqlWarn10 = stream.readByte1();

						// state information from SQLCA
						sqlState = stream.readStringEbcdic(37, 5);
						sqlState = sqlState.trim(); // clean up
					}
						break;

					case 14344: // parameter marker format
					case 14349: // extended parameter marker format; FALL THROUGH...
						if (usedParmLength > 6) {
							parmFormat = stream.readBytes(usedParmLength - 6);
							if (statement.connection.getLogLevel() >= 5)
								statement.connection
										.logMessage("Read PARAMETER_MARKER_FORMAT, length = " + (usedParmLength - 6));
						}
						break;

					case 14345: // accepted, its data skipped unread
						stream.skipBytes(usedParmLength - 6);
						break;

					case 14351: // LOB data
						// The 6-byte header, 2 null-indicator bytes and the 4-byte length make 12,
						// so at most length - 12 data bytes can follow.
						stream.skipBytes(2); // skip null indicators
						lobLength = stream.readByte4();
						if (lobLength < 0 || lobLength > usedParmLength - 12)
							throw new IOException("Invalid LOB data length: " + lobLength);
						// With a length of 0, resultData stays null and dataReturned() reports
						// false.
						if (lobLength > 0)
							resultData = stream.readBytes(lobLength);
						break;

					case 14497: // XID list
						xidCount = stream.readByte4();
						// 6 header + 4 count + 4 size = 14 bytes, then 140 bytes per XID. A length
						// of 294 allows (294 - 14) / 140 = 2 XIDs.
						if (xidCount < 0 || xidCount > (usedParmLength - 14) / 140)
							throw new IOException("Invalid XID count: " + xidCount);
						stream.skipBytes(4); // size of an XID
						xidBytes = stream.readBytes(140 * xidCount);
						break;

					// DEBUG STUFF - THROW AWAY PARAMETER
					default:
						// Unknown parameters are skipped by their length, so later parameters
						// still parse.
						System.err.print("*** Unrecognized Parameter ID: " + As400Util.toHex(parmID));
						if (statement.connection.getLogLevel() >= 5)
							statement.connection.logMessage("*** Unrecognized Parameter ID: " + As400Util.toHex(parmID));

						if (usedParmLength > 6)
							stream.skipBytes(usedParmLength - 6);

						System.err.println(" with " + (usedParmLength - 6) + " bytes following.");
						if (statement.connection.getLogLevel() >= 5)
							statement.connection.logMessage(" with " + (usedParmLength - 6) + " bytes following.");
				} // switch

				// adjust remaining reply data
				remaining = (remaining > length) ? remaining - length : 0;
			} // while parameters to read
			stream.emptyStream();
		} catch (IOException ioe) {
			statement.connection.ioException = ioe;
			throw new As400SqlException(ioe);
		} // end of catch block

		// return return code
		return returnCode;
	} // getServerReply

	/**
	 * Requires a parsed SQLCA of at least 88 bytes. Returns null when the 16 bytes are not valid
	 * packed decimal.
	 */
	public java.math.BigDecimal getAutoGeneratedKey() {

		byte[] data = new byte[16];

		System.arraycopy(sqlcaBytes, 72, data, 0, 16);
		BigDecimal autoGeneratedKey = null;

		try {
			autoGeneratedKey = getBigDecimalAutoGeneratedKey(data, 0);
		} catch (NumberFormatException e) {
			// not a valid packed decimal; no key
		}

		return autoGeneratedKey;
	}

	/**
	 * Decodes a 16-byte packed decimal of 31 digits with scale 0. Fifteen bytes of 0x00 followed
	 * by 0x7D give -7.
	 */
	public java.math.BigDecimal getBigDecimalAutoGeneratedKey(byte[] rawBytes, int offset) {
		if (statement.connection.getLogLevel() >= 2)
			statement.connection.logMessage("getting decimal number of auto gen keys");
		int precision = 30;
		int scale = 0;

		// Calculate how many bytes the packed decimal takes.
		int numBytes = precision / 2 + 1;

		// Validate the offset.
		if (offset < 0) {
			// Only negative offsets are checked here; an offset too close to the end fails on the
			// array reads.
			throw new ArrayIndexOutOfBoundsException(String.valueOf(offset));
		}

		// If the number of digits is even, add one because of the leading 0 in the first byte.
		if (precision % 2 == 0) {
			// 30 digits need 15.5 bytes, so the first nibble is a leading zero and 31 digits are
			// produced.
			++precision;
		}

		// Determine the sign and create the character array to hold the result.
		char[] value;
		int idx = 0;
		// The sign is the low nibble of the last byte: A, C, E and F are positive, B and D are
		// negative.
		switch (rawBytes[offset + numBytes - 1] & 0xF) {
			case 0x0A:
			case 0x0C:
			case 0x0E:
			case 0x0F: // positive
				value = new char[precision];
				break;
			case 0x0B:
			case 0x0D: // negative
				value = new char[precision + 1];
				value[idx++] = '-';
				break;
			default: // error
				// The message is the index of the bad sign byte. getAutoGeneratedKey turns this
				// into null.
				throw new NumberFormatException(String.valueOf(offset + numBytes - 1));
		}
		// Determine the value.
		for (; idx < value.length - 1;) {
			int digit = (rawBytes[offset] & 0xFF) >>> 4;
			if (digit > 9) {
				throw new NumberFormatException(String.valueOf(offset));
			}
			value[idx++] = (char) (digit | 0x30);
			digit = rawBytes[offset++] & 0xF;
			if (digit > 9) {
				throw new NumberFormatException(String.valueOf(offset - 1));
			}
			value[idx++] = (char) (digit | 0x30);
		}
		// Process the last digit.
		int digit = (rawBytes[offset] & 0xFF) >>> 4;
		if (digit > 9) {
			throw new NumberFormatException(String.valueOf(offset));
		}
		value[idx++] = (char) (digit | 0x30);

		// BigInteger accepts the leading zeros and the '-' prefix.
		return new BigDecimal(new BigInteger(new String(value)), scale);
	}
}
