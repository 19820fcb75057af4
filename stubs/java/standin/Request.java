// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the AS/400 database host server: one request as the driver's
 * As400OutputStream writes it. A 20-byte header (length, server id at 6, template length at 16,
 * request id at 18), the template (ORS bitmap at 20, RPB fields at 28..36, parameter count at 38),
 * then LL/CP parameters.
 */
public class Request
{
	public static final int REPLY = 0x80000000;
	public static final int MESSAGE_ID = 0x40000000;
	public static final int FIRST_LEVEL_TEXT = 0x20000000;
	public static final int SECOND_LEVEL_TEXT = 0x10000000;
	public static final int DATA_FORMAT = 0x08000000;
	public static final int SQLCA = 0x02000000;
	public static final int PARAMETER_FORMAT = 0x00800000;
	public static final int RLE_PACKET = 0x00080000;

	public final byte[] bytes;
	public final int serverId;
	public final int requestId;
	public final int bitmap;
	public final List<int[]> parameters = new ArrayList<>(); // {code point, data offset, data length}

	public Request(byte[] bytes)
	{
		this.bytes = bytes;
		serverId = u2(6);
		requestId = u2(18);
		int template = u2(16);
		bitmap = template >= 4 ? s4(20) : 0;
		for (int at = 20 + template; at + 6 <= bytes.length; )
		{
			int ll = s4(at);
			if (ll < 6 || at + ll > bytes.length)
				break;
			parameters.add(new int[] { u2(at + 4), at + 6, ll - 6 });
			at += ll;
		}
	}

	public boolean wants(int bit)
	{
		return (bitmap & bit) != 0;
	}

	/** The RPB a request works on: offset 34, else 28. */
	public int rpbId()
	{
		int id = u2(34);
		return id != 0 ? id : u2(28);
	}

	public int[] parameter(int cp)
	{
		for (int[] p : parameters)
			if (p[0] == cp)
				return p;
		return null;
	}

	public boolean has(int cp)
	{
		return parameter(cp) != null;
	}

	public int intParameter(int cp, int fallback)
	{
		int[] p = parameter(cp);
		if (p == null)
			return fallback;
		switch (p[2])
		{
			case 1: return bytes[p[1]] & 0xFF;
			case 2: return u2(p[1]);
			default: return s4(p[1]);
		}
	}

	public byte[] data(int cp)
	{
		int[] p = parameter(cp);
		if (p == null)
			return null;
		byte[] b = new byte[p[2]];
		System.arraycopy(bytes, p[1], b, 0, p[2]);
		return b;
	}

	/** A text parameter written with CCSID and length (writeEbcdicCCSIDParameter). */
	public String text(int cp)
	{
		int[] p = parameter(cp);
		if (p == null)
			return null;
		int len = Math.min(u2(p[1] + 2), p[2] - 4);
		return Ccsid.decode(u2(p[1]), bytes, p[1] + 4, len);
	}

	/** The CCSID field of a text parameter. */
	public int ccsidOf(int cp)
	{
		int[] p = parameter(cp);
		return p == null ? 0 : u2(p[1]);
	}

	public int u2(int at)
	{
		return ((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF);
	}

	public int s4(int at)
	{
		return s4(bytes, at);
	}

	public static int s4(byte[] b, int at)
	{
		return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
	}

	public String toString()
	{
		return Integer.toHexString(serverId) + "/" + Integer.toHexString(requestId) + " bitmap " + Integer.toHexString(bitmap)
			+ " rpb " + rpbId();
	}
}
