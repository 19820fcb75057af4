/*
 * Turns JDBC type codes into column type text for DDL, and type names back into JDBC type codes.
 * generateColumnTypeClause gets the base name from getJavaSQLTypeStrConstant, then adds a length,
 * a length and scale, or a FOR BIT DATA suffix, depending on the type. getJavaSQLTypeIntConstant
 * goes the other way through a static map that is filled once when the class loads.
 */
package hit.as400ss30;

import com.sssw.srv.sql.TypeNotSupportedException;

import java.sql.Types;
import java.util.Hashtable;

class As400 {

	/**
	 * Several JDBC types share one name here. The binary types use character type names, and
	 * generateColumnTypeClause adds " FOR BIT DATA" to them. BIT, TINYINT and BIGINT all become
	 * DECIMAL, with a fixed precision set later.
	 */
	static final String kVARBINARY = "VARCHAR";
	static final String kBINARY = "CHAR";
	static final String kCHAR = "CHAR";
	static final String kNUMERIC = "NUMERIC";
	static final String kDECIMAL = "DECIMAL";
	static final String kINTEGER = "INTEGER";
	static final String kSMALLINT = "SMALLINT";
	static final String kFLOAT = "FLOAT";
	static final String kDOUBLE = "DOUBLE";
	static final String kVARCHAR = "VARCHAR";
	static final String kDATE = "DATE";
	static final String kTIME = "TIME";
	static final String kTIMESTAMP = "TIMESTAMP";
	static final String kOTHER = "OTHER";
	static final String kBADTYPE = "*BAD TYPE VALUE*";

	static final String kREAL = "REAL";
	static final String kLONGVARCHAR = "LONG VARCHAR";
	static final String kBIT = "DECIMAL";
	static final String kTINYINT = "DECIMAL";
	static final String kBIGINT ="DECIMAL";

	static final String kLONGVARBINARY = "LONG VARCHAR";
	static final String kCOUNTER = "COUNTER";

	/**
	 * Each name is stored in lower and in upper case, so exact-case lookups succeed without a
	 * second attempt.
	 */
	private static Hashtable g_stringToIntTypeMap = new Hashtable();
	static {
		g_stringToIntTypeMap.put("char", new Integer(Types.CHAR));
		g_stringToIntTypeMap.put("varchar", new Integer(Types.VARCHAR));
		g_stringToIntTypeMap.put("longvarchar", new Integer(Types.LONGVARCHAR));
		g_stringToIntTypeMap.put("numeric", new Integer(Types.NUMERIC));
		g_stringToIntTypeMap.put("decimal", new Integer(Types.DECIMAL));
		g_stringToIntTypeMap.put("bit", new Integer(Types.BIT));
		g_stringToIntTypeMap.put("tinyint", new Integer(Types.TINYINT));
		g_stringToIntTypeMap.put("smallint", new Integer(Types.SMALLINT));
		g_stringToIntTypeMap.put("integer", new Integer(Types.INTEGER));
		g_stringToIntTypeMap.put("bigint", new Integer(Types.BIGINT));
		g_stringToIntTypeMap.put("real", new Integer(Types.REAL));
		g_stringToIntTypeMap.put("float", new Integer(Types.FLOAT));
		g_stringToIntTypeMap.put("double", new Integer(Types.DOUBLE));
		g_stringToIntTypeMap.put("binary", new Integer(Types.BINARY));
		g_stringToIntTypeMap.put("varbinary", new Integer(Types.VARBINARY));
		g_stringToIntTypeMap.put("longvarbinary", new Integer(Types.LONGVARBINARY));
		g_stringToIntTypeMap.put("date", new Integer(Types.DATE));
		g_stringToIntTypeMap.put("time", new Integer(Types.TIME));
		g_stringToIntTypeMap.put("timestamp", new Integer(Types.TIMESTAMP));

		g_stringToIntTypeMap.put("CHAR", new Integer(Types.CHAR));
		g_stringToIntTypeMap.put("VARCHAR", new Integer(Types.VARCHAR));
		g_stringToIntTypeMap.put("LONGVARCHAR", new Integer(Types.LONGVARCHAR));
		g_stringToIntTypeMap.put("NUMERIC", new Integer(Types.NUMERIC));
		g_stringToIntTypeMap.put("DECIMAL", new Integer(Types.DECIMAL));
		g_stringToIntTypeMap.put("BIT", new Integer(Types.BIT));
		g_stringToIntTypeMap.put("TINYINT", new Integer(Types.TINYINT));
		g_stringToIntTypeMap.put("SMALLINT", new Integer(Types.SMALLINT));
		g_stringToIntTypeMap.put("INTEGER", new Integer(Types.INTEGER));
		g_stringToIntTypeMap.put("BIGINT", new Integer(Types.BIGINT));
		g_stringToIntTypeMap.put("REAL", new Integer(Types.REAL));
		g_stringToIntTypeMap.put("FLOAT", new Integer(Types.FLOAT));
		g_stringToIntTypeMap.put("DOUBLE", new Integer(Types.DOUBLE));
		g_stringToIntTypeMap.put("BINARY", new Integer(Types.BINARY));
		g_stringToIntTypeMap.put("VARBINARY", new Integer(Types.VARBINARY));
		g_stringToIntTypeMap.put("LONGVARBINARY", new Integer(Types.LONGVARBINARY));
		g_stringToIntTypeMap.put("DATE", new Integer(Types.DATE));
		g_stringToIntTypeMap.put("TIME", new Integer(Types.TIME));
		g_stringToIntTypeMap.put("TIMESTAMP", new Integer(Types.TIMESTAMP));
	}

	/**
	 * Appends the type text for colType to buffer. It throws TypeNotSupportedException when
	 * getJavaSQLTypeStrConstant has no name for colType.
	 */
	public static void generateColumnTypeClause(	StringBuffer buffer,
																							int colType,
																							int precision,
																							int scale,
																							boolean autoIncrement)
															throws TypeNotSupportedException {

		boolean lengthNeeded = false;
		boolean scaleNeeded = false;

		String sqlTypeStr =
			getJavaSQLTypeStrConstant(colType);

		// A null name means colType matched no case in getJavaSQLTypeStrConstant, so no type text
		// can be written.
		if (sqlTypeStr == null) {
			throw new TypeNotSupportedException(
								"Unknown java.Sql.Type value : " + colType);
		}

		switch (colType) {
			/* These cases get a fixed length appended. */
		case Types.BIT :
			lengthNeeded = true;
			precision = 1;
			break;
		case Types.TINYINT :
			lengthNeeded = true;
			precision = 3;
			break;
		case Types.BIGINT :
			lengthNeeded = true;
			precision = 19;
			break;
			/* Binary types carry their length inside the type string. */
		case Types.VARBINARY :
		case Types.LONGVARBINARY :
		case Types.BINARY :
			if (precision > 0) {
				sqlTypeStr = sqlTypeStr + "(" + precision + ")";
			}
			sqlTypeStr = sqlTypeStr + " FOR BIT DATA";
			break;
			/* These cases need the length appended when one is given. */
		case Types.CHAR :
		// CHAR and VARCHAR fall through into the FLOAT case, which repeats the same precision
		// test. The result is unchanged: CHAR with precision 20 gives "CHAR(20) ".
		case Types.VARCHAR :
			if (precision > 0) {
				lengthNeeded = true;
			}
		case Types.FLOAT :
			if (precision > 0) {
				lengthNeeded = true;
			}
			break;
			/* These cases need length and scale appended when given. */
		case Types.NUMERIC :
		case Types.DECIMAL :
			if (precision > 0) {
				lengthNeeded = true;
			}
			if (scale > 0) {
				scaleNeeded = true;
			}
			break;
		// Falls into default. LONG VARCHAR with precision 100 gives "LONG VARCHAR(100) ".
		case Types.LONGVARCHAR :
			if (precision > 0) {
				lengthNeeded = true;
			}
		default :
			break;
		}

		buffer.append(sqlTypeStr);

		// Whenever a length is written, the text ends with a space after the closing parenthesis.
		// Types without a length, such as INTEGER, get no trailing space.
		if ((lengthNeeded && scaleNeeded) == true) {
			buffer.append('(');
			buffer.append(precision);
			buffer.append(",");
			buffer.append(scale);
			buffer.append(") ");
		} else if (lengthNeeded) {
			buffer.append('(');
			buffer.append(precision);
			buffer.append(") ");
		}

	}

	/**
	 * Tries typeStr exactly first, then lowercased, so "VarChar" resolves to Types.VARCHAR. An
	 * unknown name returns -1.
	 */
	public static int getJavaSQLTypeIntConstant(String typeStr) {

		Integer value = (Integer) g_stringToIntTypeMap.get(typeStr);
		if (value == null)
			value = (Integer) g_stringToIntTypeMap.get(typeStr.toLowerCase());

		return (value == null ? -1 : value.intValue());
	}

	/**
	 * Returns the DDL name for a JDBC type code. Codes not listed, such as Types.CLOB, return
	 * null, which callers treat as unsupported. OTHER has a name but no case in
	 * generateColumnTypeClause, so it is written as plain "OTHER".
	 */
	public static String getJavaSQLTypeStrConstant(int sqlType) {
		switch (sqlType) {
		case Types.CHAR : // 1
			return kCHAR;
		case Types.VARCHAR : // 12
			return kVARCHAR;
		case Types.LONGVARCHAR : // -1
			return kLONGVARCHAR;
		case Types.NUMERIC : // 2
			return kNUMERIC;
		case Types.DECIMAL : // 3
			return kDECIMAL;
		case Types.BIT : // -7
			return kBIT;
		case Types.TINYINT : // -6
			return kTINYINT;
		case Types.SMALLINT : // 5
			return kSMALLINT;
		case Types.INTEGER : // 4
			return kINTEGER;
		case Types.BIGINT : // -5
			return kBIGINT;
		case Types.REAL : // 7
			return kREAL;
		case Types.FLOAT : // 6
			return kFLOAT;
		case Types.DOUBLE : // 8
			return kDOUBLE;
		case Types.BINARY : // -2
			return kBINARY;
		case Types.VARBINARY : // -3
			return kVARBINARY;
		case Types.LONGVARBINARY : // -4
			return kLONGVARBINARY;
		case Types.DATE : // 91
			return kDATE;
		case Types.TIME : // 92
			return kTIME;
		case Types.TIMESTAMP : // 93
			return kTIMESTAMP;

		case Types.OTHER : // 1111
			return kOTHER;

		default :
			return null;
		}
	}

}
