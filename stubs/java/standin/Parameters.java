// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the AS/400 database host server: the parameter values that come with
 * execute (1805) and open (180E) as 381F (extended) or 3811: int 0, int rows (1), short count,
 * short indicator size (2 when any value is null, else 0), [extended: int 0], row size (int, or
 * short), the indicators (FFFF = null), then each value in exactly the field length of its marker
 * in the parameter-marker format. The values are bound to the RPB's H2 statement; OUT markers
 * carry no input and are bound as null.
 */
public class Parameters
{
	public static void bind(Rpb rpb, Request r) throws SQLException
	{
		int[] p = r.parameter(0x381F);
		boolean extended = p != null;
		if (!extended)
			p = r.parameter(0x3811);
		if (p == null || rpb.markers == null)
			return;
		List<DataFormats.Field> fields = rpb.markers;
		int count = r.u2(p[1] + 8);
		int indicatorSize = r.u2(p[1] + 10);
		int at = p[1] + (extended ? 20 : 14);
		int data = at + (indicatorSize > 0 ? count * indicatorSize : 0);
		for (int i = 0; i < fields.size(); i++)
		{
			DataFormats.Field f = fields.get(i);
			if (i >= count || f.mode == 0xF1 || indicatorSize > 0 && r.u2(at + i * indicatorSize) == 0xFFFF)
				rpb.prepared.setNull(i + 1, f.jdbcType);
			else
				rpb.prepared.setObject(i + 1, decode(rpb.prepared.getConnection(), f, r.bytes, data));
			data += f.length;
		}
	}

	/** One value in the form the client wrote it (As400PreparedStatement's setters). */
	static Object decode(Connection db, DataFormats.Field f, byte[] b, int at) throws SQLException
	{
		switch (f.baseType())
		{
			case 452:
				return f.ccsid == 65535 ? Arrays.copyOfRange(b, at, at + f.length) : Ccsid.decode(f.ccsid, b, at, f.length);
			case 448: {
				int n = Math.min(((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF), f.length - 2);
				return f.ccsid == 65535 ? Arrays.copyOfRange(b, at + 2, at + 2 + n) : Ccsid.decode(f.ccsid, b, at + 2, n);
			}
			case 484: {
				StringBuilder digits = new StringBuilder();
				for (int i = 0; i < f.length; i++)
				{
					digits.append((char)('0' + ((b[at + i] >> 4) & 0x0F)));
					if (i < f.length - 1)
						digits.append((char)('0' + (b[at + i] & 0x0F)));
				}
				int sign = b[at + f.length - 1] & 0x0F;
				return decimal(digits.toString(), sign == 0x0B || sign == 0x0D, f.scale);
			}
			case 488: {
				StringBuilder digits = new StringBuilder();
				for (int i = 0; i < f.length; i++)
					digits.append((char)('0' + (b[at + i] & 0x0F)));
				int sign = (b[at + f.length - 1] >> 4) & 0x0F;
				return decimal(digits.toString(), sign == 0x0B || sign == 0x0D, f.scale);
			}
			case 500:
				return (short)(((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF));
			case 496:
				return Request.s4(b, at);
			case 480:
				if (f.length == 4)
					return Float.intBitsToFloat(Request.s4(b, at));
				return Double.longBitsToDouble(((long)Request.s4(b, at) << 32) | (Request.s4(b, at + 4) & 0xFFFFFFFFL));
			case 384:
				return Date.valueOf(text(f, b, at));
			case 388:
				return Time.valueOf(text(f, b, at).replace('.', ':'));
			case 392: {
				String t = text(f, b, at);
				return Timestamp.valueOf(t.substring(0, 10) + " " + t.substring(11).replaceFirst("\\.", ":").replaceFirst("\\.", ":"));
			}
			case 960:
			case 964:
				return Lobs.value(db, f, Request.s4(b, at));
			default:
				throw new SQLException("Type " + f.type + " is not decoded", "428C5", 1);
		}
	}

	private static BigDecimal decimal(String digits, boolean negative, int scale)
	{
		BigInteger unscaled = new BigInteger(digits);
		return new BigDecimal(negative ? unscaled.negate() : unscaled, scale);
	}

	private static String text(DataFormats.Field f, byte[] b, int at)
	{
		return Ccsid.decode(f.ccsid, b, at, f.length).trim();
	}
}
