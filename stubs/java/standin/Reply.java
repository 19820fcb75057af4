// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Part of the stand-in for the AS/400 database host server: one reply as the driver's
 * DbServerReply parses it. A 40-byte header (length, class at 34, return code at 36; byte 24 stays
 * 0, so the reply is never compressed), then LL/CP parameters. The SQLCA is always 142 bytes.
 */
public class Reply
{
	public int errorClass;
	public int returnCode;
	public int rowCount;        // SQLCA errd3: rows affected
	public int resultSets;      // SQLCA errd2: result sets of a CALL
	public BigDecimal key;      // SQLCA bytes 72..87: a generated key
	public String sqlState = "00000";
	public int sqlCode;
	public String messageId;
	public String firstLevelText;
	public String secondLevelText;
	private final ByteArrayOutputStream parameters = new ByteArrayOutputStream();

	public Reply()
	{
	}

	public Reply(int errorClass, int returnCode)
	{
		this.errorClass = errorClass;
		this.returnCode = returnCode;
	}

	/** An SQL error: class 2, return code = the negative SQLCODE, with the server's texts. */
	public static Reply error(SQLException e)
	{
		int code = e.getErrorCode() == 0 ? 1 : Math.abs(e.getErrorCode());
		Reply r = new Reply(2, -code);
		r.sqlCode = -code;
		r.sqlState = e.getSQLState() == null ? "HY000" : e.getSQLState();
		r.messageId = "SQL" + (code < 1000 ? String.format("%04d", code) : String.valueOf(code));
		String text = e.getMessage() == null ? e.toString() : e.getMessage();
		int cut = text.indexOf("; SQL statement:");
		r.firstLevelText = cut > 0 ? text.substring(0, cut) : text;
		r.secondLevelText = text;
		return r;
	}

	public boolean isError()
	{
		return errorClass >= 2 && returnCode < 0;
	}

	public Reply add(int cp, byte[] data)
	{
		putInt(parameters, data.length + 6);
		putShort(parameters, cp);
		parameters.write(data, 0, data.length);
		return this;
	}

	/** Text with CCSID and length (3802, 3803). */
	public Reply addText(int cp, int ccsid, String text)
	{
		byte[] b = Ccsid.encode(ccsid, text);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		putShort(o, ccsid);
		putShort(o, b.length);
		o.write(b, 0, b.length);
		return add(cp, o.toByteArray());
	}

	/** The whole reply for a request: texts and SQLCA as its bitmap asks, and always for errors. */
	public byte[] frame(Request request, int ccsid)
	{
		boolean error = isError();
		Reply texts = new Reply();
		if (messageId != null && (error || request.wants(Request.MESSAGE_ID)))
		{
			byte[] b = Ccsid.encode(ccsid, messageId);
			byte[] d = Arrays.copyOf(new byte[] { (byte)(ccsid >> 8), (byte)ccsid }, 2 + b.length);
			System.arraycopy(b, 0, d, 2, b.length);
			texts.add(0x3801, d);
		}
		if (firstLevelText != null && (error || request.wants(Request.FIRST_LEVEL_TEXT)))
			texts.addText(0x3802, ccsid, firstLevelText);
		if (secondLevelText != null && (error || request.wants(Request.SECOND_LEVEL_TEXT)))
			texts.addText(0x3803, ccsid, secondLevelText);
		if (error || request.wants(Request.SQLCA))
			texts.add(0x3807, sqlca());
		byte[] own = parameters.toByteArray();
		texts.parameters.write(own, 0, own.length);
		byte[] p = texts.parameters.toByteArray();
		ByteArrayOutputStream o = new ByteArrayOutputStream(40 + p.length);
		putInt(o, 40 + p.length);
		putShort(o, 0);
		putShort(o, request.serverId);
		putInt(o, 0);
		putInt(o, 1);          // correlation
		putShort(o, 20);       // template length
		putShort(o, 0x2800);   // reply id
		o.write(new byte[14], 0, 14);
		putShort(o, errorClass);
		putInt(o, returnCode);
		o.write(p, 0, p.length);
		return o.toByteArray();
	}

	/** The 136-byte SQLCA body. */
	public byte[] sqlca()
	{
		byte[] b = new byte[136];
		putInt(b, 12, sqlCode);
		byte[] tokens = Ccsid.encode(37, firstLevelText == null || !isError() ? "" : firstLevelText);
		int n = Math.min(tokens.length, key != null ? 54 : 70);
		putShort(b, 16, n);
		Arrays.fill(b, 18, 88, (byte)0x40);
		System.arraycopy(tokens, 0, b, 18, n);
		if (key != null)
			System.arraycopy(packed(key.toBigInteger().toString(), 31), 0, b, 72, 16);
		System.arraycopy(Ccsid.encode(37, "STANDIN "), 0, b, 88, 8);
		putInt(b, 96, sqlCode);
		putInt(b, 100, resultSets);
		putInt(b, 104, rowCount);
		Arrays.fill(b, 120, 131, (byte)0x40);
		byte[] state = Ccsid.encode(37, (sqlState + "     ").substring(0, 5));
		System.arraycopy(state, 0, b, 131, 5);
		return b;
	}

	/** Packed decimal of the given number of digits: digits as nibbles, sign F or D last. */
	public static byte[] packed(String digits, int precision)
	{
		boolean negative = digits.startsWith("-");
		if (negative)
			digits = digits.substring(1);
		StringBuilder s = new StringBuilder(digits);
		while (s.length() < precision)
			s.insert(0, '0');
		if (s.length() % 2 == 0)
			s.insert(0, '0');
		byte[] b = new byte[s.length() / 2 + 1];
		for (int i = 0; i < s.length(); i++)
		{
			int nibble = s.charAt(i) - '0';
			b[i / 2] |= (i % 2 == 0) ? nibble << 4 : nibble;
		}
		b[b.length - 1] |= negative ? 0x0D : 0x0F;
		return b;
	}

	static void putInt(ByteArrayOutputStream o, int v)
	{
		o.write(v >>> 24);
		o.write(v >>> 16);
		o.write(v >>> 8);
		o.write(v);
	}

	static void putShort(ByteArrayOutputStream o, int v)
	{
		o.write(v >>> 8);
		o.write(v);
	}

	static void putInt(byte[] b, int at, int v)
	{
		b[at] = (byte)(v >>> 24);
		b[at + 1] = (byte)(v >>> 16);
		b[at + 2] = (byte)(v >>> 8);
		b[at + 3] = (byte)v;
	}

	static void putShort(byte[] b, int at, int v)
	{
		b[at] = (byte)(v >>> 8);
		b[at + 1] = (byte)v;
	}
}
