// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the AS/400 database host server: the data formats (380C/380D), the
 * result data (380E) and the type encoding. An H2 column is described as the AS/400 type that the
 * driver decodes (BIGINT as DECIMAL(19,0), BOOLEAN and TINYINT as SMALLINT, DECFLOAT, H2's type of
 * SUM and AVG of a DOUBLE, and a NUMERIC of more than 31 digits, H2's type of a BigDecimal function
 * or of arithmetic with a marker, as DOUBLE, binary strings as character strings of CCSID 65535);
 * character data is sent in the client's CCSID.
 */
public class DataFormats
{
	public static final int ENTRY = 64;     // bytes per field of a data format
	public static final int MAX_VARCHAR = 32739;

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH.mm.ss");
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSS");

	/** One field of a row: a column of a result or a parameter marker. */
	public static class Field
	{
		public String name;
		public int jdbcType;
		public int type;        // AS/400 type, + 1 when nullable
		public int length;      // bytes of its slot in a row
		public int precision;
		public int scale;
		public int ccsid;
		public int mode = 0xF0; // parameters: F0 in, F1 out, F2 in/out
		public int lobLocator;
		public int lobMaxLength;

		public int baseType()
		{
			return type & 0xFFFE;
		}
	}

	public static List<Field> describe(ResultSetMetaData md, int ccsid) throws SQLException
	{
		List<Field> fields = new ArrayList<>();
		for (int i = 1; i <= md.getColumnCount(); i++)
			fields.add(field(md.getColumnLabel(i), md.getColumnTypeName(i).equals("DECFLOAT")
				|| md.getColumnType(i) == Types.NUMERIC && md.getPrecision(i) > 31 ? Types.DOUBLE : md.getColumnType(i),
				md.getPrecision(i), md.getScale(i), md.isNullable(i) != ResultSetMetaData.columnNoNulls, ccsid));
		return fields;
	}

	public static List<Field> describe(ParameterMetaData md, int ccsid) throws SQLException
	{
		List<Field> fields = new ArrayList<>();
		for (int i = 1; i <= md.getParameterCount(); i++)
		{
			// a marker whose type H2 cannot tell (QTY + ?) has precision 0: a VARCHAR of the greatest
			// length takes its value whole, and H2 converts it
			Field f = field("", md.getParameterType(i), md.getPrecision(i) == 0 ? MAX_VARCHAR : md.getPrecision(i),
				md.getScale(i), true, ccsid);
			int mode = md.getParameterMode(i);
			f.mode = mode == ParameterMetaData.parameterModeOut ? 0xF1 : mode == ParameterMetaData.parameterModeInOut ? 0xF2 : 0xF0;
			if (f.baseType() == 960 || f.baseType() == 964)
				f.lobLocator = Lobs.newLocator();
			fields.add(f);
		}
		return fields;
	}

	public static Field field(String name, int jdbcType, int precision, int scale, boolean nullable, int ccsid)
		throws SQLException
	{
		Field f = new Field();
		f.name = name;
		f.jdbcType = jdbcType;
		f.ccsid = ccsid;
		f.precision = precision;
		f.scale = 0;
		switch (jdbcType)
		{
			case Types.CHAR:
			case Types.NCHAR:
				f.type = 452;
				f.length = f.precision = Math.max(1, Math.min(precision, MAX_VARCHAR));
				break;
			case Types.BINARY:
				f.type = 452;
				f.ccsid = 65535;
				f.length = f.precision = Math.max(1, Math.min(precision, MAX_VARCHAR));
				break;
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				f.ccsid = 65535;
				// fall through
			case Types.VARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.NULL:
			case Types.OTHER:
				f.type = 448;
				f.precision = Math.max(1, Math.min(precision, MAX_VARCHAR));
				f.length = f.precision + 2;
				break;
			case Types.BIGINT:
				f.jdbcType = Types.DECIMAL;
				precision = 19;
				scale = 0;
				// fall through
			case Types.DECIMAL:
			case Types.NUMERIC:
				f.precision = Math.max(1, Math.min(precision, 31));
				f.scale = Math.max(0, Math.min(scale, f.precision));
				f.type = f.jdbcType == Types.NUMERIC ? 488 : 484;
				f.length = f.type == 488 ? f.precision : f.precision / 2 + 1;
				break;
			case Types.BOOLEAN:
			case Types.BIT:
			case Types.TINYINT:
			case Types.SMALLINT:
				f.type = 500;
				f.length = 2;
				f.precision = 5;
				break;
			case Types.INTEGER:
				f.type = 496;
				f.length = 4;
				f.precision = 10;
				break;
			case Types.REAL:
				f.type = 480;
				f.length = 4;
				f.precision = 24;
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				f.type = 480;
				f.length = 8;
				f.precision = 53;
				break;
			case Types.DATE:
				f.type = 384;
				f.length = f.precision = 10;
				break;
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
				f.type = 388;
				f.length = f.precision = 8;
				break;
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				f.type = 392;
				f.length = f.precision = 26;
				f.scale = 6;
				break;
			case Types.BLOB:
				f.type = 960;
				f.ccsid = 65535;
				f.length = 4;
				f.lobMaxLength = precision;
				break;
			case Types.CLOB:
			case Types.NCLOB:
				f.type = 964;
				f.length = 4;
				f.lobMaxLength = precision;
				break;
			default:
				throw new SQLException("The type " + jdbcType + " of " + name + " has no AS/400 form here", "428C5", 1);
		}
		if (nullable)
			f.type++;
		return f;
	}

	public static int rowSize(List<Field> fields)
	{
		int size = 0;
		for (Field f : fields)
			size += f.length;
		return size;
	}

	/**
	 * The extended data format: int token, int field count, int 0, int record size, then one
	 * 64-byte entry per field: 0040, type, int length, scale, precision, CCSID, mode, 00, 01,
	 * int LOB locator, int LOB maximum length, ..., @30 name length, @32 name CCSID, @34 name.
	 */
	public static byte[] format(List<Field> fields)
	{
		byte[] b = new byte[16 + fields.size() * ENTRY];
		Reply.putInt(b, 0, 1);
		Reply.putInt(b, 4, fields.size());
		Reply.putInt(b, 12, Math.max(1, rowSize(fields)));
		int at = 16;
		for (Field f : fields)
		{
			Reply.putShort(b, at, ENTRY);
			Reply.putShort(b, at + 2, f.type);
			Reply.putInt(b, at + 4, f.length);
			Reply.putShort(b, at + 8, f.scale);
			Reply.putShort(b, at + 10, f.precision);
			Reply.putShort(b, at + 12, f.ccsid);
			b[at + 14] = (byte)f.mode;
			b[at + 16] = 1;
			Reply.putInt(b, at + 17, f.lobLocator);
			Reply.putInt(b, at + 21, f.lobMaxLength);
			byte[] name = Ccsid.encode(37, f.name == null ? "" : f.name);
			int n = Math.min(name.length, 30);
			Reply.putShort(b, at + 30, n);
			Reply.putShort(b, at + 32, 37);
			System.arraycopy(name, 0, b, at + 34, n);
			at += ENTRY;
		}
		return b;
	}

	/** Reads the current row of an H2 result into the values that encode() takes. */
	public static Object[] read(ResultSet rs, List<Field> fields) throws SQLException
	{
		Object[] row = new Object[fields.size()];
		for (int i = 0; i < row.length; i++)
		{
			Field f = fields.get(i);
			Object v;
			switch (f.baseType())
			{
				case 384: v = rs.getObject(i + 1, LocalDate.class); break;
				case 388: v = rs.getObject(i + 1, LocalTime.class); break;
				case 392: v = rs.getObject(i + 1, LocalDateTime.class); break;
				case 484:
				case 488: v = rs.getBigDecimal(i + 1); break;
				case 480: v = f.length == 4 ? (Object)rs.getFloat(i + 1) : (Object)rs.getDouble(i + 1); break;
				case 496:
				case 500: v = rs.getInt(i + 1); break;
				case 960:
				case 964: v = Lobs.locate(rs, i + 1, f); break;
				default: v = f.ccsid == 65535 ? rs.getBytes(i + 1) : rs.getObject(i + 1);
			}
			row[i] = rs.wasNull() ? null : v;
		}
		return row;
	}

	/**
	 * Result data (extended): int 0, int rows, short columns, short indicator size 2, int 0,
	 * int row size, the indicators (row-major, FFFF = null), then the rows, each field exactly
	 * its length.
	 */
	public static byte[] rows(List<Field> fields, List<Object[]> rows) throws SQLException
	{
		int size = rowSize(fields);
		int cols = fields.size();
		byte[] b = new byte[20 + rows.size() * cols * 2 + rows.size() * size];
		Reply.putInt(b, 4, rows.size());
		Reply.putShort(b, 8, cols);
		Reply.putShort(b, 10, 2);
		Reply.putInt(b, 16, size);
		int indicator = 20;
		int data = 20 + rows.size() * cols * 2;
		for (Object[] row : rows)
		{
			for (int i = 0; i < cols; i++)
			{
				Field f = fields.get(i);
				if (row[i] == null)
					Reply.putShort(b, indicator, 0xFFFF);
				else
					encode(f, row[i], b, data);
				indicator += 2;
				data += f.length;
			}
		}
		return b;
	}

	/** Writes one value into its slot. */
	public static void encode(Field f, Object v, byte[] b, int at) throws SQLException
	{
		switch (f.baseType())
		{
			case 452: {
				byte[] s = bytes(f, v);
				Arrays.fill(b, at, at + f.length, f.ccsid == 65535 ? 0 : Ccsid.encode(f.ccsid, " ")[0]);
				System.arraycopy(s, 0, b, at, Math.min(s.length, f.length));
				break;
			}
			case 448: {
				byte[] s = bytes(f, v);
				int n = Math.min(s.length, f.length - 2);
				Reply.putShort(b, at, n);
				System.arraycopy(s, 0, b, at + 2, n);
				break;
			}
			case 484: {
				BigDecimal d = decimal(f, v);
				System.arraycopy(Reply.packed(d.unscaledValue().toString(), f.precision), 0, b, at, f.length);
				break;
			}
			case 488: {
				BigDecimal d = decimal(f, v);
				String digits = d.unscaledValue().abs().toString();
				int pad = f.precision - digits.length();
				for (int i = 0; i < f.precision; i++)
					b[at + i] = (byte)(0xF0 | (i < pad ? 0 : digits.charAt(i - pad) - '0'));
				if (d.signum() < 0)
					b[at + f.precision - 1] = (byte)(0xD0 | (b[at + f.precision - 1] & 0x0F));
				break;
			}
			case 500:
				Reply.putShort(b, at, v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue());
				break;
			case 496:
				Reply.putInt(b, at, ((Number)v).intValue());
				break;
			case 480:
				if (f.length == 4)
					Reply.putInt(b, at, Float.floatToIntBits(((Number)v).floatValue()));
				else
				{
					long bits = Double.doubleToLongBits(((Number)v).doubleValue());
					Reply.putInt(b, at, (int)(bits >>> 32));
					Reply.putInt(b, at + 4, (int)bits);
				}
				break;
			case 384:
				text(f, ((LocalDate)v).toString(), b, at);
				break;
			case 388:
				text(f, TIME.format((LocalTime)v), b, at);
				break;
			case 392:
				text(f, TIMESTAMP.format((LocalDateTime)v), b, at);
				break;
			case 960:
			case 964:
				Reply.putInt(b, at, ((Number)v).intValue());
				break;
			default:
				throw new SQLException("Type " + f.type + " is not encoded", "428C5", 1);
		}
	}

	private static byte[] bytes(Field f, Object v)
	{
		if (v instanceof byte[])
			return (byte[])v;
		return Ccsid.encode(f.ccsid == 65535 ? 37 : f.ccsid, v.toString());
	}

	private static BigDecimal decimal(Field f, Object v) throws SQLException
	{
		BigDecimal d = (v instanceof BigDecimal ? (BigDecimal)v : new BigDecimal(v.toString())).setScale(f.scale, RoundingMode.HALF_UP);
		if (d.precision() - d.scale() > f.precision - f.scale && d.signum() != 0)
			throw new SQLException("The value " + d + " does not fit DECIMAL(" + f.precision + "," + f.scale + ")", "22003", 406);
		return d;
	}

	private static void text(Field f, String s, byte[] b, int at)
	{
		byte[] t = Ccsid.encode(f.ccsid, s);
		System.arraycopy(t, 0, b, at, Math.min(t.length, f.length));
	}
}
