// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the AS/400 database host server: text in a CCSID, through the JDK's
 * own charsets (the EBCDIC ones come with the jdk.charsets module).
 */
public class Ccsid
{
	private static final Map<Integer, Charset> charsets = new ConcurrentHashMap<>();

	public static Charset charset(int ccsid)
	{
		return charsets.computeIfAbsent(ccsid, Ccsid::lookup);
	}

	private static Charset lookup(int ccsid)
	{
		if (ccsid == 819)
			return StandardCharsets.ISO_8859_1;
		if (ccsid == 1208)
			return StandardCharsets.UTF_8;
		// The JDK has no 1027; its characters are the single-byte part of 939.
		if (ccsid == 1027)
			return Charset.forName("x-IBM939");
		// These take the charset the driver converts them with (the JDK has none by their number, or for 932 another).
		String other = Map.of(932, "x-IBM942", 938, "x-IBM948", 954, "EUC-JP", 1114, "Big5", 5026, "x-IBM930", 5035, "x-IBM939", 5050, "x-IBM33722").get(ccsid);
		if (other != null)
			return Charset.forName(other);
		if (ccsid == 1200 || ccsid == 13488)
			return StandardCharsets.UTF_16BE;
		String n = String.valueOf(ccsid);
		for (String name : new String[] { "IBM" + (n.length() < 3 ? "0" + n : n), "IBM0" + n, "x-IBM" + n, "Cp" + n, "windows-" + n })
		{
			try
			{
				if (Charset.isSupported(name))
					return Charset.forName(name);
			}
			catch (IllegalArgumentException e)
			{
				// not a charset name; try the next form
			}
		}
		return Charset.forName("IBM037");
	}

	public static String decode(int ccsid, byte[] b, int offset, int length)
	{
		return new String(b, offset, length, charset(ccsid == 65535 || ccsid == 0 ? 37 : ccsid));
	}

	public static byte[] encode(int ccsid, String s)
	{
		return s.getBytes(charset(ccsid));
	}
}
