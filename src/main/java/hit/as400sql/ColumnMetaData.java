/*
 * Describes one result column from the server's type code, sizes and CCSIDs. The constructor
 * derives the JDBC type, type name, Java class name, precision, scale and display size once. The
 * low bit of the type code becomes the nullable flag, and the remaining bits select the type; an
 * unrecognized code makes construction fail. The getters then read the stored fields, and several
 * capabilities are fixed answers.
 */
package hit.as400sql;

public class ColumnMetaData implements Cloneable {
	public int as400Type = 0;
	public int jdbcType = 0;
	public String className = null;
	/**
	 * The constructor sets bit 1 for nullable columns and bit 2 for variable-length character
	 * types. isCurrency and isSearchable test bits 1024 and 4096.
	 */
	public int flags = 0;
	public int size = 0;
	public int scale = 0;
	public int precision = 0;
	/**
	 * Starts as the server's data CCSID; the character branches overwrite it with textCcsid.
	 */
	public int dataCcsid;
	public int ccsid;
	public int displaySize = 0;
	public int variableLength = 0;
	public String columnName = null;
	public String typeName = null;
	/**
	 * Kept as passed and returned by getHandle.
	 */
	public int handle = 0;
	public int maxSize = 0;
	private static boolean initialized = false;

	public ColumnMetaData(String columnName, int as400Type, int size, int scale, int precision, int variableLength,
			int dataCcsid, int ccsid, boolean convertCcsid65535, int textCcsid, int handle, int maxSize)
			throws As400SqlException {
		this.columnName = columnName;
		this.as400Type = as400Type;
		this.size = size;
		this.scale = scale;
		this.precision = precision;
		this.variableLength = variableLength;
		this.dataCcsid = dataCcsid;
		this.ccsid = ccsid;
		this.handle = handle;
		this.maxSize = maxSize;

		// A zero precision is filled from scale, which is then zeroed, or else from maxSize. For
		// example, precision 0 and scale 4 leave precision 4 and scale 0.
		if (this.precision == 0 && this.scale > 0) {
			this.precision = this.scale;
			this.scale = 0;
		} else if (this.precision == 0 && this.maxSize > 0) {
			this.precision = this.maxSize;
		}

		// Room for the sign and the decimal point.
		displaySize = this.precision;
		// For precision 7 and scale 2, displaySize becomes 9. A NUMERIC column adds 2 more in the
		// switch, giving 11.
		if (this.scale > 0) {
			displaySize += 2;
		}

		// Put the low-order bit to the nullable flag.
		if ((as400Type & 0x0001) != 0) {
			flags |= 1;
		}

		// Masking off the low bit lets each case name only the even code.
		switch (this.as400Type & 0xFFFE) {
		case 484:
			jdbcType = java.sql.Types.DECIMAL;
			typeName = "DECIMAL";
			className = "java.math.BigDecimal";
			break;
		case 488:
			jdbcType = java.sql.Types.NUMERIC;
			typeName = "NUMERIC";
			className = "java.math.BigDecimal";
			displaySize += 2;
			break;
		case 500:
			jdbcType = java.sql.Types.SMALLINT;
			typeName = "SMALLINT";
			className = "java.lang.Short";
			this.precision = 5; // Values range from -32768 to 32767.
			displaySize = 6;
			break;
		case 496:
			jdbcType = java.sql.Types.INTEGER;
			typeName = "INTEGER";
			className = "java.lang.Integer";
			// Integer types replace whatever precision the server sent with a fixed digit count
			// and a display size one wider for the sign.
			this.precision = 10;
			displaySize = 11;
			break;
		case 492:
			jdbcType = java.sql.Types.BIGINT;
			typeName = "BIGINT";
			className = "java.lang.Long";
			this.precision = 19;
			displaySize = 20;
			break;
		case 480:
			// Code 480 is split by byte size: 4 bytes gives REAL, and any other size gives DOUBLE.
			if (this.size == 4) {
				jdbcType = java.sql.Types.REAL;
				typeName = "REAL";
				className = "java.lang.Float";
				this.precision = 7;
				displaySize = 13;
			} else {
				jdbcType = java.sql.Types.DOUBLE;
				typeName = "DOUBLE";
				className = "java.lang.Double";
				this.precision = 15;
				displaySize = 22;
			}
			break;
		case 452:
			// CCSID 65535 without convertCcsid65535 maps to a byte column. Otherwise dataCcsid
			// is replaced by textCcsid, which getDataCcsid then returns.
			if (this.dataCcsid == 65535 && (convertCcsid65535 == false)) {
				jdbcType = java.sql.Types.BINARY;
				className = "[B";
				typeName = "CHAR() FOR BIT DATA";
			} else {
				jdbcType = java.sql.Types.CHAR;
				typeName = "CHAR";
				className = "java.lang.String";
				this.dataCcsid = textCcsid;
			}
			break;
		case 448:
		case 456:
			if (this.dataCcsid == 65535 && (convertCcsid65535 == false)) {
				jdbcType = java.sql.Types.VARBINARY;
				typeName = "VARCHAR() FOR BIT DATA";
				className = "[B";
			} else {
				jdbcType = java.sql.Types.VARCHAR;
				typeName = "VARCHAR";
				className = "java.lang.String";
				this.dataCcsid = textCcsid;
			}
			// Both variable-length codes set flag 2, in the binary branch as well.
			flags |= 2;
			break;
		case 384:
			jdbcType = java.sql.Types.DATE;
			typeName = "DATE";
			className = "java.sql.Date";
			break;
		case 388:
			jdbcType = java.sql.Types.TIME;
			typeName = "TIME";
			className = "java.sql.Time";
			break;
		case 392:
			jdbcType = java.sql.Types.TIMESTAMP;
			typeName = "TIMESTAMP";
			className = "java.sql.Timestamp";
			// TIMESTAMP always reports scale 6, replacing the server's scale.
			this.scale = 6;
			break;
		case 468:
			jdbcType = java.sql.Types.BINARY;
			typeName = "GRAPHIC";
			className = "[B";
			// Precision is doubled, so 10 becomes 20. The column is exposed as raw bytes.
			this.precision *= 2;
			break;
		case 464:
		case 472:
			jdbcType = java.sql.Types.VARBINARY;
			typeName = "VARGRAPHIC";
			className = "[B";
			this.precision *= 2;
			break;
		case 960:
			jdbcType = java.sql.Types.BLOB;
			typeName = "BLOB";
			className = "java.sql.Blob";
			// LOB types take maxSize as precision, overriding any value derived above.
			this.precision = this.maxSize;
			break;
		case 964:
			jdbcType = java.sql.Types.CLOB;
			typeName = "CLOB";
			className = "java.sql.Clob";
			this.precision = this.maxSize;
			break;
		case 968:
			jdbcType = java.sql.Types.CLOB;
			typeName = "DBCLOB";
			className = "java.sql.Clob";
			// DBCLOB doubles precision instead of using maxSize, yet it still maps to Types.CLOB.
			this.precision *= 2;
			break;
		default:
			String msg = "Unrecognized AS400 data type " + this.as400Type + " found.";
			// Construction fails with SQLState 428C5 and vendor code -99999.
			throw new As400SqlException(msg, "428C5", -99999);
		}
	}

	/**
	 * Returns true if the specified flag was set in the metadata.
	 * 
	 * @return true if the specified flag was set.
	 **/

	public boolean hasFlag(int flag) {
		// Every bit of the argument must be set; hasFlag(3) is true only for a nullable,
		// variable-length column.
		return (flags & flag) == flag;
	}

	/**
	 * Returns the number of bytes needed to represent this field.
	 * 
	 * @return the number of bytes needed to represent this field.
	 **/

	public int getSize() {
		return size;
	}

	public void setName(String name) {
		columnName = name;
	}

	public boolean isAutoIncrement() {
		return false;
	}

	public boolean isCaseSensitive() {
		return false;
	}

	public boolean isSearchable() {
		// Columns are searchable unless bit 4096 is set.
		return (hasFlag(4096) ? false : true);
	}

	/**
	 * Indicates whether this field should be treated as a currency value.
	 * 
	 * @return true if this is a currency field; false otherwise.
	 **/
	public boolean isCurrency() {
		return hasFlag(1024);
	}

	public int isNullable() {
		return (hasFlag(1) ? java.sql.ResultSetMetaData.columnNullable : java.sql.ResultSetMetaData.columnNoNulls);
	}

	public boolean isSigned() {
		switch (jdbcType) {
		case java.sql.Types.BIGINT:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.TINYINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.NUMERIC:
		case java.sql.Types.REAL:
		case java.sql.Types.SMALLINT:
			return true;
		default:
			return false;
		}
	}

	public int getColumnDisplaySize() {
		return displaySize;
	}

	public String getColumnLabel() {
		// The label is always the column name.
		return getColumnName();
	}

	public String getColumnName() {
		return columnName;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public String getSchemaName() {
		// Schema, table and catalog names are always empty strings.
		return "";
	}

	public String getTableName() {
		return "";
	}

	public String getCatalogName() {
		return "";
	}

	public int getColumnType() {
		return jdbcType;
	}

	public String getColumnTypeName() {
		return typeName;
	}

	public String getClassName() {
		return className;
	}

	public boolean isReadOnly() {
		return false;
	}

	public boolean isWritable() {
		// isReadOnly always returns false, so this and isDefinitelyWritable always return true.
		return !isReadOnly();
	}

	public boolean isDefinitelyWritable() {
		return isWritable();
	}

	public int getHandle() {
		return handle;
	}

	public boolean isLob() {
		// DBCLOB counts as a LOB here because it maps to Types.CLOB.
		return (jdbcType == java.sql.Types.BLOB || jdbcType == java.sql.Types.CLOB);
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getCcsid() {
		return ccsid;
	}

	public int getAs400Type() {
		return as400Type;
	}

	public int getDataCcsid() {
		return dataCcsid;
	}

	public Object clone() {
		try {
			// A field-by-field copy; all fields are primitives or Strings.
			return super.clone();
		} catch (CloneNotSupportedException shouldNeverHappen) {
			throw new InternalError();
		}
	}

	/**
	 * Return a string representation of this column's meta data.
	 **/

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append((columnName != null) ? columnName : "");
		// An INTEGER column named ID with size 4 and scale 0 prints as "ID AS400[INTEGER,4,0,10]".
		buffer.append(" AS400[" + typeName + "," + size + "," + scale + "," + precision + "]");
		return buffer.toString();
	}
}
