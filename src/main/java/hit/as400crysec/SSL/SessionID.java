package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.SecureRandomBase;
import hit.as400crysec.StreamableData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Session identifier: a length byte, then up to 32 bytes. Equal by content, so it can key the
 * session cache.
 */
public class SessionID implements StreamableData
{
	public byte[] id;

	/** An empty session ID. */
	public SessionID()
	{
		id = new byte[0];
	}

	/** A new random 32-byte session ID. */
	public SessionID(SecureRandomBase rand)
	{
		id = rand.randomBytes(new byte[32]);
	}

	public SessionID(byte[] id)
	{
		this.id = id;
	}

	public void output(OutputStream out) throws IOException
	{
		out.write(id.length);
		out.write(id);
	}

	public void input(InputStream in) throws IOException
	{
		id = new byte[ByteUtil.inputByte(in) & 0xFF];
		ByteUtil.inputByteArray(id, in);
	}

	public int length()
	{
		return 1 + id.length;
	}

	public boolean equals(Object o)
	{
		return o instanceof SessionID && Arrays.equals(id, ((SessionID)o).id);
	}

	public int hashCode()
	{
		return Arrays.hashCode(id);
	}

	public String toString()
	{
		return ByteUtil.toHexString(id);
	}
}
