/*
 * Builds the type part of AS/400 column DDL from java.sql.Types codes, and translates between
 * those codes and type names. One shared lookup table, filled once in the static initializer,
 * serves name-to-code lookups. A switch serves code-to-name lookups. generateColumnTypeClause gets
 * the base name from getJavaSQLTypeStrConstant, which also rejects unknown codes. It then adds
 * length, precision, scale or a bit-data suffix for each type and appends the result to the
 * caller's buffer.
 */
package hit.as400ss25;

import com.sssw.srv.sql.TypeNotSupportedException;

import java.util.Hashtable;

class As400 {

    /**
     * Several codes share one name: BIT, TINYINT and BIGINT all become DECIMAL, and binary types
     * become character names, so a name does not map back to the code it came from.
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
    static final String kBIGINT = "DECIMAL";
    static final String kLONGVARBINARY = "LONG VARCHAR";

    static final String kCOUNTER = "COUNTER";

    /**
     * Holds each type name in both all-lowercase and all-uppercase form, mapped to its boxed
     * java.sql.Types value; only the static initializer writes to it.
     */
    private static Hashtable g_stringToIntTypeMap;

    static {
        // Initialize string description to java.sql.Types value map
        g_stringToIntTypeMap = new Hashtable();

        // Lowercase keys are what the second, toLowerCase lookup in getJavaSQLTypeIntConstant
        // finds, so mixed-case input such as "Decimal" still resolves.
        g_stringToIntTypeMap.put("char", new Integer(java.sql.Types.CHAR));
        g_stringToIntTypeMap.put("varchar", new Integer(java.sql.Types.VARCHAR));
        g_stringToIntTypeMap.put("longvarchar", new Integer(java.sql.Types.LONGVARCHAR));
        g_stringToIntTypeMap.put("numeric", new Integer(java.sql.Types.NUMERIC));
        g_stringToIntTypeMap.put("decimal", new Integer(java.sql.Types.DECIMAL));
        g_stringToIntTypeMap.put("bit", new Integer(java.sql.Types.BIT));
        g_stringToIntTypeMap.put("tinyint", new Integer(java.sql.Types.TINYINT));
        g_stringToIntTypeMap.put("smallint", new Integer(java.sql.Types.SMALLINT));
        g_stringToIntTypeMap.put("integer", new Integer(java.sql.Types.INTEGER));
        g_stringToIntTypeMap.put("bigint", new Integer(java.sql.Types.BIGINT));
        g_stringToIntTypeMap.put("real", new Integer(java.sql.Types.REAL));
        g_stringToIntTypeMap.put("float", new Integer(java.sql.Types.FLOAT));
        g_stringToIntTypeMap.put("double", new Integer(java.sql.Types.DOUBLE));
        g_stringToIntTypeMap.put("binary", new Integer(java.sql.Types.BINARY));
        g_stringToIntTypeMap.put("varbinary", new Integer(java.sql.Types.VARBINARY));
        g_stringToIntTypeMap.put("longvarbinary", new Integer(java.sql.Types.LONGVARBINARY));
        g_stringToIntTypeMap.put("date", new Integer(java.sql.Types.DATE));
        g_stringToIntTypeMap.put("time", new Integer(java.sql.Types.TIME));
        g_stringToIntTypeMap.put("timestamp", new Integer(java.sql.Types.TIMESTAMP));

        // Uppercase keys let exact uppercase names such as "SMALLINT" resolve on the first lookup.
        g_stringToIntTypeMap.put("CHAR", new Integer(java.sql.Types.CHAR));
        g_stringToIntTypeMap.put("VARCHAR", new Integer(java.sql.Types.VARCHAR));
        g_stringToIntTypeMap.put("LONGVARCHAR", new Integer(java.sql.Types.LONGVARCHAR));
        g_stringToIntTypeMap.put("NUMERIC", new Integer(java.sql.Types.NUMERIC));
        g_stringToIntTypeMap.put("DECIMAL", new Integer(java.sql.Types.DECIMAL));
        g_stringToIntTypeMap.put("BIT", new Integer(java.sql.Types.BIT));
        g_stringToIntTypeMap.put("TINYINT", new Integer(java.sql.Types.TINYINT));
        g_stringToIntTypeMap.put("SMALLINT", new Integer(java.sql.Types.SMALLINT));
        g_stringToIntTypeMap.put("INTEGER", new Integer(java.sql.Types.INTEGER));
        g_stringToIntTypeMap.put("BIGINT", new Integer(java.sql.Types.BIGINT));
        g_stringToIntTypeMap.put("REAL", new Integer(java.sql.Types.REAL));
        g_stringToIntTypeMap.put("FLOAT", new Integer(java.sql.Types.FLOAT));
        g_stringToIntTypeMap.put("DOUBLE", new Integer(java.sql.Types.DOUBLE));
        g_stringToIntTypeMap.put("BINARY", new Integer(java.sql.Types.BINARY));
        g_stringToIntTypeMap.put("VARBINARY", new Integer(java.sql.Types.VARBINARY));
        g_stringToIntTypeMap.put("LONGVARBINARY", new Integer(java.sql.Types.LONGVARBINARY));
        g_stringToIntTypeMap.put("DATE", new Integer(java.sql.Types.DATE));
        g_stringToIntTypeMap.put("TIME", new Integer(java.sql.Types.TIME));
        g_stringToIntTypeMap.put("TIMESTAMP", new Integer(java.sql.Types.TIMESTAMP));
    }

    /**
     * Returns the AS/400 SQL type name (such as "<code>SMALLINT</code>") for a
     * <code>java.sql.Types</code> value.
     *
     * @param p_intSQLType The <code>java.sql.Types</code> value to translate.
     * @return the SQL type name corresponding to <code>p_intSQLType</code>,
     *         or <code>null</code> if the value is not known
     * @see #getJavaSQLTypeIntConstant
     */
    public static String getJavaSQLTypeStrConstant(int p_intSQLType)
    {
        // Codes not listed here, such as Types.CLOB, fall to the default and return null, which
        // generateColumnTypeClause turns into an exception.
        switch (p_intSQLType)
        {
            case java.sql.Types.VARBINARY: 
                return kVARBINARY;
            case java.sql.Types.BINARY: 
                return kBINARY;
            case java.sql.Types.CHAR: 
            	return kCHAR;
            case java.sql.Types.NUMERIC: 
            	return kNUMERIC;
            case java.sql.Types.DECIMAL: 
            	return kDECIMAL;
            case java.sql.Types.DOUBLE: 
            	return kDOUBLE;
            case java.sql.Types.FLOAT: 
            	return kFLOAT;
            case java.sql.Types.REAL: 
            	return kREAL;
            case java.sql.Types.INTEGER: 
            	return kINTEGER;
            case java.sql.Types.SMALLINT: 
                return kSMALLINT;
            case java.sql.Types.VARCHAR: 
            	return kVARCHAR;
            case java.sql.Types.DATE: 
                return kDATE;
            case java.sql.Types.TIME: 
                return kTIME;
            case java.sql.Types.TIMESTAMP: 
            	return kTIMESTAMP;
            case java.sql.Types.OTHER: 
            	return kOTHER;
            // Round trip example: Types.BIT gives "DECIMAL", and looking up "DECIMAL" gives
            // Types.DECIMAL, not BIT.
            case(java.sql.Types.LONGVARCHAR): 
            	return kLONGVARCHAR;
            case(java.sql.Types.BIT): 
            	return kBIT;
            case(java.sql.Types.TINYINT): 
            	return kTINYINT;
            case(java.sql.Types.BIGINT): 
            	return kBIGINT;
            case(java.sql.Types.LONGVARBINARY): 
            	return kLONGVARBINARY;

            default: 
                return null;
        }
    }

    /**
     * Returns the <code>java.sql.Types</code> integer for a type name
     * (such as "<code>SMALLINT</code>"); an exact match is tried first,
     * then the lower-case form.
     *
     * @param p_strSQLType The SQL type name to translate.
     * @return the <code>java.sql.Types</code> value corresponding to
     *         <code>p_strSQLType</code>, or -1 if the name is not known
     * @see #getJavaSQLTypeStrConstant
     */
    public static int getJavaSQLTypeIntConstant(String p_strSQLType)
    {
        // The argument must not be null, because Hashtable throws NullPointerException for a null
        // key.
        Integer typeCode = (Integer) g_stringToIntTypeMap.get(p_strSQLType);
        if (typeCode == null)
        {
            // Second try with the lowercase form, e.g. "Decimal" misses the first lookup and
            // matches "decimal" here.
            typeCode = (Integer) g_stringToIntTypeMap.get(p_strSQLType.toLowerCase());
        }
        if (typeCode == null)
        {
            // Only the unspaced names are keys, so "LONG VARCHAR" (the name
            // getJavaSQLTypeStrConstant returns) lowercases to "long varchar" and ends here with
            // -1.
            return -1;
        }
        // Auto-unboxes the Integer to the int result.
        return typeCode;
    }

    /**
     * Generates the type part of a column's DDL. This does not return a full
     * column specification.
     *
     * @param p_scriptGenerated The buffer to put the clause into.
     * @param p_sqlType  The <code>java.sql.Types</code> value of the column.
     * @param p_size     If relevant, the size of the column.
     * @param p_scale    If relevant, the decimal scale of the column.
     * @param p_bAutoIncr Whether the column auto-increments (not used here).
     * @throws TypeNotSupportedException if <code>p_sqlType</code> is not known
     * @see #getJavaSQLTypeStrConstant
     */
    public static void generateColumnTypeClause(StringBuffer p_scriptGenerated, int p_sqlType, int p_size, int p_scale, boolean p_bAutoIncr)
            throws TypeNotSupportedException
    {
        // These flags decide whether "(size)" and ",scale" follow the name; both stay false unless
        // a case below sets them.
        boolean appendPrecision = false;
        boolean appendScale = false;

        // Doubles as validation: any code the name switch does not know is rejected here before
        // the buffer is touched, so nothing partial is appended.
        String typeStr = getJavaSQLTypeStrConstant(p_sqlType);
        if (typeStr == null)
        {
            throw new TypeNotSupportedException("Unknown java.Sql.Type value : " + p_sqlType);
        }

        switch (p_sqlType)
        {
            case java.sql.Types.BIT: 
                // BIT ignores the caller's size and always yields "DECIMAL(1) ".
                p_size = 1;
                appendPrecision = true; break;
            case java.sql.Types.CHAR: 
                appendPrecision = (p_size > 0); 
                break;
            case java.sql.Types.TINYINT: 
                // TINYINT and BIGINT also override the size, giving "DECIMAL(3) " and "DECIMAL(19)
                // ".
                p_size = 3;
                appendPrecision = true; 
                break;
            case java.sql.Types.BIGINT: 
                p_size = 19;
                appendPrecision = true; 
                break;
            case java.sql.Types.NUMERIC: 
            case java.sql.Types.DECIMAL: 
                // Example: size 10, scale 2 gives "DECIMAL(10,2) "; size 10, scale 0 gives
                // "DECIMAL(10) ". Scale is only written inside the parentheses, so size 0 with
                // scale 2 gives bare "DECIMAL".
                appendPrecision = (p_size > 0);
                appendScale = (p_scale > 0); 
                break;
            // Java jumps to the matching label wherever default sits, so only INTEGER, SMALLINT,
            // DOUBLE and REAL reach this and get the bare name.
            default: break;
            case java.sql.Types.BINARY: 
            case java.sql.Types.VARBINARY: 
            case java.sql.Types.LONGVARBINARY: 
                // Binary types are mapped to character types holding bit data
                if (p_size > 0)
                {
                    // The size is placed into typeStr here instead of setting appendPrecision,
                    // because the suffix must come after it.
                    typeStr += "(" + p_size + ")";
                }
                // Example: BINARY with size 8 gives "CHAR(8) FOR BIT DATA", and VARBINARY with
                // size 0 gives "VARCHAR FOR BIT DATA"; neither has a trailing space.
                typeStr += " FOR BIT DATA";
                break;
            case java.sql.Types.FLOAT: 
            case java.sql.Types.VARCHAR: 
            case java.sql.Types.LONGVARCHAR: 
                // Example: VARCHAR with size 50 gives "VARCHAR(50) "; a size of 0 or less leaves
                // just the name.
                appendPrecision = (p_size > 0); 
                break;
        
            case java.sql.Types.DATE: 
            case java.sql.Types.TIME: 
            case java.sql.Types.TIMESTAMP: 
                // Date and time types take no length, so the caller's size and scale are ignored.
                break;
        
            case java.sql.Types.OTHER: 
                // Emits the literal name "OTHER" with no size.
                break;
        }

        // The name, plus any bit-data suffix, is always appended, even when no precision follows.
        p_scriptGenerated.append(typeStr);
        if (appendPrecision)
        {
            p_scriptGenerated.append('(');
            p_scriptGenerated.append(p_size);
            if (appendScale)
            {
                p_scriptGenerated.append(",");
                p_scriptGenerated.append(p_scale);
            }
            // Only this path adds a trailing space after the closing parenthesis; callers that add
            // separators see a different spacing between sized and unsized types.
            p_scriptGenerated.append(") ");
        }
    }
}
