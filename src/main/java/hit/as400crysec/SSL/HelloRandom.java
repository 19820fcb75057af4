/*
 * Holds the 32-byte hello random. The sending constructor fills every byte from the random source,
 * then overwrites the first four with the current Unix time in seconds, big-endian. The empty
 * constructor leaves zeros for input to fill.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.SecureRandomBase;
import hit.as400crysec.StreamableData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The 32-byte random of a hello message: the time in seconds (4 bytes), then 28 random bytes.
 */
public class HelloRandom implements StreamableData
{
	public byte[] bytes = new byte[32];

	public HelloRandom()
	{
	}

	public HelloRandom(SecureRandomBase rand)
	{
		rand.randomBytes(bytes);
		int time = (int)(System.currentTimeMillis() / 1000);
		for (int i = 0; i < 4; i++)
			bytes[i] = (byte)(time >> (24 - 8 * i));
	}

	public void output(OutputStream out) throws IOException
	{
		out.write(bytes);
	}

	public void input(InputStream in) throws IOException
	{
		ByteUtil.inputByteArray(bytes, in);
	}

	public int length()
	{
		return 32;
	}

	public String toString()
	{
		return ByteUtil.toHexString(bytes);
	}
}
