package hit.as400sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * AS400Parameter represents a snapshot of the current value of a parameter for
 * a prepared statement or a callable statement.
 */
public class As400Parameter implements Cloneable {
	public int ordinal;
	public int sqlType;
	public String className = null;
	public String typeName = null;
	public int nativeType;
	public int fieldLength;
	public int scale;
	public int precision;
	public int ccsid = 0;
	public int lobLocator;
	public InputStream dataStream = null; // Input data goes here.
	public int streamLength = 0; // Number of bytes of data in the stream.
	public ByteArrayOutputStream outBuffer = null; // Already encoded value.
	public boolean input = false; // IN or INOUT if true.
	public boolean output = false; // OUT or INOUT if true.
	public boolean registered = false; // Registered if true.
	public boolean doubleByte = false;
	public boolean raw = false; // Skip the code page conversion if true.
	public Reader charStream = null; // Used if character stream was specified instead
								// of byte stream.
	public byte[] bytes = null;
	public boolean nullable;
	public int maxLength;
	public boolean sqlTranslated = false;
	public int byteLength; // Field length in bytes: the value's slot in the parameter row.
	public boolean signed;

	public As400Parameter(int ordinal, int type, int nativeType, int fieldLength, int scale, int precision, int ccsid,
			int parmType, int lobLocator, String className, String typeName, boolean nullable, int maxLength) {
		this.ordinal = ordinal;
		this.sqlType = type;
		this.nativeType = nativeType;
		this.fieldLength = fieldLength;
		this.scale = scale;
		this.precision = precision;
		this.byteLength = fieldLength;
		this.ccsid = ccsid;
		// 240 = IN, 241 = OUT, 242 = INOUT.
		input = (parmType == 240 || parmType == 242);
		output = (parmType == 241 || parmType == 242);
		this.lobLocator = lobLocator;
		this.className = className;
		this.typeName = typeName;
		this.nullable = nullable;
		this.maxLength = maxLength;
	}

	/**
	 * The server type code of the parameter.
	 * 
	 * @return the native type.
	 **/
	public int getNativeType() {
		return nativeType;
	}

	/**
	 * The JDBC datatype of the parameter.
	 * 
	 * @return the SQL type.
	 * 
	 * @see java.sql.Types
	 **/
	public int getSqlType() {
		return sqlType;
	}

	/**
	 * The number of bytes of the parameter: its slot in the parameter row.
	 * 
	 * @return the field length.
	 **/
	public int getFieldLength() {
		return fieldLength;
	}

	/**
	 * The number of digits after the decimal point if this is a decimal
	 * parameter.
	 * 
	 * @return the scale.
	 **/
	public int getScale() {
		return scale;
	}

	/**
	 * The number of digits in the parameter, or its number of characters.
	 * 
	 * @return the precision.
	 **/
	public int getPrecision() {
		return precision;
	}

	/**
	 * The CCSID of the parameter.
	 * 
	 * @return the CCSID.
	 **/
	public int getCcsid() {
		return ccsid;
	}

	/**
	 * The Java class name of the parameter, or null if none reported.
	 * 
	 * @return the class name of the parameter;
	 **/
	public String getClassName() {
		return className;
	}

	/**
	 * The SQL type name of the parameter, or null if none reported.
	 * 
	 * @return the type name of the parameter;
	 **/
	public String getTypeName() {
		return typeName;
	}

	/**
	 * Specifies if the parameter can accept null values.
	 * 
	 * @return true if the parameters can be null; false otherwise.
	 **/
	public boolean isNullable() {
		return nullable;
	}

	/**
	 * Specifies the maximum length of the parameter.
	 * 
	 * @return the maximum length of the parameter.
	 **/
	public int getMaxLength() {
		return maxLength;
	}

	public boolean isOutput() {
		return output;
	}

	/**
	 * The LOB locator from the parameter format, which the descriptor writer sends.
	 */
	public int getLobLocator() {
		return lobLocator;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isRegistered() {
		return registered;
	}

	public boolean isSqlTranslated() {
		return sqlTranslated;
	}

	/**
	 * Converts the Java value into bytes in the native format.
	 **/
	public byte[] toNativeBytes() throws IOException {
		byte[] bytes;
		// Sources are checked in this order: an encoded buffer, then a byte stream, then a
		// character stream. If none is set, fieldLength zero bytes are sent.
		if (outBuffer != null) {
			bytes = outBuffer.toByteArray();
		} else if (dataStream != null) {
			int x;
			if (doubleByte) {
				if (sqlType == java.sql.Types.CHAR) {
					// At most fieldLength*2 bytes are read, and no more than streamLength. For example,
					// with fieldLength 3 and 2 bytes read, the 6-byte array holds the data plus two
					// padded units.
					bytes = new byte[fieldLength * 2];
					x = ((fieldLength * 2) > streamLength) ? streamLength : (fieldLength * 2);
					x = dataStream.readNBytes(bytes, 0, x) & ~1;
					// Each remaining unit is padded with 0x00,0x20, a space in big-endian UTF-16.
					// Padding starts after the whole units read, so a full stream gets none.
					for (; x < (fieldLength * 2); /* null below */) {
						bytes[x++] = 0;
						bytes[x++] = 32;
					}
					return CodePageRegistry.unicodeDoubleByteToNative(ccsid, bytes);
				} else { // VARGRAPHIC
					// Four leading bytes are left empty for the prefix. The length is written into
					// the first two only after conversion, as the count of bytes the text read takes.
					bytes = new byte[4 + (precision * 2)];
					x = ((precision * 2) > streamLength) ? streamLength : (precision * 2);
					x = dataStream.readNBytes(bytes, 4, x); // Leave room for length at
													// front.
					x = CodePageRegistry.unicodeDoubleByteToNative(ccsid, java.util.Arrays.copyOfRange(bytes, 4, 4 + x)).length;
					bytes = CodePageRegistry.unicodeDoubleByteToNative(ccsid, bytes);
					// The length is big-endian, so 300 becomes 0x01,0x2C.
					bytes[0] = (byte) (x >> 8);
					bytes[1] = (byte) (x >> 0);
					return bytes;
				}
			} else { // Not double-byte: make a byte array.
				bytes = new byte[fieldLength];
				if (sqlType == java.sql.Types.CHAR || sqlType == java.sql.Types.BINARY) {
					x = (fieldLength > streamLength) ? streamLength : fieldLength;
					x = dataStream.readNBytes(bytes, 0, x);
					// With raw set, no padding or conversion happens and the bytes as read are
					// returned.
					if (!raw) {
						for (; x < (fieldLength); /* null below */) {
							bytes[x++] = 32;
						}
						return CodePageRegistry.unicodeByteToNative(ccsid, bytes);
					}
				} else { // VARCHAR
					// The first two bytes are kept for the big-endian length, the count of bytes
					// the text read takes.
					x = (precision > streamLength) ? streamLength : precision;
					x = dataStream.readNBytes(bytes, 2, x); // Leave room for length at
													// front.
					if (!raw) {
						x = CodePageRegistry.unicodeByteToNative(ccsid, java.util.Arrays.copyOfRange(bytes, 2, 2 + x)).length;
						bytes = CodePageRegistry.unicodeByteToNative(ccsid, bytes);
					}
					bytes[0] = (byte) (x >> 8);
					bytes[1] = (byte) (x >> 0);
				}
			}
		} else if (charStream != null) {
			if (sqlType == java.sql.Types.CHAR) {
				char[] chars = new char[fieldLength * 2];
				int x = ((fieldLength * 2) > streamLength) ? streamLength : (fieldLength * 2);
				// The characters not read are blanks, as CHAR pads.
				java.util.Arrays.fill(chars, Math.max(0, charStream.read(chars, 0, x)), chars.length, ' ');
				bytes = CodePageRegistry.unicodeToNative(ccsid, chars);
			} else { // Not CHAR: prefix the data with a 2-byte length.
				// The output is 2 + precision*2 bytes, and the prefix is capped at precision. With
				// precision 5 and 3 converted bytes, the array is 12 bytes and the prefix is 3.
				char[] chars = new char[((precision * 2) > streamLength) ? streamLength : (precision * 2)];
				int x = ((precision * 2) > streamLength) ? streamLength : (precision * 2);
				x = Math.max(0, charStream.read(chars, 0, x));
				byte[] nativeBytes = CodePageRegistry.unicodeToNative(ccsid, java.util.Arrays.copyOf(chars, x));
				x = nativeBytes.length;
				byte[] lengthBytes = new byte[2 + (precision * 2)];
				System.arraycopy(nativeBytes, 0, lengthBytes, 2, x);
				x = (precision > nativeBytes.length) ? nativeBytes.length : precision;
				lengthBytes[0] = (byte) (x >> 8);
				lengthBytes[1] = (byte) (x >> 0);
				bytes = lengthBytes;
			}
		} else {
			bytes = new byte[fieldLength]; // A parameter with all zeros.
		}
		return bytes;
	}

	/**
	 * Creates a string representation of this object.
	 * 
	 * @return the string representation of this AS400Parameter object.
	 **/
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("As400Parameter - ");
		return buf.toString();
	}

	/**
	 * Creates a shallow copy of this object.
	 * 
	 * @return the shallow copy of this AS400Parameter object.
	 **/
	public Object clone() {
		// Streams, readers and buffers are shared with the copy, so reading from one copy consumes
		// the other's data.
		try {
			return super.clone();
		} catch (CloneNotSupportedException shouldNeverHappen) {
			throw new InternalError();
		}
	}

	/**
	 * A parmType outside 240 to 242 leaves both flags false and reports unknown.
	 */
	public int getParameterMode() {
		if (input && output) {
			return java.sql.ParameterMetaData.parameterModeInOut;
		} else if (input) {
			return java.sql.ParameterMetaData.parameterModeIn;
		} else if (output) {
			return java.sql.ParameterMetaData.parameterModeOut;
		} else {
			return java.sql.ParameterMetaData.parameterModeUnknown;
		}
	}
}
