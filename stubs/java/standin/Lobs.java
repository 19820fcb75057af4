// Part of the stand-in for the AS/400 database host server (README.md, "The stand-in host server").
package standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the stand-in for the AS/400 database host server: LOB locators. A BLOB or CLOB travels
 * in a row as a 4-byte locator; its bytes (a CLOB's in the CCSID of its field) sit in the locator
 * table of the session's H2 connection. A fetched LOB value gets a new locator; a LOB parameter
 * marker gets one in the parameter-marker format, which the client fills with 1817 before it
 * executes. 1816 reads from a locator, 1817 writes to one.
 */
public class Lobs
{
	private static final AtomicInteger lastLocator = new AtomicInteger();
	private static final Map<Connection, Map<Integer, byte[]>> tables = Collections.synchronizedMap(new WeakHashMap<>());

	public static void register()
	{
		HostSession.register(0xE004, 0x1816, Lobs::read);
		HostSession.register(0xE004, 0x1817, Lobs::write);
	}

	public static int newLocator()
	{
		return lastLocator.incrementAndGet();
	}

	private static Map<Integer, byte[]> table(Connection db)
	{
		return tables.computeIfAbsent(db, c -> Collections.synchronizedMap(new HashMap<>()));
	}

	/** The LOB in column i of the current row, put under a new locator (null for NULL). */
	public static Integer locate(ResultSet rs, int i, DataFormats.Field f) throws SQLException
	{
		byte[] bytes;
		if (f.baseType() == 960)
			bytes = rs.getBytes(i);
		else
		{
			String text = rs.getString(i);
			bytes = text == null ? null : Ccsid.encode(f.ccsid, text);
		}
		if (bytes == null)
			return null;
		int locator = newLocator();
		table(rs.getStatement().getConnection()).put(locator, bytes);
		return locator;
	}

	/** The value under a parameter's locator: bytes for a BLOB, text for a CLOB. */
	public static Object value(Connection db, DataFormats.Field f, int locator) throws SQLException
	{
		byte[] bytes = bytes(db, locator);
		if (bytes.length > f.lobMaxLength)
			throw new SQLException("The LOB value of " + bytes.length + " bytes is longer than " + f.lobMaxLength, "22001", 404);
		return f.baseType() == 960 ? bytes : Ccsid.decode(f.ccsid, bytes, 0, bytes.length);
	}

	private static byte[] bytes(Connection db, int locator) throws SQLException
	{
		byte[] bytes = table(db).get(locator);
		if (bytes == null)
			throw new SQLException("LOB locator " + locator + " is not valid", "0F001", 423);
		return bytes;
	}

	/** 1816: 3818 locator, 381A offset (from 0), 3819 length; answers 380F: 2 bytes, int n, n bytes. */
	static Reply read(HostSession s, Request r) throws SQLException
	{
		byte[] bytes = bytes(s.db, r.intParameter(0x3818, 0));
		int offset = Math.max(0, Math.min(r.intParameter(0x381A, 0), bytes.length));
		int n = Math.max(0, Math.min(r.intParameter(0x3819, 0), bytes.length - offset));
		byte[] data = new byte[6 + n];
		Reply.putInt(data, 2, n);
		System.arraycopy(bytes, offset, data, 6, n);
		return new Reply().add(0x380F, data);
	}

	/** 1817: 3818 locator, 381A offset, 3819 length, 381D: short FFFF, int n, the bytes. */
	static Reply write(HostSession s, Request r) throws SQLException
	{
		int locator = r.intParameter(0x3818, 0);
		if (locator < 1 || locator > lastLocator.get())
			throw new SQLException("LOB locator " + locator + " is not valid", "0F001", 423);
		int[] p = r.parameter(0x381D);
		int n = p == null ? 0 : Math.min(Request.s4(r.bytes, p[1] + 2), p[2] - 6);
		int offset = r.intParameter(0x381A, 0);
		byte[] bytes = Arrays.copyOf(table(s.db).getOrDefault(locator, new byte[0]), offset + n);
		if (n > 0)
			System.arraycopy(r.bytes, p[1] + 6, bytes, offset, n);
		table(s.db).put(locator, bytes);
		return new Reply();
	}
}
